/*
 * Renders one location-format chip by index. The chip shows as selected when its format equals
 * vm.settings.locationFormat, and a click runs an UpdateLocationFormat action built for that
 * format.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dranotix.watermarkandroid.model.LocationFormat
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.components.PillChip

class LocationFormatItem(
    private val items: List<LocationFormat>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val format = items[i]
        PillChip(
            label = locationFormatLabel(format),
            selected = vm.settings.locationFormat == format,
            onClick = remember(vm, format) { UpdateLocationFormat(vm, format) },
        )
    }
}
