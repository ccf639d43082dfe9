/*
 * Stores one serializable history entry: time, success and total counts, format, folder and
 * settings.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryRecord(
    val time: Long,
    val success: Int,
    val total: Int,
    val format: String,
    val folder: String,
    val settings: AppSettings
)
