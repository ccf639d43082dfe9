/*
 * Scales a thumbnail's graphics layer uniformly by the animated selection value.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Per-thumbnail selection scale, applied via `graphicsLayer`. */
internal class FilmstripScaleLayer(private val scale: State<Float>) : (GraphicsLayerScope) -> Unit {
    /**
     * filmstripScale is evaluated when the layer block runs, not during composition.
     */
    override fun invoke(graphicsLayer: GraphicsLayerScope) =
        with(graphicsLayer) { scaleX = filmstripScale(scale); scaleY = filmstripScale(scale) }
}
