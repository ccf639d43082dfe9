/*
 * Sealed, serializable contract for every watermark layer kind: an id, name and enabled flag, plus
 * modifiers that each return a WatermarkLayer.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface WatermarkLayer {
    val id: String
    val name: String
    val enabled: Boolean

    fun withEnabled(enabled: Boolean): WatermarkLayer
    fun withName(name: String): WatermarkLayer
    fun withNewId(): WatermarkLayer
}
