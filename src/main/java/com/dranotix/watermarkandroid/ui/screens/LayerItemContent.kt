/*
 * Renders one row of the layer list by index. It hands LayerCard two callbacks: one passes the
 * index to vm.toggle, and one writes the index into the shared menuFor state.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.dranotix.watermarkandroid.model.WatermarkLayer
import com.dranotix.watermarkandroid.ui.AppViewModel

class LayerItemContent(
    private val items: List<WatermarkLayer>,
    private val vm: AppViewModel,
    private val menuFor: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside the list, so the caller's item count must match
        // items.size.
        val layer = items[i]
        LayerCard(
            layer = layer,
            onToggleVisible = remember(vm, i) { { vm.toggle(i) } },
            onMenu = remember(i) { { menuFor.intValue = i } },
        )
    }
}
