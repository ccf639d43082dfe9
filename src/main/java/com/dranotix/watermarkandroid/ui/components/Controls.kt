/*
 * Compose building blocks for an editing screen: a bottom tool dock, a parameter strip whose tabs
 * choose which value the ± buttons and slider edit, a restyled slider, chips, tiles, action rows,
 * a switch row and a color swatch row. Callers pass every value in and get edits back through
 * callbacks. The only local state is ParamStrip's active key and SwatchRow's dialog flag.
 * ParamStrip drives AppSlider, SwatchRow wraps each swatch in SwatchFrame and opens
 * ColorPickerDialog for custom colors, and all colors are read from MaterialTheme so they follow
 * the active theme.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dranotix.watermarkandroid.R

/** Bottom tool dock: icon + label per tool, the selected one tinted primary; a dot can mark a tool. */
@Composable
fun ToolDock(
    tools: List<DockTool>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) = Row(
    modifier = modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.surface)
        .padding(horizontal = 8.dp, vertical = 6.dp),
    verticalAlignment = Alignment.Top,
) {
    // Selection is by position, so onSelect receives the list index and `selected` must be an
    // index into this same list; a value outside 0 until tools.size simply leaves no tool
    // highlighted.
    tools.forEachIndexed { i, tool ->
        val sel = i == selected
        // One animated tint per tool feeds both the icon and the label, so they fade together
        // between primary and onSurfaceVariant when the selection moves.
        val tint by animateColorAsState(
            if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            label = "dock",
        )
        // Passing indication = null with this remembered source makes a tap show no ripple; the
        // whole weighted column is the touch target.
        val src = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(interactionSource = src, indication = null) { onSelect(i) }
                .padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The outer box stacks the dot on top of the fixed 52x30dp icon box, so the dot's
            // TopEnd alignment and 10dp end inset place it near the icon's corner whatever the
            // label width.
            Box(contentAlignment = Alignment.TopStart) {
                Box(Modifier.size(52.dp, 30.dp), contentAlignment = Alignment.Center) {
                    LIcon(tool.icon, tint = tint, size = 22.dp)
                }
                if (tool.dot) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 2.dp, end = 10.dp)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                tool.label,
                color = tint,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Param strip: sub-tab segments select which param drives the
 * ± buttons and slider below.
 */
@Composable
fun ParamStrip(params: List<ParamSpec>, modifier: Modifier = Modifier, stateKey: Any? = null) {
    // An empty list draws nothing; this early return also guards the first() calls below, which
    // would throw on an empty list.
    if (params.isEmpty()) return
    // The active key survives recomposition and resets to the first param only when stateKey
    // changes, so a caller that swaps in a different param set should also change stateKey.
    var key by remember(stateKey) { mutableStateOf(params.first().key) }
    // If the remembered key is missing from the current list, the strip falls back to the first
    // param for display and editing without writing it back into key.
    val cur = params.firstOrNull { it.key == key } ?: params.first()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Sub-tab selector: a swipeable row of equally-sized param tiles (one per
        // param), each showing its short name + current value; the active tile is
        // highlighted. Scrolls horizontally when there are too many to fit.
        if (params.size > 1) {
            // With two or more params each gets a tile; a single param skips the tiles and shows
            // the inline label/value row below instead.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                // Items are keyed by param key so each tile's animated color follows its param
                // when the list changes; the keys must be unique within the row, as lazy lists do
                // not accept duplicate keys.
                items(params, key = { it.key }) { p ->
                    val active = p.key == cur.key
                    val container by animateColorAsState(
                        if (active) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceContainerHighest,
                    )
                    // Text color switches at once while the container color animates.
                    val fg = if (active) MaterialTheme.colorScheme.onPrimaryContainer
                             else MaterialTheme.colorScheme.onSurfaceVariant
                    // requiredWidth keeps every tile at exactly 88dp even under tighter
                    // constraints, which is why the row scrolls rather than shrinking tiles.
                    Column(
                        modifier = Modifier
                            .requiredWidth(88.dp)
                            .height(64.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(container)
                            .clickable { key = p.key },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The value text sits on top and is ellipsized to fit 88dp; the label
                        // under it has no overflow setting, so long labels are cut off.
                        Text(p.display, color = fg, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(2.dp))
                        Text(p.label, color = fg, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Normal, maxLines = 1)
                    }
                }
            }
        } else {
            // Single-param layout: the weighted label takes the spare width and pushes the value
            // to the right edge.
            Row(Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(cur.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Text(cur.display, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decrement by one step, clamped into the range: value 0.1, step 0.25, range 0..1
            // gives -0.15, which coerceIn turns into 0. Nothing is stored here, so the shown value
            // only moves when the caller updates cur.value.
            IconButton(onClick = { cur.onChange((cur.value - cur.step).coerceIn(cur.range)) }) {
                LIcon(R.drawable.ic_minus, tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 18.dp, contentDescription = stringResource(R.string.cd_decrease, cur.label))
            }
            // The slider passes its raw positions straight to onChange, with no step snapping
            // since AppSlider is called with its default steps = 0.
            AppSlider(
                value = cur.value,
                onChange = cur.onChange,
                range = cur.range,
                modifier = Modifier.weight(1f),
            )
            // Mirrors the minus button; at the upper bound the click still calls onChange, with
            // the unchanged clamped value.
            IconButton(onClick = { cur.onChange((cur.value + cur.step).coerceIn(cur.range)) }) {
                LIcon(R.drawable.ic_plus, tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 18.dp, contentDescription = stringResource(R.string.cd_increase, cur.label))
            }
        }
    }
}

/** Material 3 slider with an 8dp tall track; the shown value is clamped to the range. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSlider(
    value: Float,
    onChange: (Float) -> Unit,
    range: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    steps: Int = 0,
) {
    // A single color set is shared by the Slider and its custom Track so both draw with the same
    // palette.
    val colors = SliderDefaults.colors()
    // The incoming value is clamped before display, so an out-of-range value shows the thumb at
    // the nearest end instead of being passed outside valueRange.
    Slider(
        value = value.coerceIn(range),
        onValueChange = onChange,
        valueRange = range,
        steps = steps,
        modifier = modifier,
        colors = colors,
        thumb = {
            Box(
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
            )
        },
        track = { state ->
            SliderDefaults.Track(
                sliderState = state,
                modifier = Modifier.height(8.dp),
                colors = colors,
                drawStopIndicator = null,
                thumbTrackGapSize = 0.dp,
            )
        },
    )
}

/**
 * Selectable pill chip: 40dp high, 20dp radius, 16dp horizontal padding,
 * optional leading icon; selected = primaryContainer.
 */
@Composable
fun PillChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, icon: Int? = null) {
    // The chip's container animates between the two theme colors, while the foreground switches
    // instantly.
    val container by animateColorAsState(
        if (selected) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceContainerHighest,
        label = "pill",
    )
    val fg = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
             else MaterialTheme.colorScheme.onSurface
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(container)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 6dp spacer is added only with the icon, so an icon-less chip keeps even 16dp padding
        // on both sides.
        if (icon != null) {
            LIcon(icon, tint = fg, size = 16.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = fg, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** Tool tile: icon + label, container when active, 16dp radius, primary border when selected. */
@Composable
fun ToolTile(
    icon: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    tint: Color = Color.Unspecified,
) {
    // Unlike PillChip, the container color here changes without animation.
    val container = if (active) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceContainerHighest
    // An explicit tint overrides both states; Color.Unspecified is the sentinel meaning no
    // override.
    val fg = when {
        tint != Color.Unspecified -> tint
        active -> MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Order matters: alpha dims the whole tile when disabled, clip shapes background and ripple,
    // the border is drawn after the background so it stays visible, and padding after clickable
    // keeps the padded area tappable.
    Column(
        modifier = modifier
            .heightIn(min = 60.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(16.dp))
            .background(container)
            .then(
                if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp))
                else Modifier
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LIcon(icon, tint = fg, size = 22.dp)
        Spacer(Modifier.height(5.dp))
        Text(label, color = fg, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Toolbar action pill (16dp radius, glyph + label, optional primary fill). */
@Composable
fun TonalAction(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier, primary: Boolean = false) {
    // The primary variant uses the filled primary/onPrimary pair; otherwise it uses the same
    // neutral container as the chips.
    val container = if (primary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest
    val fg = if (primary) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    Row(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(container)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LIcon(icon, tint = fg, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text(label, color = fg, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** Full-width row with 14dp radius, label left, switch right; tapping the row toggles it. */
@Composable
fun CompactSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // Tapping the row and tapping the switch both go through onChange with the negated checked
    // value; the row keeps no state, so it flips only when the caller passes the new value back.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable { onChange(!checked) }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Bottom-sheet action row: 22dp icon + bodyLarge label, tinted with the error color when dangerous. */
@Composable
fun SheetAction(icon: Int, label: String, onClick: () -> Unit, danger: Boolean = false) {
    // Only the color changes for danger; layout and click handling are identical.
    val fg = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LIcon(icon, tint = fg, size = 22.dp)
        Spacer(Modifier.width(16.dp))
        Text(label, color = fg, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Swatch row: optional "none" swatch, a ring-marked custom-color picker circle,
 * then the preset colors. Selection ring = primary.
 */
@Composable
fun SwatchRow(
    color: Int,
    enabled: Boolean,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onNone: (() -> Unit)? = null,
) {
    // Local flag that shows ColorPickerDialog; it is cleared when the dialog is dismissed or a
    // color is picked.
    var picker by remember { mutableStateOf(false) }
    // color is ARGB: the low 24 bits are RGB and ushr takes the top byte unsigned, so 0x80FF0000
    // gives rgb 0xFF0000 and alpha 128.
    val currentRgb = color and 0x00FFFFFF
    val alpha = (color ushr 24)
    // Custom means the RGB matches no preset; alpha is ignored, so a half-transparent preset color
    // still counts as that preset.
    val isCustom = PresetColors.none { (it and 0x00FFFFFF) == currentRgb }
    LazyRow(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The none swatch appears only when onNone is given, and it shows as selected exactly when
        // the row is disabled.
        onNone?.let { none ->
            item {
                SwatchFrame(!enabled, none) {
                    Box(Modifier.size(38.dp).clip(CircleShape).border(1.dp, MaterialTheme.colorScheme.outline, CircleShape), contentAlignment = Alignment.Center) {
                        LIcon(R.drawable.ic_eye_off, tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 16.dp)
                    }
                }
            }
        }
        item {
            // The picker circle is ringed only for an enabled custom color; tapping it always
            // opens the dialog.
            SwatchFrame(enabled && isCustom, { picker = true }) {
                // Picker circle: rainbow ring, inner dot = current custom color
                // (white otherwise, with a pipette glyph).
                val rainbow = Brush.sweepGradient(List(7) { Color.hsv(it * 60f % 360f, 0.85f, 1f) })
                // The seven hues are 0, 60, …, 300 and then 360 % 360 = 0, so the sweep ends on
                // the red it started with and the ring has no seam.
                Box(Modifier.size(36.dp).clip(CircleShape).background(rainbow), contentAlignment = Alignment.Center) {
                    // The inner dot paints the full ARGB color, alpha included, only for an
                    // enabled custom color, and plain white otherwise.
                    Box(
                        Modifier.size(22.dp).clip(CircleShape).checkerboard(4.dp).background(if (enabled && isCustom) Color(color) else Color.White),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The pipette glyph marks the circle as a picker whenever it is not
                        // showing a custom color.
                        if (!(enabled && isCustom)) LIcon(R.drawable.ic_pipette, tint = Color.Black, size = 13.dp)
                    }
                }
            }
        }
        // Each preset is ringed when enabled and its RGB equals the current RGB; several presets
        // sharing one RGB would all be ringed.
        items(PresetColors) { c ->
            val rgb = c and 0x00FFFFFF
            val sel = enabled && rgb == currentRgb
            // Presets keep the current alpha.
            SwatchFrame(sel, { onPick((alpha shl 24) or rgb) }) {
                // The swatch shows the preset's own stored color, but a tap sends the current
                // alpha joined with the preset RGB: alpha 0x80 with preset 0xFF00FF00 sends
                // 0x8000FF00.
                Box(Modifier.size(38.dp).clip(CircleShape).background(Color(c)))
            }
        }
    }
    // The dialog sits outside the LazyRow, opens with the full current color, and closes after
    // passing its result to onPick.
    if (picker) ColorPickerDialog(color, { picker = false }) { onPick(it); picker = false }
}

/** Circular clickable swatch frame with a primary ring when selected. */
@Composable
internal fun SwatchFrame(
    selected: Boolean,
    onClick: () -> Unit,
    size: Dp = 46.dp,
    content: @Composable () -> Unit,
) {
    // Unselected frames draw a transparent 2.5dp border, so selection changes only the ring color,
    // never the size; clip comes before clickable so the ripple stays circular.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .border(2.5.dp, if (selected) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}
