/*
 * A key function that gives null for any template, whatever is passed.
 */
package com.dranotix.watermarkandroid.ui.screens

object TemplateItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
