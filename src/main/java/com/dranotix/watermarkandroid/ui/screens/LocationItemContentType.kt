/*
 * Adapts a per-format contentType function to the index form a lazy list uses, by looking up
 * items[i] first.
 */
package com.dranotix.watermarkandroid.ui.screens

import com.dranotix.watermarkandroid.model.LocationFormat

class LocationItemContentType(
    private val contentType: (LocationFormat) -> Any?,
    private val items: List<LocationFormat>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
