package com.dranotix.watermarkandroid.ui.components

/** LazyRow `contentType` function for the parameter strip: maps an index to the
 *  content type of that item. */
internal class ParamStripContentType(
  private val items: List<ParamSpec>,
  private val contentType: (ParamSpec) -> Any?,
) : (Int) -> Any? {
  /**
   * Same indexing rule as the key function: the index must be valid for items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
