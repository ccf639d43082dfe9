/*
 * Publishes the current item's name and a one-based position, so index 0 shows as 1, into the
 * process state.
 */
package com.dranotix.watermarkandroid.ui

import com.dranotix.watermarkandroid.model.PhotoItem

internal class StartProcessingProgressStep(
    private val model: AppViewModel,
    private val index: Int,
    private val item: PhotoItem
) {
    fun run() {
        model.process = model.process?.copy(current = index + 1, fileName = item.name)
    }
}
