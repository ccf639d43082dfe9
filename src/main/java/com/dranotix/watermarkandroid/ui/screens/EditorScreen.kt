package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.runtime.Composable
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.ImageLayer
import com.dranotix.watermarkandroid.model.LayerLayout
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.model.WatermarkLayer
import com.dranotix.watermarkandroid.ui.AppViewModel

@Composable
fun EditorScreen(vm: AppViewModel, actions: EditorActions) {
}

@Composable
fun FontCard(name: String, selected: Boolean, onClick: () -> Unit, sample: @Composable () -> Unit) {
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
