/*
 * Draws one circular color swatch for a lazy row, taking its color from items by index. Colors are
 * matched and picked by their low 24 RGB bits only.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Renders a single color swatch item in the color-swatch row (index-based item lambda).
 */
internal class SwatchRowItem(
  private val items: List<Int>,
  private val enabled: Boolean,
  private val rgb: Int,
  private val onPick: (Int) -> Unit,
  private val alpha: Int,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val c = items[index]
    // The mask drops the alpha byte, so c = 0x80FF0000 matches rgb = 0xFF0000. No swatch is marked
    // when enabled is false.
    val on = enabled && (c and 0xFFFFFF) == rgb
    // Picking keeps the current alpha and replaces only the RGB part.
    SwatchFrame(on, onClick = { onPick((c and 0xFFFFFF) or (alpha shl 24)) }) {
      // OR-ing in 0xFF000000 paints the swatch fully opaque, whatever alpha c carries.
      Box(
        modifier = Modifier
          .size(36.dp)
          .clip(CircleShape)
          .background(Color(c or 0xFF000000.toInt()))
          .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.6f), CircleShape),
      )
    }
  }
}
