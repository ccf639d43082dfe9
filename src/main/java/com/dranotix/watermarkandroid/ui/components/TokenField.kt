/*
 * Renders a text field in which bracketed tokens such as "[date]" appear as labelled chips that
 * can be deleted with a ✕ or long-pressed and dragged to another place. The raw text stays the
 * field's value. buildChipText derives a decorated AnnotatedString plus per-chip offsets, and that
 * one ChipText serves as both the displayed text and its offset mapping. Every edit passes through
 * atomicEdit, which widens changes so a token is kept whole or removed whole. Layout results feed
 * chipRect, which places drawn chip backgrounds and transparent hit boxes over the field, and
 * chipPointerHandler turns gestures on those boxes into new values through onValueChange.
 */
package com.dranotix.watermarkandroid.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.dranotix.watermarkandroid.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Chip label size as a fraction of the field's font. chipStyle uses it as em and chipRect
 * multiplies the font size by it, so both uses must change together.
 */
private const val LABEL_SCALE = 0.80f

/**
 * Upward baseline shift of chip labels as a fraction of their size. chipRect raises the background
 * by the same fraction, and the ✕ is shifted by 1.6 times it.
 */
private const val LABEL_SHIFT = 0.10f

/**
 * Padding around each chip label. Its count sets the chip width, but tClose and tBg are read from
 * the builder length, so changing the count keeps the offsets consistent.
 */
private const val PAD = "\u2009"

/**
 * Glyph at the right of each chip; a press at or right of its left edge deletes the token.
 */
private const val CLOSE = "✕"

/**
 * Pairs each group's string resource with (label resource, raw token) pairs. Only raw values
 * starting with "[" get labels and become chips, so the symbol entries stay plain characters.
 */
val TokenGroups = listOf(
    R.string.token_group_personal to listOf(
        R.string.token_signature to "[signature]",
    ),
    R.string.token_group_datetime to listOf(
        R.string.token_date to "[date]", R.string.token_date_dot to "[date_dot]",
        R.string.token_date_long to "[date_long]",
        R.string.token_date_film to "[date_film]", R.string.token_time to "[time]",
        R.string.token_time_s to "[time_s]", R.string.token_datetime to "[datetime]",
        R.string.token_weekday to "[weekday]", R.string.token_year to "[year]",
        R.string.token_month to "[month]", R.string.token_day to "[day]",
    ),
    R.string.token_group_location to listOf(
        R.string.token_loc to "[loc]", R.string.token_country to "[country]",
        R.string.token_province to "[province]", R.string.token_state to "[state]",
        R.string.token_city to "[city]", R.string.token_district to "[district]",
        R.string.token_street to "[street]", R.string.token_landmark to "[landmark]",
        R.string.token_coords to "[coords]", R.string.token_lat to "[lat]",
        R.string.token_lng to "[lng]", R.string.token_alt to "[alt]",
    ),
    R.string.token_group_camera to listOf(
        R.string.token_exif_mnd to "[exif_mnd]", R.string.token_exif_make to "[exif_make]",
        R.string.token_exif_lens to "[exif_lens]", R.string.token_exif_params to "[exif_params]",
        R.string.token_exif_fl to "[exif_fl]", R.string.token_exif_fn to "[exif_fn]",
        R.string.token_exif_ex to "[exif_ex]", R.string.token_exif_iso to "[exif_iso]",
        R.string.token_exif_art to "[exif_art]", R.string.token_exif_dt to "[exif_dt]",
    ),
    R.string.token_group_file to listOf(
        R.string.token_name to "[name]", R.string.token_ext to "[ext]",
        R.string.token_mdt to "[mdt]", R.string.token_odt to "[odt]",
    ),
    R.string.token_group_symbol to listOf(
        R.string.token_copyright to "©",
        R.string.token_registered to "®",
        R.string.token_trademark to "™",
    ),
)

