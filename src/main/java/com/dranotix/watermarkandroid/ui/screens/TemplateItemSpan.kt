/*
 * Adapts a per-template span function that takes a LazyGridItemSpanScope receiver to an
 * index-based one.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.dranotix.watermarkandroid.engine.WatermarkTemplate

class TemplateItemSpan(
    private val span: LazyGridItemSpanScope.(WatermarkTemplate) -> GridItemSpan,
    private val items: List<WatermarkTemplate>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        scope.span(items[i])
}
