/*
 * Immutable dock entry pairing an integer icon with a text label and a dot flag that defaults to
 * false.
 */
package com.dranotix.watermarkandroid.ui.components

class DockTool(
    val icon: Int,
    val label: String,
    val dot: Boolean = false,
)
