/*
 * Turns drag gestures on the editor preview into a new custom position for the draft layer, kept
 * as fractions in 0..1. Each drag step reads the current draft, render result and stage geometry
 * through State holders, so the long-lived gesture loop sees fresh values without restarting. The
 * moved layer is passed to update only when it differs from the draft.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dranotix.watermarkandroid.engine.RenderResult
import com.dranotix.watermarkandroid.model.WatermarkLayer

// Dragging moves the draft layer's custom position, kept as fractions of the photo size.
internal class EditorPreviewDragHandler(
    private val update: (((WatermarkLayer) -> WatermarkLayer) -> Unit),
    private val hint: MutableState<Boolean>,
    private val latestDraft: State<WatermarkLayer>,
    private val latestResult: State<RenderResult?>,
    private val latestGeo: State<StageGeometry?>,
) : PointerInputEventHandler {
    /**
     * Every step is consumed and clears hint before any check, even when a missing result,
     * geometry, placement or layout, or a tiled layout, ends it. The start is the stored custom
     * point, or else the placement centre. For example, base 0.5 plus a 100 px drag over a width
     * of 1000 gives 0.6, which is then clamped to 0..1.
     */
    override suspend operator fun PointerInputScope.invoke() =
        detectDragGestures(
            onDrag = { change, drag ->
                    change.consume()
                    hint.value = false
                    val layer = latestDraft.value
                    val result = latestResult.value ?: return@detectDragGestures
                    val geo = latestGeo.value ?: return@detectDragGestures
                    val placement = result.placements[layer.id] ?: return@detectDragGestures
                    val lo = layoutOrNull(layer)
                        ?: return@detectDragGestures
                    if (lo.tile) return@detectDragGestures
                    val baseX = lo.customX ?: placement.cx
                    val baseY = lo.customY ?: placement.cy
                    val x = (baseX + drag.x / geo.width).coerceIn(0f, 1f)
                    val y = (baseY + drag.y / geo.photoHeight).coerceIn(0f, 1f)
                    val nl = withLayout(layer, lo.copy(customX = x, customY = y))
                    if (nl != layer) update { nl }
                },
        )
}
