/*
 * Maps an index to a key by calling key with the index and its FrameTarget.
 */
package com.dranotix.watermarkandroid.ui.screens

class FrameContentItemKey(
    private val key: (Int, FrameTarget) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index] as FrameTarget)
}
