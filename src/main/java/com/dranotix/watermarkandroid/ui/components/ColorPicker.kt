/*
 * Provides a settings row that opens a color-picker dialog and returns an ARGB Int. The dialog
 * keeps hue, saturation, value and alpha as four float states, and every visible color is derived
 * from them on each recomposition. Preset dots, the saturation/value panel, the hue and alpha bars
 * and the HEX field all write back into those four states. Preset and HEX input go through setHsv,
 * which splits a packed ARGB Int into the states. The callers receive a color only when confirm is
 * pressed; cancel or dismiss just closes the dialog.
 */
package com.dranotix.watermarkandroid.ui.components

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dranotix.watermarkandroid.R

// 常用预设色（直接相当于调色板）
val PresetColors: List<Int> = listOf(
    0xFFFFFFFF, 0xFF000000, 0xFF8A8A8A, 0xFFF04438,
    0xFFFF7A00, 0xFFFFC53D, 0xFF12B76A, 0xFF06AED4,
    0xFF2E90FA, 0xFF7A5AF8, 0xFFEE46BC, 0xFF8B5E3C,
).map { it.toInt() }

/**
 * 颜色选择行：圆点点击打开完整颜色选择器
 *（预设色 + HSV 渐变板 + HEX 输入 + 透明度）
 */
@Composable
fun ColorRow(
    title: String,
    color: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Dialog visibility lives only in this row, so each row controls its own dialog independently.
    val open = remember { mutableStateOf(false) }
    SettingRow(
        title = title,
        modifier = modifier,
        onClick = { open.value = true },
        trailing = { ColorDot(color, onClick = { open.value = true }) },
    )
    // The dialog leaves composition when closed, so its remembered states are dropped and
    // reopening reads the current color again.
    if (open.value) {
        ColorPickerDialog(
            initial = color,
            onDismiss = { open.value = false },
            onPick = { onChange(it); open.value = false },
        )
    }
}

/**
 * colorToHSV fills a new array with hue in [0, 360) and saturation and value in [0, 1], ignoring
 * alpha.
 */
private fun toHsv(color: Int): FloatArray {
    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(color, hsv)
    return hsv
}

/**
 * The opt-in is needed because FlowRow is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColorPickerDialog(
    initial: Int,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // The states are seeded once per dialog opening, so a change to initial while the dialog is
    // open is not picked up.
    val initHsv = remember { toHsv(initial) }
    val hue = remember { mutableFloatStateOf(initHsv[0]) }
    val sat = remember { mutableFloatStateOf(initHsv[1]) }
    val value = remember { mutableFloatStateOf(initHsv[2]) }
    // Alpha is kept as a 0..1 fraction, so 128 becomes about 0.502.
    val alpha = remember { mutableFloatStateOf(AndroidColor.alpha(initial) / 255f) }

    // Rebuilt on every recomposition, so any state change updates the preview, the alpha bar and
    // the confirm result together; alpha 0.5 packs as (0.5 × 255).toInt() = 127.
    val current = AndroidColor.HSVToColor(
        (alpha.floatValue * 255).toInt(),
        floatArrayOf(hue.floatValue, sat.floatValue, value.floatValue),
    )
    // Keyed on current, so the text resets to the new 8-digit ARGB whenever the color changes;
    // %08X prints a negative Int as its unsigned hex form.
    val hex = remember(current) {
        mutableStateOf(String.format("%08X", current)) // ARGB 8 位
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPick(current) }) { Text(stringResource(R.string.color_ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.color_cancel)) }
        },
        title = { Text(stringResource(R.string.color_title)) },
        text = {
            Column {
                // — 预设色
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A preset replaces only the RGB part and keeps the current alpha, and a dot
                    // counts as selected when its RGB matches, whatever the alpha.
                    PresetColors.forEach { preset ->
                        ColorDot(
                            color = preset,
                            onClick = {
                                val a = (alpha.floatValue * 255).toInt()
                                val withA = (preset and 0x00FFFFFF) or (a shl 24)
                                setHsv(hue, sat, value, alpha, withA)
                            },
                            size = 30.dp,
                            selected = (preset and 0x00FFFFFF) == (current and 0x00FFFFFF),
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))

                // — SV 面板（色相固定）
                val svBoxHeight = 150.dp
                // The horizontal position maps to saturation and the vertical position maps to
                // value, inverted, so the top edge is value 1.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(svBoxHeight)
                        .clip(RoundedCornerShape(12.dp))
                        .pointerInput(Unit) {
                            // A tap three quarters of the way down gives value 1 − 0.75 = 0.25;
                            // positions outside the box are clamped to the edges.
                            detectTapGestures { o ->
                                sat.floatValue = (o.x / size.width).coerceIn(0f, 1f)
                                value.floatValue =
                                    1f - (o.y / size.height).coerceIn(0f, 1f)
                            }
                        }
                        .pointerInput(Unit) {
                            // Drags use the same mapping as taps, so both gestures can share the
                            // box without conflicting.
                            detectDragGestures { change, _ ->
                                sat.floatValue =
                                    (change.position.x / size.width).coerceIn(0f, 1f)
                                value.floatValue =
                                    1f - (change.position.y / size.height).coerceIn(0f, 1f)
                            }
                        },
                ) {
                    // The white-to-hue gradient is overlaid by a transparent-to-black gradient, so
                    // the panel shows every saturation and value for the current hue.
                    Canvas(Modifier.matchParentSize()) {
                        // 基础：白 → 当前色相的纯色
                        drawRect(
                            Brush.horizontalGradient(
                                listOf(Color.White, Color.hsv(hue.floatValue, 1f, 1f)),
                            ),
                        )
                        // 明暗渐变（透明 → 黑）
                        drawRect(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black),
                            ),
                        )
                        // 当前位置指示
                        val cx = sat.floatValue * size.width
                        // This inverts the gesture mapping, so the ring sits exactly where the
                        // last tap or drag landed.
                        val cy = (1f - value.floatValue) * size.height
                        drawCircle(
                            color = Color.White,
                            radius = 9.dp.toPx(),
                            center = Offset(cx, cy),
                            style = Stroke(width = 3.dp.toPx()),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))

                // — 色相条（彩虹）
                val hues = (0..6).map { Color.hsv((it * 60f) % 360f, 1f, 1f) }
                // Seven stops at 0, 60 … 360 % 360 make the first and last stops the same hue, so
                // the bar wraps.
                GradientBar(
                    brush = Brush.horizontalGradient(hues),
                    fraction = hue.floatValue / 360f,
                    onChange = { hue.floatValue = (it * 360f).coerceIn(0f, 359.9f) },
                )
                Spacer(Modifier.height(10.dp))

                // — 透明度条（相对当前颜色的 α 渐变，左透明右不透明）
                GradientBar(
                    brush = Brush.horizontalGradient(
                        listOf(Color(current).copy(alpha = 0f), Color(current).copy(alpha = 1f)),
                    ),
                    fraction = alpha.floatValue,
                    onChange = { alpha.floatValue = it },
                    checker = true,
                )
                Spacer(Modifier.height(12.dp))

                // — 预览 + HEX 输入
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .checkerboard(5.dp)
                            .background(Color(current)),
                    )
                    Spacer(Modifier.width(12.dp))
                    // Typed text is uppercased and stripped to at most 8 hex digits; the color is
                    // applied only at exactly 6 or 8 digits.
                    OutlinedTextField(
                        value = hex.value,
                        onValueChange = { s ->
                            hex.value = s.uppercase().filter { it.isDigit() || it in 'A'..'F' }.take(8)
                            hex.value.toLongOrNull(16)?.let { v ->
                                if (hex.value.length == 6 || hex.value.length == 8) {
                                    // With 6 digits, full opacity is added, so "FF0000" becomes
                                    // 0xFFFF0000; with 8 digits the first pair is the alpha.
                                    val argb = if (hex.value.length == 6) (0xFF000000L or v) else v
                                    // toInt keeps the low 32 bits, so an 8-digit value above
                                    // 0x7FFFFFFF becomes the matching negative ARGB Int.
                                    setHsv(hue, sat, value, alpha, argb.toInt())
                                }
                            }
                        },
                        label = { Text("HEX") },
                        prefix = { Text("#") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        },
    )
}

/**
 * Used by the preset and HEX paths to load a packed ARGB color into all four dialog states at
 * once.
 */
