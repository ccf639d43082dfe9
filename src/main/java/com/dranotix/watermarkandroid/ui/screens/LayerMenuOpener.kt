package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.runtime.MutableIntState

/** Layer row: open the menu for this layer. */
internal class LayerMenuOpener(private val index: Int, private val menuFor: MutableIntState) : () -> Unit {
    /**
     * Stores this layer's index as the one whose menu is shown, replacing any other open menu.
     */
    override fun invoke() = setMenuFor(menuFor, index)
}
