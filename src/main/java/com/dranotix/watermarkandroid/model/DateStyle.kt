/*
 * Date style choices kept in AppSettings.dateStyle, which defaults to AUTO.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
enum class DateStyle { AUTO, MDY, DMY, YMD }
