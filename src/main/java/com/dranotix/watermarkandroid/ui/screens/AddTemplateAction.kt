/*
 * Wraps a view-model call that adds one fixed template as a reusable no-argument action object.
 */
package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.engine.WatermarkTemplate
import com.dranotix.watermarkandroid.ui.AppViewModel

internal class AddTemplateAction(private val vm: AppViewModel, private val template: WatermarkTemplate) : () -> Unit {
    override fun invoke() = vm.addTemplate(template)
}
