/*
 * A click action that writes its index into target, so readers of target see that index as chosen.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.runtime.MutableIntState

internal class FrameContentSelectAction(
    private val index: Int,
    private val target: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        target.intValue = index
    }
}