/**
 * Builds the map from each bracketed token to its localized label. The map is recomputed when the
 * configuration changes, for example after a locale switch.
 */
@Composable
fun rememberTokenLabels(): TokenLabels {
    val context = LocalContext.current
    val configuration = context.resources.configuration
    return remember(configuration) {
        val names = TokenGroups.flatMap { it.second }.filter { it.second.startsWith("[") }
            .associate { (labelRes, raw) -> raw to context.getString(labelRes) }
        // Also hands TokenLabels a formatter that fills R.string.rename_serial_digits with its
        // argument.
        TokenLabels(names) { context.getString(R.string.rename_serial_digits, it) }
    }
}

/**
 * Builds the displayed text. Each token found by labels.find becomes padding, its label, more
 * padding, the ✕ and trailing padding, and a Chip records the raw range [start, end) with its
 * displayed positions. For "Hi [date]" labelled "Date", tStart is 3. tClose is 12, after three
 * pads, four letters and two pads. tBg is 16, after three more pads, and the chip ends at 18.
 */
private fun buildChipText(
    text: String,
    labels: TokenLabels,
    chipStyle: SpanStyle,
    closeStyle: SpanStyle,
    isolated: Set<Int>,
): ChipText {
    val chips = ArrayList<Chip>()
    val builder = AnnotatedString.Builder()
    var cursor = 0
    // Each substring runs from the previous token's end, so the ranges must come in ascending
    // order and must not overlap.
    labels.find(text).forEach { range ->
        builder.append(text.substring(cursor, range.first))
        val tStart = builder.length
        val lead = if (range.first in isolated) 1 else 0
        // Forced break so a chip that wrapped across lines starts on a fresh line. The newline is
        // counted inside the chip, and lead records it.
        if (lead == 1) builder.append("\n")
        builder.withStyle(chipStyle) { append(PAD + PAD + PAD); append(labels.label(text.substring(range.first, range.last + 1))!!); append(PAD + PAD) }
        val tClose = builder.length
        builder.withStyle(closeStyle) { append(CLOSE) }
        builder.withStyle(chipStyle) { append(PAD + PAD + PAD) }
        val tBg = builder.length
        // Two unstyled pads leave a gap after the background, because chipRect ends the background
        // at tBg - 1.
        builder.append(PAD + PAD)
        chips += Chip(range.first, range.last + 1, tStart, builder.length, tClose, tBg, lead)
        cursor = range.last + 1
    }
    builder.append(text.substring(cursor))
    return ChipText(builder.toAnnotatedString(), chips, text.length)
}

/**
 * Turns the field's proposed value into one that never leaves part of a token. It finds the
 * changed span from the common prefix and suffix, then widens that span over any old token it
 * touches. Example: backspacing the "]" of "a[date]b" gives "a[dateb". A prefix of 6 and a suffix
 * of 1 give span [6, 7), which overlaps token [1, 7), so the result is "ab" with the cursor at 1.
 */
