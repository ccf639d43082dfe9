/*
 * Draws one chip of the parameter strip as a Compose item lambda that takes the lazy item scope
 * and an index. The index picks a ParamSpec from items, and the chip is highlighted when its key
 * matches current's key. Tapping the chip writes its key into the shared selected state. The fill
 * color animates between the primary color and the highest surface container color.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Renders a single chip in the parameter strip (index-based item lambda).
 */
internal class ParamStripItem(
  private val items: List<ParamSpec>,
  private val selected: MutableState<String>,
  private val current: ParamSpec,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // The chip shown is chosen by index, while current only decides which chip counts as selected.
    val spec = items[index]
    // Only the keys are compared, so a spec with the same key but a different label or display
    // still counts as selected.
    val on = spec.key == current.key
    // Animate chip fill color between active/inactive states.
    val bg by animateColorAsState(
      targetValue = if (on) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.surfaceContainerHighest,
      label = "chip",
    )
    // The text color pairs with the fill: onPrimary on the primary fill, onSurface otherwise.
    val labelColor = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // Clip comes before background so the fill follows the rounded corners. Padding comes after
    // clickable, so the padded area is also tappable.
    Column(
      modifier = Modifier
        .heightIn(min = 48.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(bg)
        .clickable { selected.value = spec.key }
        .padding(horizontal = 14.dp, vertical = 6.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The name line uses a fixed alpha of 0.8 so it reads as secondary to the value line below
      // it.
      Text(spec.label, color = labelColor.copy(alpha = 0.8f), maxLines = 1, style = MaterialTheme.typography.labelSmall)
      Text(spec.display, color = labelColor, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
  }
}
