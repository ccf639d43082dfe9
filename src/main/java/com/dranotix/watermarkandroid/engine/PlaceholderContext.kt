package com.dranotix.watermarkandroid.engine

import com.dranotix.watermarkandroid.model.LocationFormat
import com.dranotix.watermarkandroid.model.PhotoLocation

/** 占位符解析的入参：[PhotoMeta] 连同可选的定位信息。 */
data class PlaceholderContext(
    val fileName: String,
    val meta: PhotoMeta,
    val location: PhotoLocation? = null,
    val locationFormat: LocationFormat = LocationFormat.CITY_DISTRICT,
    val formats: TextFormats = TextFormats.ISO
)
