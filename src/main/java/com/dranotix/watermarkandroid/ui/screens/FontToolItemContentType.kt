/*
 * Adapts a per-item content-type function to the index lookup a lazy list asks for.
 */
package com.dranotix.watermarkandroid.ui.screens

class FontToolItemContentType(
    private val contentType: (Pair<Int, String>) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The cast checks only that the item is a Pair.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index] as Pair<Int, String>)
}
