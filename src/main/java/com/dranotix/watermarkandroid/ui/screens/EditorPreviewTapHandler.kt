/*
 * On long-press, picks the layer to edit from the preview. It scans model.effectiveLayers() from
 * last to first, so later entries win, and switches editing to the first match. Geometry, render
 * result and draft are read through State holders at press time.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dranotix.watermarkandroid.engine.RenderResult
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.WatermarkLayer
import com.dranotix.watermarkandroid.ui.AppViewModel

// Long-press switches editing to the topmost enabled layer under the pointer, other than the current draft.
internal class EditorPreviewTapHandler(
    private val model: AppViewModel,
    private val latestGeo: State<StageGeometry?>,
    private val latestResult: State<RenderResult?>,
    private val latestDraft: State<WatermarkLayer>,
    private val slop: Float,
) : PointerInputEventHandler {
    /**
     * Nothing happens if the geometry or result is missing, or if no layer matches.
     */
    override suspend operator fun PointerInputScope.invoke() =
        detectTapGestures(
            onLongPress = {
                    offset ->
                val geo = latestGeo.value ?: return@detectTapGestures
                val result = latestResult.value ?: return@detectTapGestures
                val layers = model.effectiveLayers()
                val target = layers
                    .indices.reversed().map { layers[it] }.firstOrNull { layer ->
                        if (layer.id == latestDraft.value.id) {
                            // The draft being edited is skipped, so a press can reach a layer
                            // beneath it.
                            false
                        } else if (!layer.enabled) {
                            // Disabled layers can never be picked.
                            false
                        } else if (layer is FrameLayer) {
                            // Frame layers match anywhere in the frame bar; their placement is not
                            // used.
                            geo.inFrameBar(offset)
                        } else {
                            // Other layers need a placement in the result, which is passed with
                            // slop to geo.hit; a layer with no placement is never picked.
                            result.placements[layer.id]?.let { pl ->
                                geo.hit(pl, offset, slop)
                            } ?: false
                        }
                    }
                target?.let { model.switchEdit(it.id) }
            },
        )
}
