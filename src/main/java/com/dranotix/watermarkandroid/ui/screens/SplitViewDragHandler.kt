/*
 * Turns horizontal drags into a split position stored as a fraction of the view width, kept
 * between 0 and 1.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SplitViewDragHandler(
    private val widthPx: Float,
    private val splitState: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change: PointerInputChange, dragAmount: Offset ->
            change.consume()
            // Dividing the drag in pixels by widthPx turns it into a fraction. For example, with
            // widthPx 1000 and split 0.5, a 100px drag gives 0.6, and the result is clamped to
            // 0..1.
            splitState.floatValue =
                (splitState.floatValue + dragAmount.x / widthPx).coerceIn(0f, 1f)
        }
    }

}
