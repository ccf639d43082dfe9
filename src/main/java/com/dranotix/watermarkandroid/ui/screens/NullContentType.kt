/*
 * Content-type function that gives null for every item, whatever its value.
 */
package com.dranotix.watermarkandroid.ui.screens

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