private fun setHsv(
    hue: MutableFloatState,
    sat: MutableFloatState,
    value: MutableFloatState,
    alpha: MutableFloatState,
    color: Int,
) {
    // For a gray or black color, hue comes back as 0, so the hue bar jumps to its left end.
    val h = toHsv(color)
    hue.floatValue = h[0]
    sat.floatValue = h[1]
    value.floatValue = h[2]
    alpha.floatValue = AndroidColor.alpha(color) / 255f
}

/** 可拖动的渐变条（通用：色相、透明度） */
@Composable
private fun GradientBar(
    brush: Brush,
    fraction: Float,
    checker: Boolean = false,
    onChange: (Float) -> Unit,
) {
    // The theme color is read here because MaterialTheme cannot be read inside the Canvas draw
    // block.
    val onSurface = MaterialTheme.colorScheme.onSurface
    val track = 22.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(track)
            .clip(RoundedCornerShape(track / 2))
            .then(if (checker) Modifier.checkerboard(5.dp) else Modifier)
            .pointerInput(Unit) {
                // The bar reports the touch position as a 0..1 fraction of its width, and the
                // caller scales it to hue or alpha.
                detectTapGestures { o -> onChange((o.x / size.width).coerceIn(0f, 1f)) }
            }
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    onChange((change.position.x / size.width).coerceIn(0f, 1f))
                }
            },
    ) {
        Canvas(Modifier.matchParentSize()) {
            drawRect(brush)
            val w = size.width
            val h = size.height
            // The thumb center is kept half a track height from each end so the circle stays
            // inside the rounded track; fraction 0 draws it at h/2.
            val cx = (fraction.coerceIn(0f, 1f) * w).coerceIn(h / 2, w - h / 2)
            drawCircle(
                color = Color.White,
                radius = h / 2 - 2.dp.toPx(),
                center = Offset(cx, h / 2),
                style = Stroke(width = 3.dp.toPx()),
            )
            // This thin, semi-transparent outline drawn around the white ring keeps the thumb
            // visible where the bar is near white.
            drawCircle(
                color = onSurface.copy(alpha = 0.3f),
                radius = h / 2 - 0.5.dp.toPx(),
                center = Offset(cx, h / 2),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
}
