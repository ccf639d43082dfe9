/*
 * Describes a serializable band layer below the photo: its height percentage, colors, four
 * placeholder texts, divider flag and font, tagged "frame" in polymorphic output. Each override
 * returns an altered copy instead of mutating the layer.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bottom frame / information band — area below the photo with left/right texts
 * and an optional divider.
 */
@Serializable
@SerialName("frame")
data class FrameLayer(
    override val id: String = newId(),
    override val name: String = "Frame",
    override val enabled: Boolean = true,

    val heightPercent: Int = 11,
    val backgroundColor: Int = argb(0xFFFFFFFF),
    val textColor: Int = argb(0xFF1F1F1F),
    val secondaryColor: Int = argb(0xFF8A8A8A),
    val leftTitle: String = "[exif_mnd]",
    val leftSubtitle: String = "[datetime]",
    val rightTitle: String = "[exif_params]",
    val rightSubtitle: String = "[loc]",
    val divider: Boolean = true,
    val fontFamily: String = "sans-serif",
) : WatermarkLayer {
    override fun withEnabled(enabled: Boolean) = copy(enabled = enabled)
    override fun withName(name: String) = copy(name = name)
    /**
     * Only the id changes, so a duplicate keeps every setting but gets a distinct id from newId().
     */
    override fun withNewId() = copy(id = newId())
}
