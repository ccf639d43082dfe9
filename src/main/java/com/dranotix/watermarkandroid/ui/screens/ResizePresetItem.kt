/*
 * Renders one preset card in a lazy list from (string resource, (width, height)) pairs. The card
 * is marked selected only when the current resize options match both width and height exactly.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dranotix.watermarkandroid.model.ResizeOptions
import com.dranotix.watermarkandroid.ui.AppViewModel

class ResizePresetItem(
    private val items: List<Pair<Int, Pair<Int, Int>>>,
    private val options: ResizeOptions,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (nameRes, dims) = items[index]
        PresetCard(
            label = stringResource(nameRes),
            size = "${dims.first} × ${dims.second}",
            selected = options.width == dims.first && options.height == dims.second,
            onClick = { vm.updateResize { it.copy(width = dims.first, height = dims.second) } },
        )
    }

}
