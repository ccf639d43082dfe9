/*
 * Shows a fixed "Aa" sample at 22 sp in the typeface that WatermarkRenderer gives for the family,
 * so each font card previews its own font.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.dranotix.watermarkandroid.engine.WatermarkRenderer

/** The sample glyphs of a font card. */
internal class FontSampleContent(
    private val family: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            "Aa",
            fontSize = 22.sp,
            fontFamily = FontFamily(WatermarkRenderer.typeface(family, false, false)),
        )
    }
}
