/*
 * Runs inside the long-press window of handleChipGesture, which reads the two flags afterwards.
 * Every event for the pressed pointer is consumed while watching.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import kotlin.jvm.internal.Ref

// Follows the pressed pointer until it is lifted or leaves the touch slop, recording which happened.
internal suspend fun AwaitPointerEventScope.watchTokenSlop(
    down: PointerInputChange,
    slop: Float,
    released: Ref.BooleanRef,
    moved: Ref.BooleanRef,
) {
    var event = awaitPointerEvent()
    while (true) {
        // If an event no longer contains the pressed pointer id, the function returns with neither
        // flag set.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        change.consume()
        if (change.changedToUpIgnoreConsumed()) {
            released.element = true
            return
        }

        // Distance is measured from the original press position, not from the previous event.
        if ((change.position - down.position).getDistance() > slop) {
            moved.element = true
            return
        }

        event = awaitPointerEvent()
    }
}
