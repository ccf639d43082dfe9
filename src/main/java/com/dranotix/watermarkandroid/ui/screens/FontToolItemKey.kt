/*
 * Adapts a per-item key function to index lookup, casting items[index] to a Pair.
 */
package com.dranotix.watermarkandroid.ui.screens

class FontToolItemKey(
    private val key: (Pair<Int, String>) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index] as Pair<Int, String>)
}
