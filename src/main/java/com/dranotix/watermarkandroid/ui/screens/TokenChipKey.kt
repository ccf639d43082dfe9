/*
 * Maps a list index to its item's key via key.
 */
package com.dranotix.watermarkandroid.ui.screens

class TokenChipKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
