package com.dranotix.watermarkandroid.engine

import android.content.Context
import android.location.Geocoder
import com.dranotix.watermarkandroid.model.AddressParts
import com.dranotix.watermarkandroid.model.LocationFormat
import com.dranotix.watermarkandroid.model.PhotoLocation
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reverse geocoding of a photo's GPS position through Android's [Geocoder], and how a resolved
 * address is written for the [loc] family of placeholders.
 */
class LocationResolver(private val context: Context) {

    /** One geocoder serves every lookup, in the device's language. */
    internal val geocoder by lazy { Geocoder(context, Locale.getDefault()) }

    /** Whether this device has a geocoding service at all. */
    val available: Boolean get() = Geocoder.isPresent()

    /** Address candidates around the position, nearest first; throws when the lookup fails. */
    suspend fun resolve(lat: Double, lon: Double): List<AddressParts> = withContext(Dispatchers.IO) {
        if (!available) throw IOException("No geocoder")
        // The blocking lookup goes to the network, so it runs on the IO dispatcher.
        @Suppress("DEPRECATION")
        val found = geocoder.getFromLocation(lat, lon, 5) ?: emptyList()
        found.map { a ->
            AddressParts(
                country = a.countryName.orEmpty(),
                countryCode = a.countryCode.orEmpty(),
                province = a.adminArea.orEmpty(),
                // Some regions leave locality empty and give the city as the sub-admin area.
                city = (a.locality ?: a.subAdminArea).orEmpty(),
                district = a.subLocality.orEmpty(),
                street = a.thoroughfare.orEmpty(),
                feature = a.featureName.orEmpty(),
                line = if (a.maxAddressLineIndex >= 0) a.getAddressLine(0).orEmpty() else "",
            )
        }
    }

    companion object {
        /**
         * The address text of a photo: its custom address first, else the selected candidate in
         * [format]; the coordinates format, or no address at all, gives the coordinates.
         */
        fun display(location: PhotoLocation?, format: LocationFormat, lat: Double?, lon: Double?): String {
            location?.custom?.let { return it }
            val p = location?.candidates?.getOrNull(location.selected)
            if (format == LocationFormat.COORDINATES || p == null) return coords(lat, lon)
            val parts = when (format) {
                LocationFormat.PROVINCE_CITY_DISTRICT -> listOf(p.province, p.city, p.district)
                LocationFormat.CITY_STATE -> listOf(p.city, stateCode(p))
                LocationFormat.CITY_DISTRICT -> listOf(p.city, p.district)
                LocationFormat.DISTRICT_STREET -> listOf(p.district, p.street)
                LocationFormat.COUNTRY_CITY -> listOf(p.country, p.city)
                LocationFormat.FULL -> listOf(p.line)
                LocationFormat.LANDMARK -> listOf(p.feature)
                LocationFormat.COORDINATES -> emptyList()
            }
            // Empty parts are skipped, and a part repeating the one before it (a city that is
            // also its province) is written once.
            val text = parts.filter { it.isNotBlank() }.fold(listOf<String>()) { acc, s -> if (acc.lastOrNull() == s) acc else acc + s }
                .joinToString(", ")
            return text.ifEmpty { p.line.ifEmpty { coords(lat, lon) } }
        }

        /** The postal code of a US state or Canadian province, else the province as named. */
        fun stateCode(parts: AddressParts): String =
            if (parts.countryCode.uppercase(Locale.ROOT) in setOf("US", "CA")) {
                STATES[parts.province.lowercase(Locale.ROOT)] ?: parts.province
            } else parts.province

        /** "lat, lon" with five decimals, or empty without a position. */
        fun coords(lat: Double?, lon: Double?): String =
            if (lat == null || lon == null) "" else String.format(Locale.US, "%.5f, %.5f", lat, lon)

        private val STATES = mapOf(
            "alabama" to "AL", "alaska" to "AK", "arizona" to "AZ", "arkansas" to "AR", "california" to "CA",
            "colorado" to "CO", "connecticut" to "CT", "delaware" to "DE", "florida" to "FL", "georgia" to "GA",
            "hawaii" to "HI", "idaho" to "ID", "illinois" to "IL", "indiana" to "IN", "iowa" to "IA",
            "kansas" to "KS", "kentucky" to "KY", "louisiana" to "LA", "maine" to "ME", "maryland" to "MD",
            "massachusetts" to "MA", "michigan" to "MI", "minnesota" to "MN", "mississippi" to "MS",
            "missouri" to "MO", "montana" to "MT", "nebraska" to "NE", "nevada" to "NV", "new hampshire" to "NH",
            "new jersey" to "NJ", "new mexico" to "NM", "new york" to "NY", "north carolina" to "NC",
            "north dakota" to "ND", "ohio" to "OH", "oklahoma" to "OK", "oregon" to "OR", "pennsylvania" to "PA",
            "rhode island" to "RI", "south carolina" to "SC", "south dakota" to "SD", "tennessee" to "TN",
            "texas" to "TX", "utah" to "UT", "vermont" to "VT", "virginia" to "VA", "washington" to "WA",
            "west virginia" to "WV", "wisconsin" to "WI", "wyoming" to "WY", "district of columbia" to "DC",
            "alberta" to "AB", "british columbia" to "BC", "manitoba" to "MB", "new brunswick" to "NB",
            "newfoundland and labrador" to "NL", "nova scotia" to "NS", "ontario" to "ON",
            "prince edward island" to "PE", "quebec" to "QC", "saskatchewan" to "SK",
            "northwest territories" to "NT", "nunavut" to "NU", "yukon" to "YT",
        )
    }
}
