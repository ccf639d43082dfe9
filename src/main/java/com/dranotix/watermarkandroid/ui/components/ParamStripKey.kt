package com.dranotix.watermarkandroid.ui.components

/** LazyRow `key` function for the parameter strip: maps an index to the key of that item. */
internal class ParamStripKey(
  private val items: List<ParamSpec>,
  private val key: (ParamSpec) -> Any?,
) : (Int) -> Any? {
  /**
   * Indexes into items directly, so an index outside items throws; items must be the same list the
   * LazyRow was given.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
