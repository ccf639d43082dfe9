/*
 * Draws a round colour swatch by painting a checkerboard first and the ARGB colour over it, so a
 * translucent colour lets the squares show through; a thin outline ring, or a thicker primary ring
 * when selected, goes on top. The clip comes before the other layers, so the checkerboard and
 * colour both stay inside the circle.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Round swatch of an ARGB [color] over a checkerboard, ringed in primary when [selected]. */
@Composable
fun ColorDot(color: Int, onClick: () -> Unit, size: Dp = 32.dp, selected: Boolean = false) {
    val cs = MaterialTheme.colorScheme
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .checkerboard(4.dp)
            .background(Color(color))
            .border(if (selected) 2.5.dp else 1.dp, if (selected) cs.primary else cs.outline, CircleShape)
            .clickable(onClick = onClick),
    )
}

/** Light/grey checkerboard of [cell] squares behind the content, so transparency shows. */
fun Modifier.checkerboard(cell: Dp): Modifier = drawBehind {
    // The cell size is kept at 1 px or more because with 0 px both loop conditions below would
    // stay true forever.
    val px = cell.toPx().coerceAtLeast(1f)
    // The white base already fills every light cell, so only the grey cells are drawn.
    drawRect(Color.White)
    var y = 0
    while (y * px < size.height) {
        // Odd rows start one cell in: row 0 fills columns 0, 2, 4 and row 1 fills columns 1, 3, 5,
        // which alternates the grey cells. A cell at the right or bottom edge may run past the
        // bounds.
        var x = y % 2
        while (x * px < size.width) {
            drawRect(Color(0xFFD0D5DD), Offset(x * px, y * px), Size(px, px))
            x += 2
        }
        y++
    }
}
