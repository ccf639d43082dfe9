package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

/** Position/tile settings for a custom layer. */
@Serializable
data class LayerLayout(
    val tile: Boolean = false,
    val tileSpacing: Int = 60,
    val lattice: Boolean = false,
    val random: Boolean = false,
    val anchor: Int = 8,
    val customX: Float? = null,
    val customY: Float? = null,
    val margin: Int = 36,
    val opacity: Int = 80,
    val rotation: Int = 0,
    val autoResize: Boolean = true,
)
