/*
 * Serializable measurement-unit choice: AUTO, or a fixed metric or imperial system.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
enum class UnitSystem {
    AUTO,
    METRIC,
    IMPERIAL,
}
