package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dranotix.watermarkandroid.R
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.ImageLayer
import com.dranotix.watermarkandroid.model.LayerEffects
import com.dranotix.watermarkandroid.model.LayerLayout
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.model.WatermarkLayer
import com.dranotix.watermarkandroid.ui.AppViewModel
import com.dranotix.watermarkandroid.ui.components.ColorRow
import com.dranotix.watermarkandroid.ui.components.CompactSwitch
import com.dranotix.watermarkandroid.ui.components.DockTool
import com.dranotix.watermarkandroid.ui.components.LIcon
import com.dranotix.watermarkandroid.ui.components.ParamSpec
import com.dranotix.watermarkandroid.ui.components.ParamStrip
import com.dranotix.watermarkandroid.ui.components.PillChip
import com.dranotix.watermarkandroid.ui.components.SettingRow
import com.dranotix.watermarkandroid.ui.components.TokenGroups
import com.dranotix.watermarkandroid.ui.components.TokenTextField
import com.dranotix.watermarkandroid.ui.components.TonalAction
import com.dranotix.watermarkandroid.ui.components.ToolDock
import com.dranotix.watermarkandroid.ui.components.ToolTile
import com.dranotix.watermarkandroid.ui.components.rememberTokenLabels
import kotlin.math.roundToInt

/** The font cards of the Font tool: name resource and the Android family it stands for. */
private val FontChoices = listOf(
    R.string.font_default to "sans-serif",
    R.string.font_serif to "serif",
    R.string.font_mono to "monospace",
    R.string.font_cursive to "cursive",
    R.string.font_casual to "casual",
    R.string.font_condensed to "sans-serif-condensed",
    R.string.font_light to "sans-serif-light",
    R.string.font_medium to "sans-serif-medium",
)

/** The four text slots of a frame layer, in the order their chips are shown. */
private val FrameTargets: List<FrameTarget> = listOf(
    FrameTarget(R.string.frame_left_title, { it.leftTitle }, { f, s -> f.copy(leftTitle = s) }),
    FrameTarget(R.string.frame_left_subtitle, { it.leftSubtitle }, { f, s -> f.copy(leftSubtitle = s) }),
    FrameTarget(R.string.frame_right_title, { it.rightTitle }, { f, s -> f.copy(rightTitle = s) }),
    FrameTarget(R.string.frame_right_subtitle, { it.rightSubtitle }, { f, s -> f.copy(rightSubtitle = s) }),
)

/** Icons of the 3×3 anchor grid, row by row: anchor 0 is top-left, 4 the centre, 8 bottom-right. */
private val AnchorIcons = listOf(
    R.drawable.ic_arrow_up_left, R.drawable.ic_arrow_up, R.drawable.ic_arrow_up_right,
    R.drawable.ic_arrow_left, R.drawable.ic_circle_dot, R.drawable.ic_arrow_right,
    R.drawable.ic_arrow_down_left, R.drawable.ic_arrow_down, R.drawable.ic_arrow_down_right,
)

/** The dock tools that apply to [layer], in dock order. */
internal fun toolsFor(layer: WatermarkLayer): List<Tool> = when (layer) {
    is TextLayer -> listOf(Tool.Content, Tool.Font, Tool.Colour, Tool.Layout, Tool.Adjust, Tool.Effects)
    // A picture has no text, font or colour; its size sits in the Picture tool.
    is ImageLayer -> listOf(Tool.Picture, Tool.Layout, Tool.Effects)
    // A frame bar is laid out below the photo and drawn without effects.
    is FrameLayer -> listOf(Tool.Content, Tool.Font, Tool.Colour, Tool.Adjust)
}

/** The effects that apply to [layer]: outline and hollow are drawn on glyphs, so only text has them. */
internal fun effectsFor(layer: WatermarkLayer): List<Fx> =
    if (layer is TextLayer) Fx.entries else listOf(Fx.Shadow, Fx.Glow, Fx.Scatter)

/**
 * The layer editor: a top bar (close, undo/redo, delete, save), the live preview on the demo
 * picture, the panel of the selected tool and the tool dock. Every change goes through
 * [AppViewModel.updateDraft], so it is previewed at once and can be undone.
 */
