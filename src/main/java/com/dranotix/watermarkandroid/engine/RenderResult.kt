package com.dranotix.watermarkandroid.engine

import android.graphics.Bitmap

/** Result of rendering: the composed bitmap plus where each layer landed. */
class RenderResult(
    val bitmap: Bitmap,
    val placements: Map<String, Placement>,
    /** Height fraction of the laid-out photo. */
    val photoHeightFraction: Float,
)
