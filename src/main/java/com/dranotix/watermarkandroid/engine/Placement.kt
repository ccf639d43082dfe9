package com.dranotix.watermarkandroid.engine

/**
 * Computed box of one element: centre, size and rotation.
 */
data class Placement(val cx: Float, val cy: Float, val w: Float, val h: Float, val rotation: Float)
