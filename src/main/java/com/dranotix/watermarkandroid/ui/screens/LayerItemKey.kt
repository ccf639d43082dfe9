package com.dranotix.watermarkandroid.ui.screens

/** Layers list `itemsIndexed` key adapter: applies the key function to index and item. */
class LayerItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBounds if index is outside items, so items must match the list being laid
     * out.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
