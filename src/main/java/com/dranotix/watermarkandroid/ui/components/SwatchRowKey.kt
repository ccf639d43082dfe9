package com.dranotix.watermarkandroid.ui.components

/** LazyRow `key` function for the swatch row: maps an index to the key of that color. */
internal class SwatchRowKey(
  private val items: List<Int>,
  private val key: (Int) -> Any?,
) : (Int) -> Any? {
  /**
   * Throws when index is outside items; items must match the list given to the LazyRow.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
