/*
 * Holds the date and time patterns, the unit choice and the signature used when rendering
 * placeholder text. ISO gives fixed defaults, while from() resolves each AUTO setting against the
 * locale and the device's clock setting.
 */
package com.dranotix.watermarkandroid.engine

import android.content.Context
import android.text.format.DateFormat
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.ClockStyle
import com.dranotix.watermarkandroid.model.DateStyle
import com.dranotix.watermarkandroid.model.UnitSystem
import java.util.Locale

data class TextFormats(
    val date: String = "yyyy-MM-dd",
    val dateDot: String = "yyyy.MM.dd",
    val time: String = "HH:mm",
    val timeSeconds: String = "HH:mm:ss",
    val imperial: Boolean = false,
    val signature: String = ""
) {
    companion object {
        val ISO = TextFormats()

        // Countries that conventionally use the imperial system.
        private val imperialCountries = setOf("US", "LR", "MM")

        fun from(settings: AppSettings, context: Context, locale: Locale = Locale.getDefault()): TextFormats {
            val date = when (settings.dateStyle) {
                DateStyle.MDY -> "MM/dd/yyyy"
                DateStyle.DMY -> "dd/MM/yyyy"
                DateStyle.YMD -> "yyyy-MM-dd"
                // Chinese, Japanese and Korean always get year-month-day with dashes; other
                // languages get the platform's best pattern for a year, month and day skeleton.
                DateStyle.AUTO -> if (locale.language in setOf("zh", "ja", "ko")) {
                    "yyyy-MM-dd"
                } else {
                    DateFormat.getBestDateTimePattern(locale, "yyyyMMdd")
                }
            }
            val h24 = when (settings.clockStyle) {
                ClockStyle.H24 -> true
                ClockStyle.H12 -> false
                // Reads the device's 24-hour preference through the context.
                ClockStyle.AUTO -> DateFormat.is24HourFormat(context)
            }
            val imperial = when (settings.units) {
                UnitSystem.IMPERIAL -> true
                UnitSystem.METRIC -> false
                // A locale with no country code is not in the set, so it resolves to metric.
                UnitSystem.AUTO -> locale.country in imperialCountries
            }
            // Only slashes and dashes become dots: "MM/dd/yyyy" turns into "MM.dd.yyyy", while
            // other separators in a locale pattern are left as they are.
            val dateDot = date.replace(Regex("[/-]"), ".")
            // In 12-hour mode the locale pattern decides where the AM/PM marker goes.
            val time = if (h24) "HH:mm" else DateFormat.getBestDateTimePattern(locale, "hmma")
            val timeSeconds = if (h24) "HH:mm:ss" else DateFormat.getBestDateTimePattern(locale, "hmmssa")
            return TextFormats(date, dateDot, time, timeSeconds, imperial, settings.signature.trim())
        }
    }
}
