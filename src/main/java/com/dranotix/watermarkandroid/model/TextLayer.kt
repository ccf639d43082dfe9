/*
 * Describes one text watermark layer as an immutable, serializable value: its text, font, styling,
 * optional rounded background, accent bar, layout and effects. Under the "text" serial name it is
 * encoded as one kind of WatermarkLayer. Changes go through copies, so an edit yields a new layer.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A text watermark layer. */
@Serializable
@SerialName("text")
data class TextLayer(
    override val id: String = newId(),
    override val name: String = "Text",
    override val enabled: Boolean = true,
    val text: String = "© [year]",
    val fontFamily: String = "sans-serif",
    val fontSize: Float = 48f,
    /** Line-height multiplier. */
    val lineSpacing: Float = 1.15f,
    val color: Int = argb(0xFFFFFFFF),
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val align: Int = 0,
    val background: Boolean = false,
    val backgroundColor: Int = argb(0x66000000L),
    val backgroundRadius: Int = 12,
    /** Scale factor for the first line (1 = same as the others). */
    val firstLineScale: Float = 1f,
    /** Whether an accent bar is drawn. */
    val accentBar: Boolean = false,
    val accentColor: Int = argb(0xFFFFC107),
    val layout: LayerLayout = LayerLayout(),
    val effects: LayerEffects = LayerEffects(),
) : WatermarkLayer {
    /**
     * Like the other overrides, this returns a modified copy and leaves the receiver unchanged, so
     * callers must store the result.
     */
    override fun withEnabled(enabled: Boolean) = copy(enabled = enabled)
    override fun withName(name: String) = copy(name = name)
    /**
     * Keeps every setting, including layout and effects, and only replaces id with a new newId()
     * value, so a duplicate can be told apart from its source.
     */
    override fun withNewId() = copy(id = newId())
}
