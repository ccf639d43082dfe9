/*
 * Adapts the fullscreen preview's swipe-and-zoom handling into a pointer-input handler that runs
 * fullscreenPreviewGestures once per gesture with the same shared state holders. Because it holds
 * state objects rather than values, each gesture reads the current navigation callbacks and writes
 * scale, offset and drag progress that observers of those holders see.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullscreenPreviewEachGesture(
    private val threshold: Float,
    private val gesturing: MutableState<Boolean>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val dragging: MutableState<Boolean>,
    private val dragX: MutableFloatState,
    private val latestNext: State<(() -> Unit)?>,
    private val pendingDir: MutableIntState,
    private val latestPrev: State<(() -> Unit)?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture reruns the block after every full release, so per-gesture locals such
        // as the running drag total start fresh each time.
        awaitEachGesture {
            fullscreenPreviewGestures(threshold, gesturing, scale, offset, dragging, dragX, latestNext, pendingDir, latestPrev)
        }
    }
}
