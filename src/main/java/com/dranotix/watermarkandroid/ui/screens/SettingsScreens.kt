/*
 * Compose screens for the resize and rename settings, plus a shared subpage shell (SubScreen) that
 * both render inside. Each screen reads its settings slice from AppViewModel.settings on every
 * recomposition and writes changes back only through vm.updateResize or vm.updateRename, passing a
 * copy lambda that starts from the value the view model supplies. When the feature switch is off,
 * each screen stops composing after the switch card, so the other controls exist only while
 * enabled. CompactNumberField is shared by both screens and reports only in-range integers. The
 * rename preview runs the current settings through Processor.outputName.
 */
package com.dranotix.watermarkandroid.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dranotix.watermarkandroid.R
import com.dranotix.watermarkandroid.engine.PhotoMeta
import com.dranotix.watermarkandroid.engine.Processor
import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.model.RenameOptions
import com.dranotix.watermarkandroid.model.ResizeMode
import com.dranotix.watermarkandroid.model.ResizeOptions
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.components.CardGroup
import com.dranotix.watermarkandroid.ui.components.CompactSwitch
import com.dranotix.watermarkandroid.ui.components.LIcon
import com.dranotix.watermarkandroid.ui.components.ParamSpec
import com.dranotix.watermarkandroid.ui.components.ParamStrip
import com.dranotix.watermarkandroid.ui.components.PillChip
import com.dranotix.watermarkandroid.ui.components.RowDivider
import com.dranotix.watermarkandroid.ui.components.SectionTitle
import com.dranotix.watermarkandroid.ui.components.Segmented
import com.dranotix.watermarkandroid.ui.components.SettingRow
import com.dranotix.watermarkandroid.ui.components.SwatchRow
import com.dranotix.watermarkandroid.ui.components.SwitchRow
import com.dranotix.watermarkandroid.ui.components.rememberTokenLabels
import com.dranotix.watermarkandroid.ui.components.TokenTextField
import java.util.Locale
import kotlin.math.roundToInt

/** Common subpage shell: a top bar with back arrow and optionally scrollable content. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubScreen(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    scroll: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same background color fills the page and both top bar states, so the bar and the content
    // below it look like one surface while the bar collapses.
    val bg = MaterialTheme.colorScheme.background
    // The nested scroll connection sits on the outer column, so scrolling the body collapses the
    // large bar. Only the LargeTopAppBar branch is handed this behavior.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .nestedScroll(scrollBehavior.nestedScrollConnection),
    ) {
        // When scroll is true the page gets a large bar that collapses on scroll; otherwise it
        // gets a fixed, single-height bar with an unclipped title.
        if (scroll) {
            LargeTopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        LIcon(R.drawable.ic_arrow_back)
                    }
                },
                actions = actions,
                scrollBehavior = scrollBehavior,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bg,
                    scrolledContainerColor = bg,
                ),
            )
        } else {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { LIcon(R.drawable.ic_arrow_back) }
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        }
        // weight(1f) gives the body all the height left below the bar. With scroll false there is
        // no scroll container, so content taller than that space is clipped unless it scrolls on
        // its own.
        val pad = Modifier.weight(1f).fillMaxWidth()
        // verticalScroll comes before the padding, so the horizontal, navigation bar and keyboard
        // insets are applied inside the scrolled content. The last fields can then be scrolled
        // above the system bar and the on-screen keyboard.
        val bodyModifier = (if (scroll) pad.verticalScroll(rememberScrollState()) else pad)
            .padding(horizontal = 16.dp)
            .navigationBarsPadding()
            .imePadding()
        Column(bodyModifier, content = content)
    }
}

/**
 * Each entry pairs a label string resource with a target size as (width to height) in pixels;
 * getPresets serves this list for any non-Chinese locale.
 */
private val presetsNa = listOf(
    R.string.preset_ig_square to (1080 to 1080),
    R.string.preset_ig_portrait to (1080 to 1350),
    R.string.preset_story to (1080 to 1920),
    R.string.preset_facebook to (2048 to 2048),
    R.string.preset_x to (1600 to 900),
    R.string.preset_etsy to (2000 to 2000),
    R.string.preset_ebay to (1600 to 1600),
    R.string.preset_email to (1280 to 1280),
    R.string.preset_fhd to (1920 to 1080),
    R.string.preset_4k to (3840 to 2160),
)

/**
 * Same shape as presetsNa, used when the default locale language is "zh".
 */