@Composable
fun EditorScreen(vm: AppViewModel, actions: EditorActions) {
    // Leaving the editor clears the draft before the screen animates out; nothing is shown then.
    val draft = vm.draft ?: return
    val tools = toolsFor(draft)
    var chosen by rememberSaveable { mutableStateOf(tools.first()) }
    // A long-press can switch to a layer of another type; its first tool stands in when the chosen
    // one doesn't apply to it.
    val tool = if (chosen in tools) chosen else tools.first()
    var askDelete by remember { mutableStateOf(false) }
    val cs = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxSize()
            .background(cs.background)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        EditorTopBar(vm, draft) { askDelete = true }
        // The preview and the tool panel share the height 3:2 whatever the tool, so the preview
        // stays put while tools are switched; a long panel scrolls.
        EditorStage(vm, draft, Modifier.weight(3f).fillMaxWidth())
        Column(
            Modifier
                .weight(2f)
                .fillMaxWidth()
                .background(cs.surface)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
        ) {
            ToolPanel(vm, actions, draft, tool)
        }
        ToolDock(
            tools.map { DockTool(it.icon, stringResource(it.label)) },
            tools.indexOf(tool),
            { chosen = tools[it] },
        )
    }
    if (vm.confirmDiscard) {
        // Dismissing the dialog keeps editing, like its cancel button.
        ConfirmDialog(
            stringResource(R.string.discard_title),
            stringResource(R.string.discard_message),
            stringResource(R.string.action_discard),
            onConfirm = vm::discardDraft,
            onDismiss = { vm.confirmDiscard = false },
        )
    }
    if (askDelete) {
        ConfirmDialog(
            stringResource(R.string.layer_delete_title),
            stringResource(R.string.layer_delete_message),
            stringResource(R.string.action_delete),
            onConfirm = { askDelete = false; vm.deleteDraft() },
            onDismiss = { askDelete = false },
        )
    }
}

/** Close, the layer kind, undo/redo, delete (for a layer already in the stack) and save. */
@Composable
private fun EditorTopBar(vm: AppViewModel, draft: WatermarkLayer, onDelete: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = vm::requestCloseEditor) {
            LIcon(R.drawable.ic_x, stringResource(R.string.cd_close))
        }
        val title = when (draft) {
            is TextLayer -> R.string.editor_text
            is ImageLayer -> R.string.editor_image
            is FrameLayer -> R.string.editor_frame
        }
        Text(stringResource(title), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, maxLines = 1)
        IconButton(onClick = vm::undo, enabled = vm.canUndo) {
            LIcon(R.drawable.ic_undo_2, stringResource(R.string.cd_undo))
        }
        IconButton(onClick = vm::redo, enabled = vm.canRedo) {
            LIcon(R.drawable.ic_redo_2, stringResource(R.string.cd_redo))
        }
        // A new layer isn't in the stack yet: closing it is all the deleting it needs.
        if (vm.editIndex in vm.layers.indices) {
            IconButton(onClick = onDelete) {
                LIcon(R.drawable.ic_trash, stringResource(R.string.action_delete))
            }
        }
        Button(onClick = vm::saveDraft, Modifier.padding(horizontal = 8.dp)) {
            Text(stringResource(R.string.action_save))
        }
    }
}

/**
 * The live preview: dragging moves the draft, a long-press on another layer edits that one; the
 * gesture hint shows until the first drag.
 */
