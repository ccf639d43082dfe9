/*
 * Walks a picked document tree from its root document id, gathering entries into one list.
 */
package com.dranotix.watermarkandroid.ui

import android.net.Uri
import android.provider.DocumentsContract

suspend fun AppViewModel.scanTree(tree: Uri): List<Triple<Uri, String, String>> {
    val out = mutableListOf<Triple<Uri, String, String>>()
    // Errors are swallowed, so a bad tree URI yields an empty list and a failed walk keeps the
    // entries found so far.
    runCatching {
        val rootDocId = DocumentsContract.getTreeDocumentId(tree)
        walk(tree, rootDocId, "", out)
    }
    return out
}
