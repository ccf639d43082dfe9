package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.ui.geometry.Offset
import com.dranotix.watermarkandroid.engine.Placement
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Stage geometry for a container whose photo area takes the given fraction of its height. */
class StageGeometry(left: Float, top: Float, width: Float, height: Float, photoHeightFraction: Float) {
    val left: Float = left
    val top: Float = top
    val width: Float = width
    val height: Float = height
    val photoHeight = height * photoHeightFraction

    /**
     * cx scales with the full width, but cy only with photoHeight. For example, height 1000,
     * fraction 0.8 and cy 0.5 give top + 400.
     */
    fun center(p: Placement) = Offset(left + p.cx * width, top + p.cy * photoHeight)

    fun hit(p: Placement, pos: Offset, slop: Float): Boolean {
        val c = center(p)
        // Rotates the offset back by the placement's rotation so the box test is axis-aligned.
        // Slop widens each side.
        val rad = Math.toRadians((-p.rotation).toDouble())
        val dx = pos.x - c.x
        val dy = pos.y - c.y
        val lx = dx * cos(rad) - dy * sin(rad)
        val ly = dx * sin(rad) + dy * cos(rad)
        return abs(lx) <= p.w * width / 2 + slop && abs(ly) <= p.h * photoHeight / 2 + slop
    }

    /** True when [pos] is over the frame bar (the area below the photo). */
    fun inFrameBar(pos: Offset): Boolean =
        pos.x in left..(left + width) && pos.y in (top + photoHeight)..(top + height)
}
