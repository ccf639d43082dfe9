/*
 * Adapts handleChipGesture into a pointer input handler. It reads the touch slop once, then runs
 * handleChipGesture for each successive gesture with the same constructor values. Text and chips
 * that change between gestures arrive through the State holders, so each gesture sees the current
 * values rather than those present when the handler was built.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue

internal class TokenChipGestureHandler(
    private val index: Int,
    private val closeX: Float,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val focus: FocusRequester,
    private val haptics: HapticFeedback,
    private val r: Rect,
    private val top: Float,
    private val latestValue: State<TextFieldValue>,
    private val latestChips: State<ChipText>,
    private val dragging: MutableIntState,
    private val dragPos: MutableState<Offset>,
    private val layout: MutableState<TextLayoutResult?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val slop = viewConfiguration.touchSlop
        // awaitEachGesture waits for all pointers to lift before starting the next round, so a new
        // press cannot begin inside an unfinished drag.
        awaitEachGesture {
            handleChipGesture(
                index,
                closeX,
                onValueChange,
                focus,
                haptics,
                r,
                top,
                slop,
                latestValue,
                latestChips,
                dragging,
                dragPos,
                layout,
            )
        }
    }
}
