package com.dranotix.watermarkandroid.engine

import android.graphics.RectF

/** Pure geometry plan: canvas size + where the photo goes on it. */
data class ResizePlan(
    val canvasW: Int,
    val canvasH: Int,
    /** Photo destination rect within the canvas. */
    val dst: RectF,
    /** Whether the canvas is padded around the photo. */
    val pad: Boolean,
)