@Composable
private fun EditorStage(vm: AppViewModel, draft: WatermarkLayer, modifier: Modifier) {
    val hint = remember { mutableStateOf(true) }
    // Read through the view model so each drag step builds on the previous step's draft and the
    // newest render, even before the screen has recomposed.
    val latestDraft = remember { derivedStateOf { vm.draft ?: draft } }
    val latestResult = remember { derivedStateOf { vm.preview } }
    val slop = LocalViewConfiguration.current.touchSlop
    PhotoStage(vm.preview, modifier) { geo ->
        val latestGeo = rememberUpdatedState(geo)
        // The handlers are remembered: a new instance would restart the gesture detection on every
        // recomposition, cutting a drag short after its first step.
        val drag = remember {
            EditorPreviewDragHandler({ f -> vm.draft?.let { vm.updateDraft(f(it)) } }, hint, latestDraft, latestResult, latestGeo)
        }
        val press = remember { EditorPreviewTapHandler(vm, latestGeo, latestResult, latestDraft, slop) }
        Box(
            Modifier
                .matchParentSize()
                .pointerInput(Unit, drag)
                .pointerInput(Unit, press),
        )
        // A frame layer can't be dragged, so the hint is left out for it.
        if (hint.value && layoutOrNull(draft) != null) {
            Text(
                stringResource(R.string.editor_gesture_hint),
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** The controls of [tool] for [draft]. */
@Composable
private fun ToolPanel(vm: AppViewModel, actions: EditorActions, draft: WatermarkLayer, tool: Tool) {
    val apply: (WatermarkLayer) -> Unit = vm::updateDraft
    when (tool) {
        Tool.Content -> when (draft) {
            is TextLayer -> {
                Caption(stringResource(R.string.text_content))
                TokenEditor(draft.text) { apply(draft.copy(text = it)) }
            }
            is FrameLayer -> FrameContentTool(draft, apply)
            is ImageLayer -> Unit
        }
        Tool.Picture -> if (draft is ImageLayer) PictureTool(draft, apply, actions.pickOverlay)
        Tool.Font -> {
            // The imported family goes to the draft of the moment the file arrives.
            FontTool(fontOf(draft), { apply(withFont(draft, it)) }) {
                actions.pickFont { family -> vm.draft?.let { vm.updateDraft(withFont(it, family)) } }
            }
            if (draft is TextLayer) DecorationRow(draft, apply)
        }
        Tool.Colour -> ColourTool(draft, apply)
        Tool.Layout -> layoutOrNull(draft)?.let { LayoutTool(it) { lo -> apply(withLayout(draft, lo)) } }
        Tool.Adjust -> when (draft) {
            is TextLayer -> TextAdjustTool(draft, apply)
            is FrameLayer -> FrameAdjustTool(draft, apply)
            is ImageLayer -> Unit
        }
        Tool.Effects -> effectsOrNull(draft)?.let { fx ->
            EffectsTool(effectsFor(draft), fx) { apply(withEffects(draft, it)) }
        }
    }
}

/** Small grey caption over a group of controls. */
@Composable
private fun Caption(text: String) = Text(
    text,
    Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.labelLarge,
)

/** Small grey help text under a group of controls. */
@Composable
private fun Hint(text: String) = Text(
    text,
    Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
)

/** A token text field over [text] and the chips, group by group, that insert placeholders at its cursor. */
@Composable
private fun TokenEditor(text: String, onText: (String) -> Unit) {
    var field by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    // Undo, redo or another frame slot change the text from outside; the cursor then goes to its end.
    val value = if (field.text == text) field else TextFieldValue(text, TextRange(text.length))
    fun set(v: TextFieldValue) {
        field = v
        onText(v.text)
    }
    // Replaces the selection with the token and puts the cursor right after it.
    fun insert(token: String) {
        val a = value.selection.min
        val b = value.selection.max
        set(TextFieldValue(value.text.substring(0, a) + token + value.text.substring(b), TextRange(a + token.length)))
    }
    TokenTextField(
        value, ::set, rememberTokenLabels(),
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        minLines = 2,
        placeholder = stringResource(R.string.text_content_hint),
    )
    Spacer(Modifier.height(14.dp))
    Caption(stringResource(R.string.insert_info))
    var group by remember { mutableIntStateOf(0) }
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(TokenGroups.size) { i ->
            PillChip(stringResource(TokenGroups[i].first), i == group, { group = i })
        }
    }
    Spacer(Modifier.height(8.dp))
    val tokens = TokenGroups[group].second
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip is keyed by its (label, token) pair, unique within a group.
        items(tokens.size, TokenChipKey({ it!! }, tokens), TokenChipContentType(NoTokenChipContentType, tokens)) {
            TokenChipItemContent(it, tokens, ::insert)
        }
    }
    Hint(stringResource(R.string.insert_info_desc))
}

/** The four texts of a frame layer: a chip per slot, then the selected slot's text. */
@Composable
private fun FrameContentTool(layer: FrameLayer, apply: (WatermarkLayer) -> Unit) {
    val target = remember { mutableIntStateOf(0) }
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(FrameTargets.size, FrameContentItemKey({ _, t -> t.first }, FrameTargets), FrameContentNoKey(FrameTargets)) {
            FrameContentToolItemContent(it, FrameTargets, target)
        }
    }
    Spacer(Modifier.height(12.dp))
    val (_, get, set) = FrameTargets[target.intValue]
    TokenEditor(get(layer)) { apply(set(layer, it)) }
}

/** The picture of an image layer, the button that changes it, and its size. */
@Composable
private fun PictureTool(layer: ImageLayer, apply: (WatermarkLayer) -> Unit, pickOverlay: () -> Unit) {
    SettingRow(
        stringResource(R.string.image_file),
        iconRes = R.drawable.ic_file_image,
        // The picture is stored under a generated file name, so the layer's name (the picked
        // file's) tells it apart better.
        subtitle = if (layer.path == null) stringResource(R.string.image_missing) else layer.name,
    )
    TonalAction(
        R.drawable.ic_upload, stringResource(R.string.image_change), pickOverlay,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    )
    Hint(stringResource(R.string.image_png_hint))
    Spacer(Modifier.height(8.dp))
    Caption(stringResource(R.string.image_size))
    // With the ratio locked, one side drives the other through the current proportions.
    val ratio = layer.height.toFloat() / layer.width
    ParamStrip(
        listOf(
            ParamSpec("w", stringResource(R.string.image_width), layer.width.toFloat(), 4f..1000f, "${layer.width}") {
                val w = it.roundToInt()
                apply(layer.copy(width = w, height = if (layer.lockRatio) (w * ratio).roundToInt().coerceIn(4, 1000) else layer.height))
            },
            ParamSpec("h", stringResource(R.string.image_height), layer.height.toFloat(), 4f..1000f, "${layer.height}") {
                val h = it.roundToInt()
                apply(layer.copy(height = h, width = if (layer.lockRatio) (h / ratio).roundToInt().coerceIn(4, 1000) else layer.width))
            },
        ),
        stateKey = layer.id,
    )
    CompactSwitch(
        stringResource(R.string.lock_ratio), layer.lockRatio, { apply(layer.copy(lockRatio = it)) },
        Modifier.padding(horizontal = 10.dp),
    )
}

/** The family of a layer that has a font; frames and texts do, pictures don't. */
private fun fontOf(layer: WatermarkLayer): String = when (layer) {
    is TextLayer -> layer.fontFamily
    is FrameLayer -> layer.fontFamily
    is ImageLayer -> ""
}

/** [layer] drawn in [family]; a picture comes back unchanged. */
private fun withFont(layer: WatermarkLayer, family: String): WatermarkLayer = when (layer) {
    is TextLayer -> layer.copy(fontFamily = family)
    is FrameLayer -> layer.copy(fontFamily = family)
    is ImageLayer -> layer
}

/** The font cards, an imported font's card while it is in use, and the card that imports one. */
@Composable
private fun FontTool(family: String, onChange: (String) -> Unit, onImport: () -> Unit) {
    val fonts = if (family.startsWith("file:")) FontChoices + (R.string.font_custom to family) else FontChoices
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(fonts.size, FontToolItemKey({ it.second }, fonts), FontToolItemContentType(FontToolNoKey, fonts)) {
            FontToolItemContent(fonts, family, onChange)(this, it)
        }
        item {
            FontCard(stringResource(R.string.font_import), false, onImport) {
                LIcon(R.drawable.ic_upload, size = 26.dp)
            }
        }
    }
}

