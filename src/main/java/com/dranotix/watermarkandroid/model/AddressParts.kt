/*
 * Address components of one place as strings, each empty by default so any subset can be set.
 */
package com.dranotix.watermarkandroid.model

data class AddressParts(
    val country: String = "",
    val countryCode: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val street: String = "",
    val feature: String = "",
    val line: String = "",
)
