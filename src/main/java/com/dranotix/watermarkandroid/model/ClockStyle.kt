/*
 * Clock style choices kept in AppSettings.clockStyle, which defaults to AUTO.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

@Serializable
enum class ClockStyle { AUTO, H12, H24 }
