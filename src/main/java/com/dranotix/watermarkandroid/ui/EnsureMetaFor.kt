/*
 * Reads metadata for each newly added item in turn, in list order.
 */
package com.dranotix.watermarkandroid.ui

import com.dranotix.watermarkandroid.model.PhotoItem

suspend fun AppViewModel.ensureMetaFor(added: List<PhotoItem>) {
    // 为新增项读取元信息
    added.forEach { ensureMeta(it) }
}
