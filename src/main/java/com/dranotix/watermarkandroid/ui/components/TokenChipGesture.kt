/*
 * Interprets one pointer gesture on a chip as a tap or a long-press drag, and reports every edit
 * through onValueChange. The press is watched for up to the long-press timeout. Moving past the
 * slop abandons the gesture. A release in that window is a tap, which either deletes the chip text
 * (near closeX) or places the caret after it. A hold without movement starts a drag, during which
 * the shared dragging and dragPos states expose the chip index and pointer position. On release
 * the chip substring moves to the text offset under the pointer.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

@Suppress("LongParameterList")
internal suspend fun AwaitPointerEventScope.handleChipGesture(
    index: Int,
    closeX: Float,
    onValueChange: (TextFieldValue) -> Unit,
    focus: FocusRequester,
    haptics: HapticFeedback,
    r: Rect,
    top: Float,
    slop: Float,
    latestValue: State<TextFieldValue>,
    latestChips: State<ChipText>,
    dragging: MutableIntState,
    dragPos: MutableState<Offset>,
    layout: MutableState<TextLayoutResult?>,
) {
    // requireUnconsumed is false so the press is taken even if something else already consumed it,
    // and consuming it marks it as handled for other handlers.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()

    val moved = Ref.BooleanRef()
    val released = Ref.BooleanRef()
    // A release before the long-press timeout is a tap; moving past the slop cancels the gesture.
    withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        watchTokenSlop(down, slop, released, moved)
    }
    if (moved.element) return

    val value = latestValue.value
    // Chips are read fresh after the wait, and if the index no longer exists the gesture ends
    // without an edit.
    val token = latestChips.value.chips.getOrNull(index) ?: return

    if (released.element) {
        // A tap from 10dp left of closeX onwards deletes the chip; for example, text a[d]b with a
        // chip spanning 1 to 4 becomes ab with the caret at 1.
        if (down.position.x >= closeX - 10.dp.toPx()) {
            val next = value.text.removeRange(token.start, token.end).toString()
            onValueChange(TextFieldValue(next, TextRange(token.start)))
        } else {
            focus.requestFocus()
            onValueChange(value.copy(selection = TextRange(token.end)))
        }
        return
    }

    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    dragging.value = index
    // The x coordinate starts from r.left and the y coordinate from top, plus the pointer's
    // position within the chip.
    dragPos.value = r.topLeft.copy(y = top) + down.position
    try {
        var event = awaitPointerEvent()
        var upped = false
        while (true) {
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            change.consume()
            dragPos.value = r.topLeft.copy(y = top) + change.position

            if (change.changedToUpIgnoreConsumed()) {
                upped = true
                break
            }

            event = awaitPointerEvent()
        }

        // On release, move the chip text to the drop position unless it was dropped onto itself.
        val lay = layout.value
        if (upped && lay != null) {
            val raw = lay.getOffsetForPosition(dragPos.value)
            val dst = latestChips.value.transformedToOriginal(raw)

            // A drop only edits when it lands at or outside the chip bounds. For a drop after the
            // chip, removing the chip first shifts the later text left by its length: in ab[x]cd
            // with the chip at 2 to 5, dst 6 gives at 3, producing abc[x]d with the caret at 6.
            if (dst <= token.start || dst >= token.end) {
                val chip = value.text.substring(token.start, token.end)
                val without = value.text.removeRange(token.start, token.end).toString()
                val at = if (dst >= token.end) dst - chip.length else dst

                val next = without.substring(0, at) + chip + without.substring(at)
                onValueChange(TextFieldValue(next, TextRange(at + chip.length)))
            }
        }
    } finally {
        // This also runs when the gesture is cancelled, so no chip stays marked as dragged.
        dragging.value = -1
    }
}
