/*
 * Pairs chip-decorated display text with an OffsetMapping that converts cursor positions between
 * raw and displayed text. Both directions expect chips sorted by position. They walk the chips in
 * order, carry the shift left by the last chip passed, and stop at the first chip lying beyond the
 * offset.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping

internal class ChipText(
    val text: AnnotatedString,
    val chips: List<Chip>,
    val originalLength: Int,
) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        var shift = 0
        for (c in chips) {
            if (offset <= c.start) break
            if (offset < c.end) return c.tEnd          // inside tag → map past it
            // Example: a chip at raw [2,7) shown as [2,4) maps raw offset 9 to 9 + (4 - 7) = 6.
            shift = c.tEnd - c.end
        }
        return offset + shift
    }
    override fun transformedToOriginal(offset: Int): Int {
        var shift = 0
        for (c in chips) {
            if (offset <= c.tStart) break
            if (offset < c.tEnd) {                      // inside/at the chip
                val dist = offset - c.tStart
                val width = c.tEnd - offset
                // pull toward the nearer tag edge
                return if (dist < width) c.start else c.end
            }
            shift = c.tEnd - c.end
        }
        // Clamped so a shifted offset never leaves the raw text.
        return (offset - shift).coerceIn(0, originalLength)
    }
}