private val presetsCn = listOf(
    R.string.preset_xhs to (1242 to 1660),
    R.string.preset_douyin to (1080 to 1920),
    R.string.preset_moments to (1080 to 1080),
    R.string.preset_taobao to (800 to 800),
    R.string.preset_wechat_cover to (900 to 383),
    R.string.preset_email to (1280 to 1280),
    R.string.preset_fhd to (1920 to 1080),
    R.string.preset_4k to (3840 to 2160),
)

/**
 * Matches a serial token: "[", one or more "#", then "]", for example "[###]". The token length
 * minus the two brackets is the digit count.
 */
private val SERIAL = Regex("""\[#+]""")

/**
 * The list is picked from the default locale each time it is called. Only the language code "zh"
 * selects presetsCn, and every other language gets presetsNa.
 */
private fun getPresets(): List<Pair<Int, Pair<Int, Int>>> =
    if (Locale.getDefault().language == "zh") presetsCn else presetsNa

/**
 * The when has no else, so it covers all six ResizeMode entries. Adding an entry stops this and
 * resizeModeLabel from compiling until both are given a string.
 */
@Composable
private fun resizeModeDesc(mode: ResizeMode): String = stringResource(
    when (mode) {
        ResizeMode.MIN -> R.string.resize_mode_min_desc
        ResizeMode.PAD -> R.string.resize_mode_pad_desc
        ResizeMode.BOX_PAD -> R.string.resize_mode_box_pad_desc
        ResizeMode.CROP -> R.string.resize_mode_crop_desc
        ResizeMode.MAX -> R.string.resize_mode_max_desc
        ResizeMode.STRETCH -> R.string.resize_mode_stretch_desc
    },
)

/**
 * Public counterpart of resizeModeDesc that returns the short mode name.
 */
@Composable
fun resizeModeLabel(mode: ResizeMode): String = stringResource(
    when (mode) {
        ResizeMode.MIN -> R.string.resize_mode_min
        ResizeMode.PAD -> R.string.resize_mode_pad
        ResizeMode.BOX_PAD -> R.string.resize_mode_box_pad
        ResizeMode.CROP -> R.string.resize_mode_crop
        ResizeMode.MAX -> R.string.resize_mode_max
        ResizeMode.STRETCH -> R.string.resize_mode_stretch
    },
)

/**
 * Selectable card. Selection changes the fill, border width (2dp vs 1dp), border color and text
 * colors, and shows a check icon. clip comes before background and border so both follow the
 * rounded shape. padding comes last so the whole card, padding included, is clickable.
 */
