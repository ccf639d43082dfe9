/*
 * Serializable choices of how a location is written, stored by constant name.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
enum class LocationFormat {
    PROVINCE_CITY_DISTRICT,
    CITY_STATE,
    CITY_DISTRICT,
    DISTRICT_STREET,
    COUNTRY_CITY,
    FULL,
    LANDMARK,
    COORDINATES,
}
