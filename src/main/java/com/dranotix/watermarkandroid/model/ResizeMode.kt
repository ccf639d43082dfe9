/*
 * Serializable set of six resize modes; kotlinx serialization stores each constant by its name by
 * default.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
enum class ResizeMode {
    MIN,
    PAD,
    BOX_PAD,
    CROP,
    MAX,
    STRETCH
}
