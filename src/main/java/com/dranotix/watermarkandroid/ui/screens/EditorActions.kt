package com.dranotix.watermarkandroid.ui.screens

/**
 * Callback bundle for the editor's pickers.
 */
class EditorActions(
    val pickFont: ((String) -> Unit) -> Unit,
    val pickOverlay: () -> Unit,
)
