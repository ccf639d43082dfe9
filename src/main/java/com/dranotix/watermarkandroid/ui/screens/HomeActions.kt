package com.dranotix.watermarkandroid.ui.screens

/** Bundle of home screen callbacks. */
class HomeActions(
val addPhotos: () -> Unit,
val pickFromAlbum: () -> Unit,
val pickFromFiles: () -> Unit,
val addFolder: () -> Unit,
val pickOverlay: () -> Unit,
val pickOutputFolder: () -> Unit,
val process: () -> Unit
)