private fun atomicEdit(
    old: TextFieldValue,
    value: TextFieldValue,
    labels: TokenLabels,
): TextFieldValue {
    val oldT = old.text
    val edit = value.text
    if (oldT == edit) return value
    var p = 0
    // Common prefix length. The suffix count below is capped so prefix and suffix never overlap in
    // either text.
    while (p < oldT.length && p < edit.length && oldT[p] == edit[p]) p++
    var s = 0
    while (s < oldT.length - p && s < edit.length - p && oldT[oldT.length - 1 - s] == edit[edit.length - 1 - s]) s++
    // Common ends that cut into a token of the new text belong to the inserted text, so a pasted
    // "[date]" keeps its "]" even when the old text also ended in a token.
    labels.find(edit).forEach { r ->
        if (r.first < p && p <= r.last) p = r.first
        // A token that straddles the suffix start shrinks the suffix so it begins just after the
        // token's "]".
        if (r.first < edit.length - s && edit.length - s <= r.last) s = edit.length - 1 - r.last
    }
    // Original replacement span that is applied to `old` to produce `value`.
    var rp = p
    var re = oldT.length - s
    val ins = edit.substring(p, edit.length - s)
    // Widen the replacement so it never cuts through a `[label]`; a pure insertion inside one moves after it.
    labels.find(oldT).forEach { r ->
        val tokenStart = r.first
        val tokenEnd = r.last + 1
        // For a pure insertion, only a point strictly inside a token is moved; inserting right
        // before "[" is left alone. Typing "x" at 3 in "[date]" moves the insertion to 6, giving
        // "[date]x" with the cursor at 7.
        if (re <= rp) {
            if (tokenStart + 1 <= rp && rp < tokenEnd) {
                rp = tokenEnd
                re = tokenEnd
            }
        } else if (tokenStart < re && tokenEnd > rp) {
            rp = min(rp, tokenStart)
            re = max(re, tokenEnd)
        }
    }
    // Nothing widened: the field's own value and selection are kept.
    if (rp == p && re == oldT.length - s) return value
    val fixed = oldT.substring(0, rp) + ins + oldT.substring(re)
    return TextFieldValue(fixed, TextRange(rp + ins.length))
}

/**
 * Maps a point in text-layout coordinates to an offset in the raw text through ChipText's mapping.
 * It is used for the drop target and the drag caret.
 */
private fun dropOffset(text: ChipText, layout: TextLayoutResult, position: Offset): Int =
    text.transformedToOriginal(layout.getOffsetForPosition(position))

/**
 * Computes a chip's background in text-layout coordinates. Horizontally it runs from tDraw to the
 * last background pad, tBg - 1, or to the line's right edge when the chip wraps. Vertically it
 * follows the label size. At 16sp and density 2, labelSp is 25.6px and the baseline rises 2.56px.
 * The rect then spans 28.7px above the baseline and 10.8px below it, about 39.4px tall.
 */
private fun chipRect(
    density: Density,
    style: TextStyle,
    layout: TextLayoutResult,
    chip: Chip,
): Rect {
    val drawLine = layout.getLineForOffset(chip.tDraw)
    val endLine = layout.getLineForOffset(chip.tBg - 1)
    val left = layout.getBoundingBox(chip.tDraw).left
    val right = if (endLine == drawLine) {
        layout.getBoundingBox(chip.tBg - 1).right
    } else {
        // The chip continues on the next line, so only the part on the first line is covered.
        layout.getLineRight(drawLine)
    }
    with(density) {
        val labelSp = style.fontSize.toPx() * LABEL_SCALE
        val baseline = layout.getLineBaseline(drawLine) - LABEL_SHIFT * labelSp
        return Rect(left, baseline - 1.12f * labelSp, right, baseline + 0.42f * labelSp)
    }
}

/**
 * Builds the gesture loop for one chip's hit box. A press on the ✕ area deletes the token;
 * otherwise a long press starts a drag that moves the token to the drop point. Value and chip text
 * are read through State, so each gesture sees current data without the handler being rebuilt.
 */
