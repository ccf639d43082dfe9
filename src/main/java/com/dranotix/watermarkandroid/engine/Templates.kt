/*
 * Builds the built-in watermark templates. Each template pairs a stable key with a title and
 * description resolved from the given Context, plus a lambda that creates its layer only when
 * invoked. The layer lambdas call a constructor on every invocation, so each call gives a separate
 * layer, while softShadow is one shared effects value reused by several of them. After the
 * templates are declared, a key order chosen by the default locale's language decides the order in
 * which callers receive them.
 */
package com.dranotix.watermarkandroid.engine

import android.content.Context
import com.dranotix.watermarkandroid.R
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.LayerEffects
import com.dranotix.watermarkandroid.model.LayerLayout
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.model.WatermarkLayer
import com.dranotix.watermarkandroid.model.argb
import java.util.Locale

/**
 * Built-in watermark templates. The listing order depends on the UI language.
 */
object Templates {

    /**
     * Shared by the signature, punch, simple and camera templates; the city template derives its
     * own variant through copy, so this value is not changed.
     */
    private val softShadow = LayerEffects(shadow = true, shadowOpacity = 0.45f, shadowBlur = 6, shadowDepth = 2)

    /**
     * Resolves against whatever Context the caller passes, so titles follow that context's
     * resources rather than a cached string.
     */
    private fun localized(context: Context, id: Int): String = context.getString(id)