/** One font choice: its sample glyphs over its name, outlined in primary when selected. */
@Composable
fun FontCard(name: String, selected: Boolean, onClick: () -> Unit, sample: @Composable () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .width(88.dp)
            .height(84.dp)
            .clip(shape)
            .background(if (selected) cs.primaryContainer else cs.surfaceContainerHighest)
            .border(2.dp, if (selected) cs.primary else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        sample()
        Spacer(Modifier.height(4.dp))
        Text(
            name,
            color = if (selected) cs.onPrimaryContainer else cs.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}

/** Bold, italic and underline toggles, then the alignment of the lines. */
@Composable
private fun DecorationRow(layer: TextLayer, apply: (WatermarkLayer) -> Unit) {
    Spacer(Modifier.height(14.dp))
    Caption(stringResource(R.string.style_decoration))
    // Six toggles need about 344 dp, so on a narrow screen the row scrolls sideways.
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        IconToggle(R.drawable.ic_bold, layer.bold) { apply(layer.copy(bold = !layer.bold)) }
        IconToggle(R.drawable.ic_italic, layer.italic) { apply(layer.copy(italic = !layer.italic)) }
        IconToggle(R.drawable.ic_underline, layer.underline) { apply(layer.copy(underline = !layer.underline)) }
        Spacer(Modifier.width(8.dp))
        // align 0, 1 and 2 are left, centre and right, in that order.
        listOf(R.drawable.ic_align_left, R.drawable.ic_align_center, R.drawable.ic_align_right).forEachIndexed { i, icon ->
            IconToggle(icon, layer.align == i) { apply(layer.copy(align = i)) }
        }
    }
}

/** A 44 dp icon square, filled in primary container while [on]. */
@Composable
private fun IconToggle(icon: Int, on: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (on) cs.primaryContainer else cs.surfaceContainerHighest)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        LIcon(icon, tint = if (on) cs.onPrimaryContainer else cs.onSurfaceVariant, size = 20.dp)
    }
}

