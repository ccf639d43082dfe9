/*
 * Text-change callback object that passes each new TextFieldValue to setRenameRule, along with the
 * view model and field state it was built with.
 */
package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.dranotix.watermarkandroid.ui.AppViewModel

internal class RenameRuleHandler(
    private val vm: AppViewModel,
    private val fieldState: MutableState<TextFieldValue>,
) : (TextFieldValue) -> Unit {

    override fun invoke(tfv: TextFieldValue) {
        setRenameRule(vm, fieldState, tfv)
    }

}
