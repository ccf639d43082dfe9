/*
 * Builds the pieces of a settings list: a rounded surface card that stacks rows, the divider and
 * caption that go with it, a segmented selector, and a general row that the switch row reuses.
 * None of these keep selection or switch state. Callers pass the current value and get the new one
 * through a callback. The switch row wires both the row click and the switch itself to the same
 * callback, so either one flips the value.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dranotix.watermarkandroid.R

/** Rounded card that stacks setting rows; rows are separated by [RowDivider]. */
@Composable
fun CardGroup(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(20.dp))
        .background(MaterialTheme.colorScheme.surface),
    content = content,
)

/** Hairline between two rows of a [CardGroup], inset to the text start. */
@Composable
fun RowDivider() = HorizontalDivider(Modifier.padding(start = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)

/** Small caption above a [CardGroup]. */
@Composable
fun SectionTitle(text: String) = Text(
    text,
    Modifier.padding(start = 8.dp, top = 20.dp, bottom = 8.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.labelLarge,
)

/** Segmented control: equal-width options in a tonal track, the selected one raised. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    // The track is padded 4 dp and its options are spaced 4 dp, so the raised option sits inset
    // from the track's edge.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cs.surfaceContainerHighest)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An out-of-range selected index highlights no option. A tap reports its index even when
        // that option is already selected.
        options.forEachIndexed { i, label ->
            val sel = i == selected
            // The weight gives each option an equal share of the width whatever its label length.
            // The selected option takes the surface colour and the rest match the track, which
            // makes the selected one look raised.
            Box(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) cs.surface else cs.surfaceContainerHighest)
                    .clickable { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                // A label is kept to one line, so a long label is cut at the option's width
                // instead of making the track taller.
                Text(
                    label,
                    color = if (sel) cs.primary else cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Row of a [CardGroup]: optional icon, title with an optional subtitle (or value) below, and a
 * trailing slot; a clickable row without its own trailing content shows a chevron.
 */
@Composable
fun SettingRow(
    title: String,
    modifier: Modifier = Modifier,
    iconRes: Int? = null,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The click modifier comes before the padding, so the touch area and ripple cover the whole
    // row, padding included. A row without onClick gets no click handling.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, the title starts right at the row's padding.
        if (iconRes != null) {
            LIcon(iconRes, tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 22.dp)
            Spacer(Modifier.width(16.dp))
        }
        // The text column takes all the width left over, so a long title wraps and then ellipsizes
        // instead of pushing the trailing slot out.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A null or an empty subtitle both show nothing, which leaves the title alone beside
            // the icon.
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        when {
            // A trailing slot wins over the chevron. A row with neither a trailing slot nor
            // onClick ends with its text.
            trailing != null -> trailing()
            onClick != null -> LIcon(R.drawable.ic_chevron_right, tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 18.dp)
        }
    }
}

/** Row of a [CardGroup] with a switch; tapping anywhere on the row toggles it. */
@Composable
fun SwitchRow(
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) = SettingRow(
    title,
    modifier,
    subtitle = subtitle,
    onClick = { onChange(!checked) },
    trailing = { Switch(checked = checked, onCheckedChange = onChange) },
)
