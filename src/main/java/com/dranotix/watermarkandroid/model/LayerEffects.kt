/*
 * Holds one layer's visual effect settings as an immutable, serializable value; all five Boolean
 * flags default to false, so every effect starts switched off.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing some keys still decodes with
 * kotlinx.serialization.
 */
@Serializable
data class LayerEffects(
    val shadow: Boolean = false,
    val shadowColor: Int = argb(0xFF000000),
    val shadowOpacity: Float = 0.5f,
    val shadowDirection: Int = 315,
    val shadowBlur: Int = 4,
    val shadowDepth: Int = 3,
    val glow: Boolean = false,
    val glowColor: Int = argb(0xFFFFFFFF),
    val glowRadius: Int = 12,
    val glowOpacity: Float = 0.8f,
    val stroke: Boolean = false,
    val strokeColor: Int = argb(0xFF000000),
    val strokeWidth: Float = 2f,
    val hollow: Boolean = false,
    val scatter: Boolean = false,
    val scatterAmount: Int = 30,
    val scatterSize: Int = 3,
)
