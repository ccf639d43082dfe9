package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.ui.AppViewModel

/** Layer row action: opens that layer's editor. */
internal class LayerEditAction(private val vm: AppViewModel, private val index: Int) : () -> Unit {
    /**
     * Index is fixed when the action is built, so it must be rebuilt if layers are reordered.
     */
    override fun invoke() = vm.edit(index)
}
