/*
 * Content-type function that gives every item the same null type.
 */
package com.dranotix.watermarkandroid.ui.screens

object NoTokenChipContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