    /**
     * Returns all eleven templates sorted by the language-specific key order. Nothing is cached,
     * so each call resolves the strings again and returns a new list.
     */
    fun all(context: Context): List<WatermarkTemplate> {
        // Title and description are resolved as soon as the list is built, but the build lambda
        // runs only when called, so layer names and localized text inside it are resolved at that
        // later moment.
        fun t(key: String, titleRes: Int, descRes: Int, build: () -> WatermarkLayer) =
            WatermarkTemplate(key, localized(context, titleRes), localized(context, descRes), build)

        // Keys here must match the entries in the order lists below; a key missing from the chosen
        // list still appears, but after all listed keys.
        val templates = listOf(
            t("signature", R.string.tpl_signature, R.string.tpl_signature_desc) {
                // The title names the layer; the visible content comes from the text's
                // placeholders.
                TextLayer(
                    name = localized(context, R.string.tpl_signature),
                    text = "© [year] [signature]",
                    fontSize = 32f,
                    bold = true,
                    layout = LayerLayout(anchor = 8, margin = 40, opacity = 88),
                    effects = softShadow
                )
            },
            t("punch", R.string.tpl_punch, R.string.tpl_punch_desc) {
                // Three text lines separated by newlines; firstLineScale applies a separate scale
                // value to the first line, which holds the [time] placeholder.
                TextLayer(
                    name = localized(context, R.string.tpl_punch),
                    text = "[time]\n[date]  [weekday]\n[loc]",
                    fontSize = 34f, bold = true,
                    lineSpacing = 1.1f,
                    firstLineScale = 2.3f,
                    accentBar = true, accentColor = argb(0xFFFFC53D),
                    layout = LayerLayout(anchor = 6, margin = 44, opacity = 100),
                    effects = softShadow
                )
            },
            t("travel", R.string.tpl_travel, R.string.tpl_travel_desc) {
                // Two lines, the first being the [loc] placeholder; a rounded background is
                // enabled, and since no effects are given this layer gets no softShadow.
                TextLayer(
                    name = localized(context, R.string.tpl_travel),
                    text = "[loc]\n[date_long]  ·  [weekday]",
                    fontSize = 28f, bold = true,
                    lineSpacing = 1.25f,
                    align = 1,
                    background = true, backgroundColor = argb(0x73000000), backgroundRadius = 26,
                    firstLineScale = 1.45f,
                    layout = LayerLayout(anchor = 7, margin = 56, opacity = 100)
                )
            },
            t("city", R.string.tpl_city, R.string.tpl_city_desc) {
                // Uses the shadow variant with higher opacity and blur; no margin is passed, so
                // LayerLayout's default margin applies.
                TextLayer(
                    name = localized(context, R.string.tpl_city),
                    text = "[city]\n[date_dot]",
                    fontFamily = "serif",
                    fontSize = 34f,
                    bold = true,
                    align = 1,
                    firstLineScale = 2.2f,
                    layout = LayerLayout(anchor = 4, opacity = 95),
                    effects = softShadow.copy(shadowOpacity = 0.5f, shadowBlur = 10)
                )
            },
            t("film", R.string.tpl_film, R.string.tpl_film_desc) {
                // The only template whose effects use glow instead of a shadow.
                TextLayer(
                    name = localized(context, R.string.tpl_film),
                    text = "[date_film]",
                    fontFamily = "monospace",
                    fontSize = 46f, bold = true,
                    color = argb(0xFFFF9A2E),
                    layout = LayerLayout(anchor = 8, margin = 60, opacity = 92),
                    effects = LayerEffects(
                        glow = true, glowColor = argb(0xFFFF5A1F), glowRadius = 10, glowOpacity = 0.75f,
                    )
                )
            },
            t("worklog", R.string.tpl_worklog, R.string.tpl_worklog_desc) {
                // Labels come from string resources and placeholders stay literal, so label text
                // follows the UI language while [datetime], [loc] and [coords] remain available
                // for substitution. The last line has no placeholder; it shows localized sample
                // note text.
                TextLayer(
                    name = localized(context, R.string.tpl_worklog),
                    text = localized(context, R.string.tpl_label_time) + "[datetime]\n" +
                        localized(context, R.string.tpl_label_place) + "[loc]\n" +
                        localized(context, R.string.tpl_label_coords) + "[coords]\n" +
                        localized(context, R.string.tpl_label_note) + localized(context, R.string.tpl_note_sample),
                    fontSize = 26f, lineSpacing = 1.35f,
                    background = true, backgroundColor = argb(0x8C000000), backgroundRadius = 14,
                    accentBar = true, accentColor = argb(0xFFFFFFFF),
                    layout = LayerLayout(anchor = 0, margin = 36, opacity = 100)
                )
            },
            t("simple", R.string.tpl_simple, R.string.tpl_simple_desc) {
                TextLayer(
                    name = localized(context, R.string.tpl_simple),
                    text = "[datetime]",
                    fontSize = 30f,
                    layout = LayerLayout(anchor = 8, margin = 40, opacity = 95),
                    effects = softShadow
                )
            },
            t("camera", R.string.tpl_camera, R.string.tpl_camera_desc) {
                TextLayer(
                    name = localized(context, R.string.tpl_camera),
                    text = "[exif_mnd]\n[exif_params]\n[date]  [loc]",
                    fontSize = 24f, lineSpacing = 1.2f,
                    bold = true,
                    align = 2,
                    firstLineScale = 1.4f,
                    layout = LayerLayout(anchor = 8, margin = 40, opacity = 100),
                    effects = softShadow
                )
            },
            t("frame", R.string.tpl_frame, R.string.tpl_frame_desc) {
                // Relies entirely on FrameLayer defaults except the name; frame_dark below
                // overrides colors and all four title fields.
                FrameLayer(name = localized(context, R.string.tpl_frame))
            },
            t("frame_dark", R.string.tpl_frame_dark, R.string.tpl_frame_dark_desc) {
                FrameLayer(
                    name = localized(context, R.string.tpl_frame_dark),
                    backgroundColor = argb(0xFF111111),
                    textColor = argb(0xFFF2F2F2),
                    secondaryColor = argb(0xFF9A9A9A),
                    rightSubtitle = "[loc]",
                    leftSubtitle = "[date_long]  [time]",
                    leftTitle = "[exif_mnd]",
                    rightTitle = "[exif_params]"
                )
            },
            t("copyright", R.string.tpl_copyright, R.string.tpl_copyright_desc) {
                // Same text as the signature template, but laid out as repeated tiles.
                TextLayer(
                    name = localized(context, R.string.tpl_copyright),
                    text = "© [year] [signature]",
                    fontSize = 22f,
                    // Tiles run on a diagonal, turned 30 degrees counter-clockwise.
                    layout = LayerLayout(tile = true, tileSpacing = 60, rotation = -30, opacity = 55)
                )
            }
        )
        // The language comes from Locale.getDefault(), not from the Context used for strings, so
        // the order and the string language can disagree if the two differ.
        val order = if (Locale.getDefault().language == "zh") {
            listOf(
                "punch",
                "travel",
                "city",
                "film",
                "worklog",
                "simple",
                "camera",
                "frame",
                "frame_dark",
                "signature",
                "copyright"
            )
        } else {
            listOf(
                "signature",
                "copyright",
                "worklog",
                "punch",
                "travel",
                "simple",
                "camera",
                "frame",
                "frame_dark",
                "city",
                "film"
            )
        }
        // indexOf gives each key its rank. An unknown key maps to order.size and so sorts after
        // every listed key. Because sortedBy is stable, several unknown keys keep their
        // declaration order. For example, outside "zh", "signature" gets rank 0 and "film" gets
        // rank 10.
        return templates.sortedBy { order.indexOf(it.key).let { index -> if (index >= 0) index else order.size } }
    }
}
