/*
 * Immutable holder of address candidates, an Int index, optional custom text and two status flags,
 * all defaulting to empty, zero, null or false.
 */
package com.dranotix.watermarkandroid.model

data class PhotoLocation(
    val candidates: List<AddressParts> = emptyList(),
    val selected: Int = 0,
    val custom: String? = null,
    val resolved: Boolean = false,
    val failed: Boolean = false
)
