/*
 * Applies pinch zoom and pan gestures to shared scale and offset state, keeping the scale between
 * 1 and 10.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SplitViewTransformHandler(
    private val scaleState: MutableFloatState,
    private val offsetState: MutableState<Offset>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Zoom multiplies the scale, so 2 × 1.5 gives 3, while 8 × 1.5 is clamped to 10. The scale
        // is clamped before the offset check, so zooming out to the minimum resets the offset to
        // zero.
        detectTransformGestures(panZoomLock = false) { _: Offset, pan: Offset, zoom, _ ->
            scaleState.floatValue = (scaleState.floatValue * zoom).coerceIn(1f, 10f)
            // Panning is only kept while zoomed in.
            offsetState.value =
                if (scaleState.floatValue == 1f) Offset.Zero
                else offsetState.value + pan
        }
    }

}
