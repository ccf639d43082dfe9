/*
 * Adapts a per-template contentType function to the index form a lazy grid uses, by looking up
 * items[i] first.
 */
package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.engine.WatermarkTemplate

class TemplateItemContentType(
    private val contentType: (WatermarkTemplate) -> Any?,
    private val items: List<WatermarkTemplate>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