/** The colours of a text layer (text, plate, accent bar) or of a frame (bar, titles, subtitles). */
@Composable
private fun ColourTool(layer: WatermarkLayer, apply: (WatermarkLayer) -> Unit) {
    when (layer) {
        is TextLayer -> {
            ColorRow(stringResource(R.string.color_target_text), layer.color, { apply(layer.copy(color = it)) })
            // The plate and bar colours are offered only while Adjust has them switched on.
            if (layer.background) {
                ColorRow(stringResource(R.string.style_background), layer.backgroundColor, { apply(layer.copy(backgroundColor = it)) })
            }
            if (layer.accentBar) {
                ColorRow(stringResource(R.string.style_accent), layer.accentColor, { apply(layer.copy(accentColor = it)) })
            }
        }
        is FrameLayer -> {
            ColorRow(stringResource(R.string.frame_bg), layer.backgroundColor, { apply(layer.copy(backgroundColor = it)) })
            ColorRow(stringResource(R.string.frame_text_color), layer.textColor, { apply(layer.copy(textColor = it)) })
            ColorRow(stringResource(R.string.frame_secondary_color), layer.secondaryColor, { apply(layer.copy(secondaryColor = it)) })
        }
        is ImageLayer -> Unit
    }
}

/** Single, tiled or random placement; the anchor grid, margin, spacing, rotation and opacity. */
@Composable
private fun LayoutTool(lo: LayerLayout, set: (LayerLayout) -> Unit) {
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ToolTile(
            R.drawable.ic_crosshair, stringResource(R.string.layout_single),
            { set(lo.copy(tile = false, random = false)) }, Modifier.weight(1f), active = !lo.tile && !lo.random,
        )
        ToolTile(
            R.drawable.ic_square_dashed, stringResource(R.string.layout_tile),
            { set(lo.copy(tile = true)) }, Modifier.weight(1f), active = lo.tile,
        )
        // A custom position overrides the random spot, so it is dropped.
        ToolTile(
            R.drawable.ic_shuffle, stringResource(R.string.layout_random),
            { set(lo.copy(tile = false, random = true, customX = null, customY = null)) },
            Modifier.weight(1f), active = !lo.tile && lo.random,
        )
    }
    Spacer(Modifier.height(12.dp))
    when {
        lo.tile -> {
            Hint(stringResource(R.string.layout_tile_hint))
            CompactSwitch(
                stringResource(R.string.layout_lattice), lo.lattice, { set(lo.copy(lattice = it)) },
                Modifier.padding(horizontal = 10.dp),
            )
        }
        lo.random -> Hint(stringResource(R.string.layout_random_desc))
        else -> {
            Caption(stringResource(R.string.layout_position))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (row in 0 until 3) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (col in 0 until 3) {
                                val anchor = row * 3 + col
                                // Picking an anchor drops a dragged position, which would override it.
                                IconToggle(AnchorIcons[anchor], lo.customX == null && lo.anchor == anchor) {
                                    set(lo.copy(anchor = anchor, customX = null, customY = null))
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    LIcon(R.drawable.ic_move, tint = MaterialTheme.colorScheme.onSurfaceVariant, size = 18.dp)
                    Text(
                        stringResource(if (lo.customX != null) R.string.layout_custom_hint else R.string.layout_gesture_hint),
                        Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    ParamStrip(
        listOfNotNull(
            // Tiles repeat over the whole photo, so they have a spacing instead of a margin.
            if (lo.tile) {
                ParamSpec("spacing", stringResource(R.string.layout_spacing), lo.tileSpacing.toFloat(), 0f..400f, "${lo.tileSpacing}") {
                    set(lo.copy(tileSpacing = it.roundToInt()))
                }
            } else {
                ParamSpec("margin", stringResource(R.string.layout_margin), lo.margin.toFloat(), 0f..300f, "${lo.margin}") {
                    set(lo.copy(margin = it.roundToInt()))
                }
            },
            ParamSpec("rotation", stringResource(R.string.layout_rotation), lo.rotation.toFloat(), -180f..180f, "${lo.rotation}°") {
                set(lo.copy(rotation = it.roundToInt()))
            },
            // The renderer never goes below 1 %, so a layer can't vanish by its opacity.
            ParamSpec("opacity", stringResource(R.string.layout_opacity), lo.opacity.toFloat(), 1f..100f, "${lo.opacity}%") {
                set(lo.copy(opacity = it.roundToInt()))
            },
        ),
    )
    CompactSwitch(
        stringResource(R.string.layout_auto_resize), lo.autoResize, { set(lo.copy(autoResize = it)) },
        Modifier.padding(horizontal = 10.dp),
    )
    Hint(stringResource(R.string.layout_auto_resize_desc))
}

/** Size, line spacing, first-line size and plate radius, then the plate and accent bar switches. */
@Composable
private fun TextAdjustTool(layer: TextLayer, apply: (WatermarkLayer) -> Unit) {
    ParamStrip(
        listOfNotNull(
            ParamSpec("size", stringResource(R.string.style_size), layer.fontSize, 8f..300f, "${layer.fontSize.roundToInt()}") {
                apply(layer.copy(fontSize = it.roundToInt().toFloat()))
            },
            // Multipliers are kept to hundredths and tenths so the shown value is the stored one.
            ParamSpec("line", stringResource(R.string.style_line_spacing), layer.lineSpacing, 0.8f..3f, "%.2f×".format(layer.lineSpacing), 0.05f) {
                apply(layer.copy(lineSpacing = (it * 100).roundToInt() / 100f))
            },
            ParamSpec("headline", stringResource(R.string.style_headline), layer.firstLineScale, 0.5f..4f, "%.1f×".format(layer.firstLineScale), 0.1f) {
                apply(layer.copy(firstLineScale = (it * 10).roundToInt() / 10f))
            },
            if (layer.background) {
                ParamSpec("radius", stringResource(R.string.style_radius), layer.backgroundRadius.toFloat(), 0f..80f, "${layer.backgroundRadius}") {
                    apply(layer.copy(backgroundRadius = it.roundToInt()))
                }
            } else {
                null
            },
        ),
    )
    Spacer(Modifier.height(8.dp))
    CompactSwitch(
        stringResource(R.string.style_background), layer.background, { apply(layer.copy(background = it)) },
        Modifier.padding(horizontal = 10.dp),
    )
    CompactSwitch(
        stringResource(R.string.style_accent), layer.accentBar, { apply(layer.copy(accentBar = it)) },
        Modifier.padding(horizontal = 10.dp),
    )
}

/** The bar height of a frame and its divider between the left and right texts. */
@Composable
private fun FrameAdjustTool(layer: FrameLayer, apply: (WatermarkLayer) -> Unit) {
    // The renderer keeps the bar between 3 % and 40 % of the photo's shorter side.
    ParamStrip(
        listOf(
            ParamSpec("height", stringResource(R.string.frame_height), layer.heightPercent.toFloat(), 3f..40f, "${layer.heightPercent}%") {
                apply(layer.copy(heightPercent = it.roundToInt()))
            },
        ),
    )
    CompactSwitch(
        stringResource(R.string.frame_divider), layer.divider, { apply(layer.copy(divider = it)) },
        Modifier.padding(horizontal = 10.dp),
    )
}

/** The effects of a positioned layer; frames have none. */
private fun effectsOrNull(layer: WatermarkLayer): LayerEffects? = when (layer) {
    is TextLayer -> layer.effects
    is ImageLayer -> layer.effects
    is FrameLayer -> null
}

/** [layer] with [effects]; a frame comes back unchanged. */
private fun withEffects(layer: WatermarkLayer, effects: LayerEffects): WatermarkLayer = when (layer) {
    is TextLayer -> layer.copy(effects = effects)
    is ImageLayer -> layer.copy(effects = effects)
    is FrameLayer -> layer
}

/** Whether [fx] is switched on in these effects. */
private fun LayerEffects.isOn(fx: Fx): Boolean = when (fx) {
    Fx.Shadow -> shadow
    Fx.Glow -> glow
    Fx.Stroke -> stroke
    Fx.Hollow -> hollow
    Fx.Scatter -> scatter
}

/** These effects with [fx] switched to [on]. */
private fun LayerEffects.with(fx: Fx, on: Boolean): LayerEffects = when (fx) {
    Fx.Shadow -> copy(shadow = on)
    Fx.Glow -> copy(glow = on)
    Fx.Stroke -> copy(stroke = on)
    Fx.Hollow -> copy(hollow = on)
    Fx.Scatter -> copy(scatter = on)
}

/** Icon, tile label, title and description of each effect. */
private fun fxTexts(fx: Fx): List<Int> = when (fx) {
    Fx.Shadow -> listOf(R.drawable.ic_droplet, R.string.fx_shadow_short, R.string.fx_shadow, R.string.fx_shadow_desc)
    Fx.Glow -> listOf(R.drawable.ic_sun, R.string.fx_glow_short, R.string.fx_glow, R.string.fx_glow_desc)
    Fx.Stroke -> listOf(R.drawable.ic_pen_tool, R.string.fx_stroke, R.string.fx_stroke, R.string.fx_stroke_desc)
    Fx.Hollow -> listOf(R.drawable.ic_type_outline, R.string.fx_hollow_short, R.string.fx_hollow, R.string.fx_hollow_desc)
    Fx.Scatter -> listOf(R.drawable.ic_spray_can, R.string.fx_scatter, R.string.fx_scatter, R.string.fx_scatter_desc)
}

/**
 * A tile per effect (filled while on); the selected effect's switch, then its values and colour
 * while it is on.
 */
@Composable
private fun EffectsTool(list: List<Fx>, fx: LayerEffects, set: (LayerEffects) -> Unit) {
    var chosen by remember { mutableStateOf(list.first()) }
    val cur = if (chosen in list) chosen else list.first()
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        list.forEach { f ->
            val (icon, short) = fxTexts(f)
            ToolTile(icon, stringResource(short), { chosen = f }, Modifier.weight(1f), active = fx.isOn(f), selected = f == cur)
        }
    }
    Spacer(Modifier.height(8.dp))
    val (_, _, title, desc) = fxTexts(cur)
    CompactSwitch(stringResource(title), fx.isOn(cur), { set(fx.with(cur, it)) }, Modifier.padding(horizontal = 10.dp))
    Hint(stringResource(desc))
    if (!fx.isOn(cur)) return
    val opacity = stringResource(R.string.fx_opacity)
    val params = when (cur) {
        Fx.Shadow -> listOf(
            ParamSpec("direction", stringResource(R.string.fx_direction), fx.shadowDirection.toFloat(), 0f..359f, "${fx.shadowDirection}°") {
                set(fx.copy(shadowDirection = it.roundToInt()))
            },
            ParamSpec("depth", stringResource(R.string.fx_depth), fx.shadowDepth.toFloat(), 0f..40f, "${fx.shadowDepth}") {
                set(fx.copy(shadowDepth = it.roundToInt()))
            },
            ParamSpec("blur", stringResource(R.string.fx_blur), fx.shadowBlur.toFloat(), 0f..40f, "${fx.shadowBlur}") {
                set(fx.copy(shadowBlur = it.roundToInt()))
            },
            // Opacities are stored as 0..1 and shown and stepped as whole percents.
            ParamSpec("opacity", opacity, fx.shadowOpacity * 100, 0f..100f, "${(fx.shadowOpacity * 100).roundToInt()}%") {
                set(fx.copy(shadowOpacity = it.roundToInt() / 100f))
            },
        )
        Fx.Glow -> listOf(
            ParamSpec("radius", stringResource(R.string.fx_glow_radius), fx.glowRadius.toFloat(), 1f..60f, "${fx.glowRadius}") {
                set(fx.copy(glowRadius = it.roundToInt()))
            },
            ParamSpec("opacity", opacity, fx.glowOpacity * 100, 0f..100f, "${(fx.glowOpacity * 100).roundToInt()}%") {
                set(fx.copy(glowOpacity = it.roundToInt() / 100f))
            },
        )
        // A hollow text is outlined with the stroke's width.
        Fx.Stroke, Fx.Hollow -> listOf(
            ParamSpec("width", stringResource(R.string.fx_stroke_width), fx.strokeWidth, 0.5f..20f, "%.1f".format(fx.strokeWidth), 0.5f) {
                set(fx.copy(strokeWidth = (it * 2).roundToInt() / 2f))
            },
        )
        Fx.Scatter -> listOf(
            ParamSpec("amount", stringResource(R.string.fx_scatter_amount), fx.scatterAmount.toFloat(), 0f..100f, "${fx.scatterAmount}%") {
                set(fx.copy(scatterAmount = it.roundToInt()))
            },
            ParamSpec("size", stringResource(R.string.fx_scatter_size), fx.scatterSize.toFloat(), 1f..20f, "${fx.scatterSize}") {
                set(fx.copy(scatterSize = it.roundToInt()))
            },
        )
    }
    // Keyed by the effect so each one opens on its first value.
    ParamStrip(params, stateKey = cur)
    val color = stringResource(R.string.style_color)
    when (cur) {
        Fx.Shadow -> ColorRow(color, fx.shadowColor, { set(fx.copy(shadowColor = it)) })
        Fx.Glow -> ColorRow(color, fx.glowColor, { set(fx.copy(glowColor = it)) })
        Fx.Stroke -> ColorRow(color, fx.strokeColor, { set(fx.copy(strokeColor = it)) })
        // A hollow text keeps its own colour for the outline, and scattered dots have none.
        Fx.Hollow, Fx.Scatter -> Unit
    }
}

/** One text slot of a frame layer: its label, how to read it, and how to write it. */
typealias FrameTarget = Triple<Int, (FrameLayer) -> String, (FrameLayer, String) -> FrameLayer>

/** The layout of a positioned layer; frame layers have none. */
internal fun layoutOrNull(layer: WatermarkLayer): LayerLayout? = when (layer) {
    is TextLayer -> layer.layout
    is ImageLayer -> layer.layout
    is FrameLayer -> null
}

/** [layer] with [layout]; a frame layer, having none, comes back unchanged. */
internal fun withLayout(layer: WatermarkLayer, layout: LayerLayout): WatermarkLayer = when (layer) {
    is TextLayer -> layer.copy(layout = layout)
    is ImageLayer -> layer.copy(layout = layout)
    is FrameLayer -> layer
}
