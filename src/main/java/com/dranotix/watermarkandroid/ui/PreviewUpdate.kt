/*
 * Waits briefly, then renders the preview for a key; the busy and failed flags follow the outcome.
 */
package com.dranotix.watermarkandroid.ui

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun AppViewModel.updatePreview(key: PreviewKey) {
    delay(40L)
    previewBusy = true
    try {
        preview = renderPreview(key.item, key.layers, key.settings)
        previewFailed = false
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Log.w("Watermark", "preview failed", t)
        preview = null
        previewFailed = true
    } finally {
        previewBusy = false
    }
}