private fun chipPointerHandler(
    index: Int,
    localCloseLeft: Float,
    onValueChange: (TextFieldValue) -> Unit,
    focusRequester: FocusRequester,
    haptic: HapticFeedback,
    chipRect: Rect,
    chipTop: Float,
    valueState: State<TextFieldValue>,
    chipTextState: State<ChipText>,
    selectedChip: MutableIntState,
    dragOffset: MutableState<Offset>,
    layoutResult: MutableState<TextLayoutResult?>,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        // Accepts the down even if another handler consumed it first.
        val down = awaitFirstDown(requireUnconsumed = false)
        // The chip list may have shrunk since the handler was built, and a missing index ends the
        // gesture.
        val chip = chipTextState.value.chips.getOrNull(index) ?: return@awaitEachGesture
        focusRequester.requestFocus()
        val current = valueState.value
        // Pointer positions are local to the hit box, whose origin is (chipRect.left, chipTop) in text coordinates.
        if (down.position.x >= localCloseLeft) {
            down.consume()
            // Removes the raw token range and puts the cursor where the token began.
            onValueChange(TextFieldValue(current.text.removeRange(chip.start, chip.end), TextRange(chip.start)))
            return@awaitEachGesture
        }
        // A release or movement before the long-press timeout returns null and ends the gesture
        // with no change.
        val press = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Marks the chip as dragged: drawBehind dims it and draws the drop caret, and the field
        // shows the floating label.
        selectedChip.intValue = index
        dragOffset.value = Offset(chipRect.left + press.position.x, chipTop + press.position.y)
        val dropped = drag(press.id) { change ->
            change.consume()
            dragOffset.value = Offset(chipRect.left + change.position.x, chipTop + change.position.y)
        }
        // Cleared before checking the outcome, so a cancelled drag also ends the selection.
        selectedChip.intValue = -1
        if (!dropped) return@awaitEachGesture
        val layout = layoutResult.value ?: return@awaitEachGesture
        val target = dropOffset(chipTextState.value, layout, dragOffset.value)
        // Dropping inside or at either edge of the chip's own range leaves the text unchanged.
        if (target in chip.start..chip.end) return@awaitEachGesture
        val token = current.text.substring(chip.start, chip.end)
        val rest = current.text.removeRange(chip.start, chip.end)
        // The target was measured with the token still present, so positions after it shift back
        // by the token length. In "ab[date]cd" the chip is [2, 8), and a drop at 10 gives at = 4,
        // producing "abcd[date]" with the cursor at 10.
        val at = if (target > chip.end) target - token.length else target
        onValueChange(TextFieldValue(rest.substring(0, at) + token + rest.substring(at), TextRange(at + token.length)))
    }
}

/**
 * Text input where every `[token]` renders as a removable chip.
 *
 * The raw [value] remains the source of truth; the visual transform only decorates it. Tokens are
 * removed through their right-side ✕ hotspot.
 */
