/*
 * Tracks one pointer gesture from first press to full release, choosing on each event between
 * zoom-and-pan and horizontal swipe tracking, then settles scale and may trigger navigation on
 * release. All results go through the state holders passed in, so callers must pass the same
 * instances the preview reads.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

// One-finger horizontal swipe at normal scale steps to the next or previous item;
// pinch or multi-touch zooms, and pans while zoomed in.
internal suspend fun AwaitPointerEventScope.fullscreenPreviewGestures(
    threshold: Float,
    gesturing: MutableState<Boolean>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    dragging: MutableState<Boolean>,
    dragX: MutableFloatState,
    latestNext: State<(() -> Unit)?>,
    pendingDir: MutableIntState,
    latestPrev: State<(() -> Unit)?>
) {
    // requireUnconsumed = false lets the gesture start even when the down was already consumed by
    // another handler.
    awaitFirstDown(requireUnconsumed = false)
    gesturing.value = true
    var dragXTotal = 0f
    var multiTouch = false
    do {
        val event = awaitPointerEvent()
        // Once a second finger is seen, multiTouch stays true for the rest of the gesture, so
        // dropping back to one finger never turns it into a swipe.
        if (event.changes.count { it.pressed } > 1) multiTouch = true
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        if (multiTouch || scale.floatValue > 1f) {
            val centroid = event.calculateCentroid(useCurrent = true)
            val centroidFromCenter = if (centroid.isSpecified) {
                centroid - Offset(size.width / 2f, size.height / 2f)
            } else Offset.Zero
            val newScale = (scale.floatValue * zoom).coerceIn(0.6f, 8f)
            val ratio = newScale / scale.floatValue
            // Zooms about the centroid: at scale 1 with zoom 2, ratio is 2; a centroid 100 px
            // right of centre with offset 0 and no pan gives offset 100 - 100*2 = -100, keeping
            // that content point under the fingers.
            offset.value = centroidFromCenter + pan - (centroidFromCenter - offset.value) * ratio
            scale.floatValue = newScale
            offset.value = clampOffset(offset.value, scale.floatValue, size.width, size.height)
        } else {
            // At rest scale any leftover offset is dropped, and horizontal pan accumulates into
            // the swipe distance published live through dragX.
            offset.value = Offset.Zero
            dragXTotal += pan.x
            dragging.value = true
            dragX.floatValue = dragXTotal
        }
        // Only moved changes are consumed, so other handlers do not also act on this motion.
        event.changes.forEach { if (it.positionChanged()) it.consume() }
    } while (event.changes.any { it.pressed })
    gesturing.value = false
    dragging.value = false
    dragX.floatValue = 0f
    // Zooming out below 1 snaps back to rest scale on release.
    if (scale.floatValue <= 1f) { scale.floatValue = 1f; offset.value = Offset.Zero }
    // With threshold 100, a single-finger drag ending at dragXTotal -150 sets pendingDir to 1 and
    // calls the next callback; a null callback means no step.
    if (!multiTouch && scale.floatValue == 1f) {
        if (dragXTotal < -threshold && latestNext.value != null) { pendingDir.intValue = 1; latestNext.value?.invoke() }
        else if (dragXTotal > threshold && latestPrev.value != null) { pendingDir.intValue = -1; latestPrev.value?.invoke() }
    }
}
