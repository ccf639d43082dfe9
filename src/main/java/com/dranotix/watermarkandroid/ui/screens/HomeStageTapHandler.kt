/*
 * Turns a tap into either a layer edit or an open request. Stage geometry is read from a State at
 * tap time, so the long-running gesture uses the current layout.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.ui.AppViewModel

/**
 * Stage tap: edits the topmost enabled layer under the tap, otherwise calls [onOpen].
 */
internal class HomeStageTapHandler(
    private val vm: AppViewModel,
    private val onOpen: () -> Unit,
    private val latestGeo: State<StageGeometry?>,
    private val slop: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures { pos ->
            val g = latestStageGeometry(latestGeo) ?: return@detectTapGestures
            // If the geometry or the preview is null, the tap is dropped, so it neither edits nor
            // opens.
            val preview = vm.preview ?: return@detectTapGestures
            // Topmost enabled layer whose drawn rect contains the tap.
            val tapped = vm.layers.indices.reversed().firstOrNull { i ->
                val l = vm.layers[i]; if (!l.enabled) return@firstOrNull false
                // Frame layers are hit through the frame bar. Other layers need a preview
                // placement, and a layer without one can never be hit.
                if (l is FrameLayer) g.inFrameBar(pos)
                else preview.placements[l.id]?.let { g.hit(it, pos, slop) } == true
            }
            // Example: with layers 0, 1 and 2, where 2 is disabled and the tap covers 0 and 1,
            // layer 1 is edited.
            if (tapped != null) vm.edit(tapped) else onOpen()
        }
}
