/*
 * Passes the Uri with "overlays" and ".img" to the model store's importFile and returns its File
 * or null.
 */
package com.dranotix.watermarkandroid.ui

import android.net.Uri
import java.io.File

internal class ReplaceDraftImageFile(
    private val model: AppViewModel,
    private val uri: Uri
) {
    fun run(): File? {
        return model.store.importFile(uri, "overlays", ".img")
    }

}
