/*
 * A settings transformer that returns a copy of the given settings with only locationFormat
 * replaced by the stored format.
 */
package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.LocationFormat

internal class SetLocationFormat(private val format: LocationFormat) : (AppSettings) -> AppSettings {
    override fun invoke(settings: AppSettings) = settings.copy(locationFormat = format)
}
