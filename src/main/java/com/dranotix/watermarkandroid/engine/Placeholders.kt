/*
 * Turns template text and rename rules into final strings by swapping bracketed tokens for values
 * taken from photo metadata, the file name, location data and format settings. expand builds a
 * token-to-producer map for one PlaceholderContext, then rewrites the text line by line. rename
 * fills in serial-number runs first, then calls expand, then makes the result usable as a file
 * name. needsLocation lets callers check whether a text needs a resolved address before it is
 * expanded.
 */
package com.dranotix.watermarkandroid.engine

import com.dranotix.watermarkandroid.model.AddressParts
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** Expands the placeholder tokens used by templates and rename rules. */
object Placeholders {

    /**
     * Only address-derived tokens are listed; [lat], [lng], [coords] and [alt] read the metadata
     * directly.
     */
    private val locationTokens = listOf(
        "[loc]",
        "[country]",
        "[province]",
        "[city]",
        "[district]",
        "[street]",
        "[landmark]",
        "[state]"
    )

    /** True if [text] references any resolved-location placeholder. */
    fun needsLocation(text: String): Boolean = locationTokens.any { text.contains(it) }

    /**
     * A new formatter is built on every call. Fixed-layout tokens pass Locale.US so their digits
     * and layout do not change with the device locale.
     */
    private fun fmt(pattern: String, t: Long, locale: Locale = Locale.getDefault()): String =
        SimpleDateFormat(pattern, locale).format(Date(t))

    private fun longDate(t: Long): String {
        val l = Locale.getDefault()
        // Chinese and Japanese get an explicit year-month-day pattern with unpadded month and day;
        // every other language uses the platform LONG date style.
        return if (l.language == "zh" || l.language == "ja") {
            fmt("yyyy年M月d日", t)
        } else {
            DateFormat.getDateInstance(DateFormat.LONG, l).format(Date(t))
        }
    }

    /**
     * Expand every recognised `[token]` in [text]. Unknown tokens are left
     * untouched. A line whose placeholders all resolved to empty is dropped.
     */
    fun expand(text: String, c: PlaceholderContext): String {
        // With no '[' in the text no token can match, so the map below is never built.
        if (!text.contains('[')) return text

        val meta = c.meta
        val base = meta.captureTime
        // With no dot, name is the whole file name and ext is empty; "IMG_1.jpg" gives "IMG_1" and
        // "jpg".
        val name = c.fileName.substringBeforeLast('.', c.fileName)
        val ext = c.fileName.substringAfterLast('.', "")

        val loc = c.location
        // An out-of-range selected index yields null, so every address token expands to empty.
        val selected: AddressParts? = loc?.candidates?.getOrNull(loc.selected)
        val display = LocationResolver.display(c.location, c.locationFormat, meta.latitude, meta.longitude)
        val f = c.formats

        // Values are lambdas, so only tokens found in the text are computed; display above is
        // still computed on every call.
        val tokens: Map<String, () -> String> = mapOf(
            // naming
            "[name]" to { name },
            "[ext]" to { ext },
            "[mdt]" to { fmt("yyyy-MM-dd_HH.mm.ss", meta.modifiedTime, Locale.US) },
            "[odt]" to { fmt("yyyy-MM-dd_HH.mm.ss", base, Locale.US) },
            // exif
            "[exif_mnd]" to { meta.model },
            "[exif_art]" to { meta.artist },
            "[exif_dt]" to { meta.dateTime?.let { fmt("yyyy:MM:dd HH:mm:ss", it, Locale.US) } ?: "" },
            "[exif_ex]" to { meta.exposure },
            "[exif_fn]" to { meta.fNumber },
            "[exif_iso]" to { meta.iso },
            // date/time
            "[date]" to { fmt(f.date, base) },
            "[date_dot]" to { fmt(f.dateDot, base) },
            "[date_long]" to { longDate(base) },
            "[date_film]" to { fmt("''yy M d", base, Locale.US) },
            "[time]" to { fmt(f.time, base) },
            "[time_s]" to { fmt(f.timeSeconds, base) },
            "[datetime]" to { fmt(f.date, base) + " " + fmt(f.time, base) },
            "[weekday]" to { fmt("EEEE", base) },
            "[year]" to { fmt("yyyy", base, Locale.US) },
            "[month]" to { fmt("MM", base, Locale.US) },
            "[day]" to { fmt("dd", base, Locale.US) },
            // exif composites
            "[exif_make]" to { meta.make },
            "[exif_fl]" to { meta.focalLength },
            "[exif_lens]" to { meta.lens },
            "[exif_params]" to {
                // Non-empty parts are joined with two spaces, for example "50mm", "f/1.8", an
                // empty exposure and ISO "200" give "50mm  f/1.8  ISO200".
                listOf(
                    meta.focalLength,
                    meta.fNumber,
                    meta.exposure,
                    meta.iso.takeIf { it.isNotEmpty() }?.let { "ISO$it" }
                ).filter { !it.isNullOrEmpty() }.joinToString("  ")
            },
            // location
            "[loc]" to { display },
            "[country]" to { selected?.country.orEmpty() },
            "[province]" to { selected?.province.orEmpty() },
            "[state]" to { selected?.let { LocationResolver.stateCode(it) }.orEmpty() },
            "[city]" to { selected?.city.orEmpty() },
            "[district]" to { selected?.district.orEmpty() },
            "[street]" to { selected?.street.orEmpty() },
            "[landmark]" to { selected?.feature.orEmpty() },
            "[lat]" to { meta.latitude?.let { String.format(Locale.US, "%.5f", it) } ?: "" },
            "[lng]" to { meta.longitude?.let { String.format(Locale.US, "%.5f", it) } ?: "" },
            "[coords]" to { LocationResolver.coords(meta.latitude, meta.longitude) },
            "[alt]" to {
                meta.altitude?.let {
                    // Metres are converted to feet, so 100 m becomes 328 ft.
                    if (f.imperial) "${(it * 3.28084).roundToInt()} ft"
                    else "${it.roundToInt()} m"
                } ?: ""
            },
            // misc
            "[signature]" to { c.formats.signature }
        )

        val out = text.split('\n').mapNotNull { line ->
            var hadToken = false
            var result = line
            // Tokens are replaced in map declaration order, and each value is computed once per
            // line that contains it.
            for ((token, value) in tokens) {
                if (result.contains(token)) {
                    hadToken = true
                    result = result.replace(token, value())
                }
            }
            // A line is dropped only if it held a token and is now blank; a blank line with no
            // tokens is kept. trimEnd removes spaces left behind by empty values.
            if (hadToken && result.isBlank()) null else result.trimEnd()
        }
        return out.joinToString("\n")
    }

    /** Resolve an output file name from a rename rule, substituting `[#..]`. */
    fun rename(rule: String, fileName: String, meta: PhotoMeta, serial: Int): String {
        // The run of '#' sets the minimum width: "[###]" with serial 7 gives "007", and 1234 stays
        // "1234".
        var r = rule.replace(Regex("\\[(#+)]")) { m ->
            serial.toString().padStart(m.groupValues[1].length, '0')
        }
        r = expand(r, PlaceholderContext(fileName, meta))
        // replace characters not allowed in file names
        r = r.replace(Regex("[\\\\/:*?\"<>|\\n]"), "_").trim()
        // If nothing is left, serial 7 gives "image7".
        return r.ifEmpty { "image$serial" }
    }
}
