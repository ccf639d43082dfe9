/*
 * Click action that passes its fixed token string to onInsert.
 */
package com.dranotix.watermarkandroid.ui.screens

internal class TokenChipInsertAction(
    private val onInsert: (String) -> Unit,
    private val tok: String,
) : () -> Unit {
    override fun invoke() = onInsert(tok)
}
