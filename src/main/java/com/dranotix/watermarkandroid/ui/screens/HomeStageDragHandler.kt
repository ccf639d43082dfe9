/*
 * Turns horizontal swipes on the stage into photo navigation. Drag deltas are summed into the
 * shared drag state while the dragging flag is set. On release, a net offset past the threshold
 * moves to the next or previous photo. Both states are reset on end or cancel.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.dranotix.watermarkandroid.ui.AppViewModel

/** Stage swipe: accumulate horizontally, commit on threshold. */
internal class HomeStageDragHandler(
    private val dragging: MutableState<Boolean>,
    private val threshold: Float,
    private val vm: AppViewModel,
    private val drag: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * Example with threshold 100: a total dx of -150 calls next, +150 calls prev, and -80 does
     * nothing. The offset is then zeroed. A cancel resets without navigating, and each move is
     * marked consumed.
     */
    override suspend fun PointerInputScope.invoke() = detectHorizontalDragGestures(
            onDragStart = { setDragging(dragging, true) },
            onDragEnd = {
                setDragging(dragging, false)
                if (dragOffset(drag) < -threshold) vm.next()
                else if (dragOffset(drag) > threshold) vm.prev()
                setDragOffset(drag, 0f)
            },
            onDragCancel = { setDragging(dragging, false); setDragOffset(drag, 0f) },
            onHorizontalDrag = { change, dx ->
                change.consume(); setDragOffset(drag, dragOffset(drag) + dx)
            },
        )
}
