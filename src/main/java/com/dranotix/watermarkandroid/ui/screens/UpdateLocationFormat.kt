/*
 * A click action that calls vm.updateSettings with a SetLocationFormat transformer built for the
 * stored format.
 */
package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.model.LocationFormat
import com.dranotix.watermarkandroid.ui.AppViewModel

internal class UpdateLocationFormat(private val vm: AppViewModel, private val format: LocationFormat) : () -> Unit {
    override fun invoke() = vm.updateSettings(SetLocationFormat(format))
}
