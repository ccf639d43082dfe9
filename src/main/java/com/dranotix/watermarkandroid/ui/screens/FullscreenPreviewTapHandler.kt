/*
 * Toggles the fullscreen preview on double tap between rest scale and a fixed 2.5x zoom centred on
 * the tap, writing the same scale and offset holders the swipe-and-zoom handler uses.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullscreenPreviewTapHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onDoubleTap = { tapOffset ->
            if (scale.floatValue > 1f) {
                scale.floatValue = 1f
                offset.value = Offset.Zero
            } else {
                val centroidFromCenter = tapOffset - Offset(size.width / 2f, size.height / 2f)
                scale.floatValue = 2.5f
                // Offset is c - 2.5c = -1.5c: a tap 100 px left of centre gives +150 before
                // clamping, keeping the tapped point under the finger.
                offset.value = clampOffset(centroidFromCenter - centroidFromCenter * 2.5f, 2.5f, size.width, size.height)
            }
        })
    }
}
