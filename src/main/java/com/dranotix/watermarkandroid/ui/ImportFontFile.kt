/*
 * Passes a font URI to store.importFile with "fonts" and ".ttf".
 */
package com.dranotix.watermarkandroid.ui

import android.net.Uri
import java.io.File

suspend fun AppViewModel.importFontFile(uri: Uri): File? = store.importFile(uri, "fonts", ".ttf")
