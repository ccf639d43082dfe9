/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package com.dranotix.watermarkandroid.ui.screens

class ItemContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
