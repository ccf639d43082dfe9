/*
 * Bundles output, resize and rename option groups with location, date, clock and unit choices and
 * a signature into one serializable value; every field has a default, so AppSettings() alone is
 * complete.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    val output: OutputOptions = OutputOptions(),
    val resize: ResizeOptions = ResizeOptions(),
    val rename: RenameOptions = RenameOptions(),
    val locationFormat: LocationFormat = LocationFormat.CITY_DISTRICT,
    val dateStyle: DateStyle = DateStyle.AUTO,
    val clockStyle: ClockStyle = ClockStyle.AUTO,
    val units: UnitSystem = UnitSystem.AUTO,
    // 签名
    val signature: String = ""
)
