/*
 * Serializable rename settings with an on/off flag, a rule pattern string, and integer begin and
 * step values; off by default.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
data class RenameOptions(
    val enabled: Boolean = false,
    val rule: String = "newname[#####]",
    val begin: Int = 1,
    val step: Int = 1
)
