/*
 * One serializable snapshot of settings, layers and history; every field has a default, so absent
 * keys still decode.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
data class StoredState(
    val settings: AppSettings = AppSettings(),
    val layers: List<WatermarkLayer> = emptyList(),
    val history: List<HistoryRecord> = emptyList(),
)
