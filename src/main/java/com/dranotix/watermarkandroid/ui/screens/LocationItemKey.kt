/*
 * Adapts a per-format key function to an index-based one by looking up items[i] first.
 */
package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.model.LocationFormat

class LocationItemKey(
    private val key: (LocationFormat) -> Any,
    private val items: List<LocationFormat>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
