/*
 * Renders one template grid cell by index. TemplateCard receives the view model, the template and
 * an AddTemplateAction built for that template.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dranotix.watermarkandroid.engine.WatermarkTemplate
import com.dranotix.watermarkandroid.ui.AppViewModel

class TemplateGridItem(
    private val items: List<WatermarkTemplate>,
    private val vm: AppViewModel,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        val tpl = items[i]
        // remember is keyed on vm and tpl, so each cell reuses its action object until the view
        // model or template changes.
        TemplateCard(vm, tpl, remember(vm, tpl) { AddTemplateAction(vm, tpl) })
    }
}
