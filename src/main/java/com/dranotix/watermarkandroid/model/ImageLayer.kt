package com.dranotix.watermarkandroid.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Watermark layer that draws an image inside a box of width x height pixels.
 */
@Serializable
@SerialName("image")
data class ImageLayer(
    override val id: String = newId(),
    override val name: String = "Image",
    override val enabled: Boolean = true,
    /** Path of the image file; null when no image is set. */
    val path: String? = null,
    val width: Int = 240,
    val height: Int = 240,
    val lockRatio: Boolean = true,
    val layout: LayerLayout = LayerLayout(),
    val effects: LayerEffects = LayerEffects(),
) : WatermarkLayer {
    /**
     * Layers are immutable data copies, so this returns a new layer rather than changing this one.
     */
    override fun withEnabled(enabled: Boolean) = copy(enabled = enabled)
    override fun withName(name: String) = copy(name = name)
    /**
     * Returns a copy with a fresh id and every other field unchanged, so a duplicated layer can
     * sit beside its source without the two sharing an id.
     */
    override fun withNewId() = copy(id = newId())
}
