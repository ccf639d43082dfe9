package com.dranotix.watermarkandroid.ui.components

/**
 * Default item lambda for the parameter strip's lazy items: returns null for every item.
 */
internal val PARAM_STRIP_DEFAULT_KEY: (Any?) -> Nothing? = { _: Any? -> null }
