/*
 * Gives every index a null key.
 */
package com.dranotix.watermarkandroid.ui.screens

class FrameContentNoKey(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Indexing first makes an out-of-range index throw.
        items[index]; return null
    }
}
