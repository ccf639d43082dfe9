package com.dranotix.watermarkandroid.ui.components

/**
 * Default item lambda for the color-swatch row's lazy items: returns null for every swatch.
 */
internal val SWATCH_ROW_DEFAULT_KEY: (Int) -> Nothing? = { _: Int -> null }