@Composable
fun TokenTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    labels: TokenLabels,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    minLines: Int = 1,
    placeholder: String? = null,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    val scheme = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // Both span styles depend only on the color scheme and constants, which is why scheme is the
    // only style key of chipText.
    val chipStyle = SpanStyle(
        color = scheme.onPrimaryContainer,
        fontSize = LABEL_SCALE.em,
        fontWeight = FontWeight.Medium,
        baselineShift = BaselineShift(LABEL_SHIFT),
    )
    val closeStyle = SpanStyle(
        color = scheme.onPrimaryContainer,
        fontSize = (LABEL_SCALE - 0.12f).em,
        fontWeight = FontWeight.Bold,
        baselineShift = BaselineShift(LABEL_SHIFT * 1.6f),
    )
    // Raw start offsets of chips that need a leading newline. It is keyed on value.text, so any
    // edit clears it and breaks are found again from the new layout.
    val isolated = remember(value.text) { mutableStateOf<Set<Int>>(emptySet()) }
    // isolated.value is a key, so the chip text is rebuilt when onTextLayout adds breaks.
    val chipText = remember(value.text, labels, scheme, isolated.value) {
        buildChipText(value.text, labels, chipStyle, closeStyle, isolated.value)
    }
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val focusRequester = remember { FocusRequester() }
    val isFocused = remember { mutableStateOf(false) }
    val selectedChip = remember { mutableIntStateOf(-1) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    // Lets the pointer handlers and the edit lambda read the latest value and chip text without
    // being recreated.
    val valueState = rememberUpdatedState(value)
    val chipTextState = rememberUpdatedState(chipText)
    val boxShape = RoundedCornerShape(18.dp)
    val boxCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val textCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val transformation = remember(chipText) {
        VisualTransformation { TransformedText(chipText.text, chipText) }
    }
    // A line height of 1.7 font sizes leaves room for chip backgrounds, about 1.23 font sizes tall
    // at the 0.8 scale.
    val textFieldStyle = textStyle.copy(color = scheme.onSurface, lineHeight = textStyle.fontSize * 1.7f)
    // singleLine only changes the IME action here. The field itself is always multi-line
    // (singleLine = false below) so chips can wrap, and newlines are removed in onValueChange
    // instead.
    val keyboardOptions = if (singleLine) KeyboardOptions(imeAction = ImeAction.Done) else KeyboardOptions.Default
    val keyboardActions = KeyboardActions.Default

    // The outer box's coordinates are needed to place hit boxes relative to the text area.
    Box(modifier = modifier.onGloballyPositioned { boxCoordinates.value = it }, contentAlignment = Alignment.TopStart) {
        // Edits are first made token-atomic against the latest value; in single-line mode newlines
        // are then removed.
        BasicTextField(
            value = value,
            // Each selection end keeps only the characters before it that stay, so the cursor stays
            // right after pasted text whose newlines were stripped.
            onValueChange = { onValueChange(atomicEdit(valueState.value, it, labels).let { value -> if (singleLine && value.text.contains('\n')) value.copy(text = value.text.replace("\n", ""), selection = TextRange(value.text.take(value.selection.start).count { c -> c != '\n' }, value.text.take(value.selection.end).count { c -> c != '\n' })) else value }) },
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).onFocusChanged { isFocused.value = it.isFocused },
            textStyle = textFieldStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = false,
            minLines = if (singleLine) 1 else minLines,
            visualTransformation = transformation,
            onTextLayout = { result ->
                layoutResult.value = result
                val transformed = chipTextState.value
                if (result.layoutInput.text.length == transformed.text.length) {
                    // The length check skips layouts of an older chip text. Chips that wrap across
                    // two lines without a forced break, and that don't already start a line, add
                    // their starts to isolated. That rebuilds chipText with a newline before them
                    // and causes a new layout. An isolated chip has lead 1 and is skipped, so the
                    // set only grows until the text changes.
                    val newBreaks = transformed.chips
                        .filter { chip ->
                            val line = result.getLineForOffset(chip.tDraw)
                            chip.lead == 0 &&
                                line != result.getLineForOffset(chip.tBg - 1) &&
                                result.getLineStart(line) != chip.tDraw
                        }
                        .map { it.start }
                    if (newBreaks.isNotEmpty()) isolated.value = isolated.value + newBreaks
                }
            },
            cursorBrush = SolidColor(scheme.primary),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).border(
                        width = if (isFocused.value) 2.dp else 1.dp,
                        color = if (isFocused.value) scheme.primary else scheme.outline,
                        shape = boxShape,
                    ).padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder sits under the text area and shows only while the raw text
                    // is empty.
                    if (value.text.isEmpty() && placeholder != null) {
                        Text(text = placeholder, color = scheme.onSurfaceVariant, style = textStyle)
                    }
                    // This box wraps only the inner text, so its coordinates and drawing share the
                    // text layout's coordinate space.
                    Box(
                        modifier = Modifier
                            .onGloballyPositioned { textCoordinates.value = it }
                            .drawBehind {
                                val layout = layoutResult.value ?: return@drawBehind
                                // A layout of an older chip text would give offsets that don't
                                // match these chips.
                                if (layout.layoutInput.text.length != chipText.text.length) return@drawBehind
                                chipText.chips.forEachIndexed { i, chip: Chip ->
                                    val rect = chipRect(density, textStyle, layout, chip)
                                    // The dragged chip's background is dimmed.
                                    val alpha = if (i == selectedChip.value) 0.35f else 1f
                                    drawRoundRect(
                                        scheme.primaryContainer.copy(alpha = alpha),
                                        rect.topLeft,
                                        rect.size,
                                        cornerRadius = CornerRadius(8.dp.toPx()),
                                    )
                                }
                                // During a drag, a 2dp caret marks where the token would land; the
                                // raw drop offset is mapped back into the displayed text.
                                if (selectedChip.value >= 0) {
                                    val target = dropOffset(chipText, layout, dragOffset.value)
                                    val cursor = layout.getCursorRect(chipText.originalToTransformed(target))
                                    drawRect(
                                        scheme.primary,
                                        Offset(cursor.left - 1.dp.toPx(), cursor.top),
                                        Size(2.dp.toPx(), cursor.bottom - cursor.top),
                                    )
                                }
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        inner()
                    }
                }
            },
        )

        // Hit boxes sit above the field in the outer Box, so text-layout coordinates are shifted
        // by the text area's position inside that Box.
        val layout = layoutResult.value
        val boxCoordinates = boxCoordinates.value
        val textCoordinates = textCoordinates.value
        // localPositionOf needs both layouts attached, so the offset is computed only then.
        val localOffset = if (boxCoordinates != null && textCoordinates != null && boxCoordinates.isAttached && textCoordinates.isAttached) {
            boxCoordinates.localPositionOf(textCoordinates, Offset.Zero)
        } else {
            null
        }
        // Hit boxes exist only while the layout matches the current chip text.
        if (layout != null && localOffset != null && layout.layoutInput.text.length == chipText.text.length) {
            chipText.chips.forEachIndexed { index: Int, chip: Chip ->
                val rect = chipRect(density, textStyle, layout, chip)
                // Left edge of the ✕ measured from the hit box's left edge, matching the local x
                // that the handler compares against.
                val localCloseLeft = layout.getBoundingBox(chip.tClose).left - rect.left
                // Hit boxes are at least 40dp tall and centred on the chip. At density 2, a 39.4px
                // chip gets 20.3px above and below, giving 80px.
                val requiredVertical = with(density) { 40.dp.toPx() } - (rect.bottom - rect.top)
                val verticalPad = max(0f, requiredVertical / 2f)
                val chipTop = rect.top - verticalPad
                // The handler is rebuilt when the chip's rect, ✕ position or callbacks change. The
                // pointerInput keys restart the gesture loop when the chip's range or ✕ position
                // changes.
                val handler = remember(valueState, chipTextState, index, localCloseLeft, onValueChange, haptic, rect, chipTop) {
                    chipPointerHandler(index, localCloseLeft, onValueChange, focusRequester, haptic, rect, chipTop, valueState, chipTextState, selectedChip, dragOffset, layoutResult)
                }
                Box(
                    modifier = Modifier
                        .offset {
                            IntOffset(
                                (localOffset.x + rect.left).roundToInt(),
                                (localOffset.y + chipTop).roundToInt(),
                            )
                        }
                        .size(
                            width = with(density) { (rect.right - rect.left).toDp() },
                            height = with(density) { (rect.bottom - rect.top + 2 * verticalPad).toDp() },
                        )
                        .pointerInput(index, chip.start, chip.end, localCloseLeft, block = handler),
                )
            }

            // The floating label appears only while a chip is being dragged.
            val selected = chipText.chips.getOrNull(selectedChip.value)
            if (selected != null) {
                val raw = value.text.substring(selected.start, selected.end)
                // A token without a label shows an empty bubble.
                val label = labels.label(raw) ?: ""
                Text(
                    text = label,
                    modifier = Modifier
                        .offset {
                            // The bubble is drawn 24dp left of and 44dp above the finger, so it
                            // stays visible during the drag.
                            IntOffset(
                                (localOffset.x + dragOffset.value.x - 24.dp.toPx()).roundToInt(),
                                (localOffset.y + dragOffset.value.y - 44.dp.toPx()).roundToInt(),
                            )
                        }
                        .shadow(6.dp, RoundedCornerShape(10.dp))
                        .background(scheme.primary, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    color = scheme.onPrimary,
                    fontWeight = FontWeight.Medium,
                    style = textStyle,
                )
            }
        }
    }
}
