/*
 * Content-type lookup for the layers list that returns null for every in-range index.
 */
package com.dranotix.watermarkandroid.ui.screens

class LayerContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
