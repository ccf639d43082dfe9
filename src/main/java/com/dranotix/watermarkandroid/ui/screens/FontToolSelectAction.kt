/*
 * A click action that passes its stored family to onChange.
 */
package com.dranotix.watermarkandroid.ui.screens

internal class FontToolSelectAction(
    private val onChange: (String) -> Unit,
    private val family: String,
) : () -> Unit {
    override fun invoke(): Unit = onChange(family)
}