@Composable
private fun ChoiceCard(
    title: String,
    desc: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier
            .heightIn(min = 96.dp)
            .clip(shape)
            .background(if (selected) cs.primaryContainer else cs.surface)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) cs.primary else cs.outlineVariant,
                shape,
            )
            .clickable { onClick() }
            .padding(14.dp),
    ) {
        // The title takes weight(1f), so when the check icon appears it sits at the right edge and
        // the title wraps instead of pushing it out.
        Row(verticalAlignment = Alignment.Top) {
            Text(
                title,
                Modifier.weight(1f),
                color = if (selected) cs.onPrimaryContainer else cs.onSurface,
                style = MaterialTheme.typography.titleSmall,
            )
            if (selected) LIcon(R.drawable.ic_circle_check, tint = cs.primary, size = 18.dp)
        }
        Spacer(Modifier.height(4.dp))
        // The description is capped at three lines, and the 96dp minimum height gives every card
        // at least the same base height.
        Text(
            desc,
            color = if (selected) cs.onPrimaryContainer.copy(alpha = 0.8f) else cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun ResizeScreen(vm: AppViewModel) {
    // r is only read for display. Every write goes through updateResize with the lambda's own
    // argument, so an update copies the view model's current value, not this snapshot.
    val r = vm.settings.resize
    // Null when there is no current item or no metadata stored for its id.
    val meta = vm.currentItem?.let { vm.metas[it.id] }
    // A meta with zero width is dropped here, so it never ends up as a divisor in physRatio.
    val source = meta?.takeIf { it.width > 0 }
    // Height-to-width ratio of the source photo, or of the current target size when there is no
    // usable source. Example: a 4000×3000 source gives 0.75. It is computed at composition time
    // and captured by the field callbacks below.
    val physRatio = (source?.height ?: r.height).toFloat() / (source?.width ?: r.width)
    val cs = MaterialTheme.colorScheme
    SubScreen(stringResource(R.string.resize_title), onBack = { vm.back() }) {
        Spacer(Modifier.height(8.dp))
        CardGroup {
            // The subtitle uses meta rather than source, so it shows the stored dimensions even
            // when the width is zero.
            SwitchRow(
                stringResource(R.string.resize_enable), r.enabled,
                { v -> vm.updateResize { it.copy(enabled = v) } },
                subtitle = meta?.let { stringResource(R.string.resize_source, it.width, it.height) },
            )
        }
        // Returning from the content lambda ends composition of the page here, so only the enable
        // switch is shown while resizing is off.
        if (!r.enabled) return@SubScreen

        Spacer(Modifier.height(14.dp))
        // Index 0 means pixel mode and index 1 means percent mode, mapped back as byPercent = (i
        // == 1).
        Segmented(
            listOf(stringResource(R.string.resize_pixel), stringResource(R.string.resize_percent)),
            if (r.byPercent) 1 else 0,
            { i -> vm.updateResize { it.copy(byPercent = i == 1) } },
        )

        if (!r.byPercent) {
            // Fixed pixel size
            SectionTitle(stringResource(R.string.resize_target))
            CardGroup {
                Row(Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp), verticalAlignment = Alignment.Bottom) {
                    // With lockPixel on, a width edit also sets height = round(width × physRatio),
                    // clamped to 1..10000. Example: ratio 0.75 and width 1333 give 999.75, stored
                    // as 1000.
                    CompactNumberField(
                        stringResource(R.string.resize_width), r.width, 1..10000, Modifier.weight(1f),
                    ) { v ->
                        vm.updateResize {
                            it.copy(
                                width = v,
                                height = if (it.lockPixel)
                                    (v * physRatio).roundToInt().coerceIn(1, 10000) else it.height,
                            )
                        }
                    }
                    // Lock glyph between the two fields, locks aspect ratio to the source
                    Box(
                        Modifier
                            .padding(horizontal = 8.dp)
                            .size(44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (r.lockPixel) cs.primaryContainer else cs.surfaceContainerHighest)
                            .clickable { vm.updateResize { it.copy(lockPixel = !it.lockPixel) } },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Toggling the lock only flips lockPixel. The other dimension is not
                        // recalculated until the next width or height edit.
                        LIcon(
                            if (r.lockPixel) R.drawable.ic_link else R.drawable.ic_unlink,
                            tint = if (r.lockPixel) cs.onPrimaryContainer else cs.onSurfaceVariant,
                            size = 18.dp,
                        )
                    }
                    // Inverse of the width field: with the lock on, width = round(height ÷
                    // physRatio). Example: ratio 0.75 and height 810 give 1080.
                    CompactNumberField(
                        stringResource(R.string.resize_height), r.height, 1..10000, Modifier.weight(1f),
                    ) { v ->
                        vm.updateResize {
                            it.copy(
                                width = if (it.lockPixel)
                                    (v / physRatio).roundToInt().coerceIn(1, 10000) else it.width,
                                height = v,
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.resize_presets),
                    Modifier.padding(start = 20.dp, top = 16.dp),
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                LazyRow(
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A preset is highlighted only when both stored dimensions equal it exactly.
                    // Tapping a preset sets both sizes directly, ignoring lockPixel and physRatio.
                    items(getPresets()) { preset ->
                        val selected = r.width == preset.second.first && r.height == preset.second.second
                        PresetCard(
                            label = stringResource(preset.first),
                            size = "${preset.second.first}×${preset.second.second}",
                            selected = selected,
                            onClick = {
                                vm.updateResize { it.copy(width = preset.second.first, height = preset.second.second) }
                            },
                        )
                    }
                }
            }
            // The six modes are chunked into pairs, giving three rows of two cards. weight(1f)
            // splits each row evenly.
            SectionTitle(stringResource(R.string.resize_mode))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (rowModes in ResizeMode.entries.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (mode in rowModes) {
                            ChoiceCard(
                                resizeModeLabel(mode),
                                resizeModeDesc(mode),
                                r.mode == mode,
                                Modifier.weight(1f),
                            ) { vm.updateResize { it.copy(mode = mode) } }
                        }
                    }
                }
            }
            // The pad color picker appears only for the two padding modes, PAD and BOX_PAD.
            if (r.mode == ResizeMode.PAD || r.mode == ResizeMode.BOX_PAD) {
                SectionTitle(stringResource(R.string.resize_pad_color))
                CardGroup {
                    SwatchRow(
                        r.padColor, true,
                        { c -> vm.updateResize { it.copy(padColor = c) } },
                        Modifier.padding(vertical = 12.dp),
                    )
                }
            }
        } else {
            // Percentage
            SectionTitle(stringResource(R.string.resize_target))
            CardGroup {
                // listOfNotNull drops the height slider while lockPercent is on, leaving one
                // slider. In that state a width change also writes the same rounded percent into
                // percentHeight.
                ParamStrip(
                    listOfNotNull(
                        ParamSpec("pw", stringResource(R.string.resize_width), r.percentWidth.toFloat(), 1f..100f, "${r.percentWidth}%") { v ->
                            vm.updateResize {
                                it.copy(
                                    percentWidth = v.roundToInt(),
                                    percentHeight = if (it.lockPercent) v.roundToInt() else it.percentHeight,
                                )
                            }
                        },
                        if (!r.lockPercent) {
                            // Unlocked, the height slider changes only percentHeight, so the two
                            // percentages can differ.
                            ParamSpec("ph", stringResource(R.string.resize_height), r.percentHeight.toFloat(), 1f..100f, "${r.percentHeight}%") { v -> vm.updateResize { it.copy(percentHeight = v.roundToInt()) } }
                        } else null,
                    ),
                    Modifier.padding(top = 12.dp),
                )
                // Turning the lock on does not copy percentWidth into percentHeight straight away.
                // The result line below still uses percentWidth for both sides while locked, and
                // the next width change syncs the stored height.
                CompactSwitch(
                    stringResource(R.string.lock_ratio), r.lockPercent,
                    { v -> vm.updateResize { it.copy(lockPercent = v) } },
                    modifier = Modifier.padding(horizontal = 6.dp),
                )
                // The result uses integer division, so it truncates. Examples: 4000×3000 at 50%
                // gives 2000×1500, and a 333-pixel side at 50% gives 166. It uses meta, not
                // source, so a zero-width meta shows a zero width.
                meta?.let {
                    val w = it.width * r.percentWidth / 100
                    val h = it.height * (if (r.lockPercent) r.percentWidth else r.percentHeight) / 100
                    Text(
                        stringResource(R.string.resize_result, w, h),
                        Modifier.padding(start = 16.dp, bottom = 14.dp),
                        color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Bottom spacing so the last card is not flush with the page end.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Compact label-and-size chip for a preset. It always has a 2dp border, which is transparent
 * unless the chip is selected.
 */
@Composable
internal fun PresetCard(
    label: String,
    size: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .clip(shape)
            .background(if (selected) cs.primaryContainer else cs.surfaceContainerHighest)
            .border(2.dp, if (selected) cs.primary else Color.Transparent, shape)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (selected) cs.onPrimaryContainer else cs.onSurface,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
        Text(
            size,
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/** Compact numeric entry: tiny caption above a tonal box. */
@Composable
private fun CompactNumberField(
    label: String,
    value: Int,
    range: IntRange,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onValue: (Int) -> Unit,
) {
    // Re-key on the incoming value so an upstream ratio-lock change repaints the box
    var text by remember(value) { mutableStateOf(value.toString()) }
    // The alpha dims the whole field when disabled, and the same flag is passed to BasicTextField
    // so it also stops accepting input.
    val cs = MaterialTheme.colorScheme
    Column(modifier.alpha(if (enabled) 1f else 0.45f)) {
        Text(
            label,
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        )
        val style = MaterialTheme.typography.titleMedium.copy(color = cs.onSurface, textAlign = TextAlign.Center)
        val fieldModifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(cs.surfaceContainerHighest)
        BasicTextField(
            text, {
                // Non-digits are stripped and the text is cut to five characters, so nothing above
                // 99999 can be typed. The typed text is always shown, but onValue fires only for
                // values inside range. An empty or out-of-range entry, such as 12 in 1..10, stays
                // visible without being saved until the incoming value changes.
                val t = it.filter(Char::isDigit).take(5)
                text = t
                t.toIntOrNull()?.let { v -> if (v in range) onValue(v) }
            },
            fieldModifier,
            enabled,
            textStyle = style,
            singleLine = true,
            cursorBrush = SolidColor(cs.primary),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            decorationBox = { inner ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { inner() }
            },
        )
    }
}

/** Puts [v] into the rule field and saves its text as the rename rule. */
internal fun setRenameRule(vm: AppViewModel, field: MutableState<TextFieldValue>, v: TextFieldValue) {
    // Sets the editor state and the stored rule together, so the displayed text, with its
    // selection, and the saved rule stay identical.
    field.value = v
    vm.updateRename { it.copy(rule = v.text) }
}

@Composable
fun RenameScreen(vm: AppViewModel) {
    // Read-only snapshot of the rename settings; writes go through vm.updateRename.
    val r = vm.settings.rename
    SubScreen(stringResource(R.string.rename_title), onBack = { vm.back() }) {
        Spacer(Modifier.height(8.dp))
        CardGroup {
            SwitchRow(stringResource(R.string.rename_enable), r.enabled, { v ->
                vm.updateRename { it.copy(enabled = v) }
            })
        }
        // Ends the page after the switch while renaming is off; the rule editor state below is
        // only created once it is on.
        if (!r.enabled) return@SubScreen

        // text-field selection drives where tapped tags insert
        var tf by remember { mutableStateOf(TextFieldValue(r.rule, TextRange(r.rule.length))) }
        // Only the first serial token counts. Its digit count is the match length minus the two
        // brackets, so "[####]" gives 4. With no token the chip uses 5 digits and the digits field
        // is disabled.
        val serialMatch = SERIAL.find(r.rule)
        val hasSerial = serialMatch != null
        val digits = serialMatch?.value?.length?.minus(2) ?: 5

        // Every edit on this screen goes through here, so the editor state tf and the stored rule
        // always receive the same text.
        fun setRule(v: TextFieldValue) {
            tf = v
            vm.updateRename { it.copy(rule = v.text) }
        }

        // The current selection is replaced by s, using min and max so a backwards selection works
        // too, and the cursor lands just after the inserted text. Example: "a_b" with the cursor
        // at 2 and s = "[name]" gives "a_[name]b" with the cursor at 8.
        fun insert(s: String) {
            val cur = tf
            val a = cur.selection.min
            val b = cur.selection.max
            val nt = cur.text.substring(0, a) + s + cur.text.substring(b)
            setRule(TextFieldValue(nt, TextRange(a + s.length)))
        }

        SectionTitle(stringResource(R.string.rename_rule))
        CardGroup {
            // Typing goes through setRule as well, so each keystroke is saved to the settings, not
            // only chip inserts.
            TokenTextField(
                tf, ::setRule, rememberTokenLabels(),
                Modifier.fillMaxWidth().padding(16.dp),
                singleLine = true,
            )
            // Tag chips; the serial chip inserts a run of # matching the current digit count
            FlowRow(
                Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Label resource paired with the literal token each chip inserts. The serial token
                // is rebuilt from digits on each composition.
                for ((label, tag) in listOf(
                    R.string.rename_serial to "[" + "#".repeat(digits) + "]",
                    R.string.token_name to "[name]",
                    R.string.token_ext to "[ext]",
                    R.string.token_mdt to "[mdt]",
                    R.string.token_odt to "[odt]",
                    R.string.token_date to "[date]",
                )) {
                    // Chips are never drawn as selected. A tap inserts the tag at the cursor or
                    // over the current selection.
                    PillChip(stringResource(label), false, { insert(tag) }, icon = R.drawable.ic_plus)
                }
            }
            Text(
                stringResource(R.string.rename_serial_hint),
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        SectionTitle(stringResource(R.string.rename_numbers))
        CardGroup {
            // Start, step and digit-count fields side by side
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Start and step are saved on each keystroke that forms an in-range value: start
                // 0..99999, step 1..9999.
                CompactNumberField(stringResource(R.string.rename_begin), r.begin, 0..99999, Modifier.weight(1f)) { v ->
                    vm.updateRename { it.copy(begin = v) }
                }
                CompactNumberField(stringResource(R.string.rename_step), r.step, 1..9999, Modifier.weight(1f)) { v ->
                    vm.updateRename { it.copy(step = v) }
                }
                // The digit count has no stored setting of its own; it is read from the rule. A
                // new count rewrites every serial token, not just the first, and moves the cursor
                // to the end. Example: "A[##]_[###]" with 4 becomes "A[####]_[####]".
                CompactNumberField(stringResource(R.string.rename_digits), digits, 1..10, Modifier.weight(1f), enabled = hasSerial) { d ->
                    val nt = tf.text.replace(SERIAL, "[" + "#".repeat(d) + "]")
                    setRule(TextFieldValue(nt, TextRange(nt.length)))
                }
            }
        }

        SectionTitle(stringResource(R.string.rename_preview))
        CardGroup {
            // The preview shows at most the first three photos. When none are loaded, one built-in
            // PhotoItem is shown so the section always has a row.
            val items = vm.photos.take(3).ifEmpty {
                listOf(PhotoItem(0, Uri.EMPTY, "IMG_20260923_101500.jpg"))
            }
            items.forEachIndexed { i, p ->
                if (i > 0) RowDivider()
                // Photos without stored metadata get a default PhotoMeta. Each name is produced by
                // Processor.outputName with the row's position i and the live settings, while the
                // subtitle shows the original file name.
                val meta = vm.metas[p.id] ?: PhotoMeta()
                SettingRow(Processor.outputName(p, meta, vm.settings, i), subtitle = p.name)
            }
        }
        // Bottom spacing after the preview card.
        Spacer(Modifier.height(24.dp))
    }
}
