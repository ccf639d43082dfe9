/*
 * Shared least-recently-used cache of thumbnails, capped at 40 MiB, with each entry weighed as
 * width × height × 4 bytes.
 */
package com.dranotix.watermarkandroid.ui.components

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

internal val thumbCache = object : LruCache<String, ImageBitmap>(40 * 1024 * 1024) {
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        value.width * value.height * 4
}
