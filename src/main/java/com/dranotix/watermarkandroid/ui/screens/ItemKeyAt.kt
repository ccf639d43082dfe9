/*
 * Maps a list index to its item's key through the given function.
 */
package com.dranotix.watermarkandroid.ui.screens

class ItemKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
