/*
 * Groups the photo item, layer list, settings, metadata and location into one value; as a data
 * class, equality and hashing compare all five fields, and item, meta and location may be null.
 */
package com.dranotix.watermarkandroid.ui

import com.dranotix.watermarkandroid.engine.PhotoMeta
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.model.PhotoLocation
import com.dranotix.watermarkandroid.model.WatermarkLayer

internal data class PreviewKey(
    val item: PhotoItem?,
    val layers: List<WatermarkLayer>,
    val settings: AppSettings,
    val meta: PhotoMeta?,
    val location: PhotoLocation?
)
