/*
 * Passes an overlay URI to store.importFile with "overlays" and ".img".
 */
package com.dranotix.watermarkandroid.ui

import android.net.Uri
import java.io.File

suspend fun AppViewModel.importOverlayFile(uri: Uri): File? = store.importFile(uri, "overlays", ".img")
