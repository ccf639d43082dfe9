/*
 * Adapts a per-template key function to an index-based one by looking up items[i] first.
 */
package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.engine.WatermarkTemplate

class TemplateItemKey(
    private val key: (WatermarkTemplate) -> Any,
    private val items: List<WatermarkTemplate>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
