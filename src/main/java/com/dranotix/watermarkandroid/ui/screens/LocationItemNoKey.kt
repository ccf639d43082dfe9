/*
 * A key function that returns null for every item passed in.
 */
package com.dranotix.watermarkandroid.ui.screens

object LocationItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
