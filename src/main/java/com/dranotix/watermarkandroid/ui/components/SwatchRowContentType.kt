package com.dranotix.watermarkandroid.ui.components

/** LazyRow `contentType` function for the swatch row: maps an index to the
 *  content type of that color. */
internal class SwatchRowContentType(
  private val items: List<Int>,
  private val contentType: (Int) -> Any?,
) : (Int) -> Any? {
  /**
   * Same indexing rule as SwatchRowKey.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
