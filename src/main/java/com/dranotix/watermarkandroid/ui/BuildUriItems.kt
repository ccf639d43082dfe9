/*
 * Turns picked URIs into triples of URI, display name and empty string, skipping those already
 * known and keeping input order.
 */
package com.dranotix.watermarkandroid.ui

import android.net.Uri
import com.dranotix.watermarkandroid.engine.MetaReader

suspend fun AppViewModel.buildUriItems(uris: List<Uri>, known: Set<Uri>): List<Triple<Uri, String, String>> {
    val toAdd = uris.filter { it !in known }
    return toAdd.map { uri ->
        val nameFromDoc = MetaReader.queryNameAndSize(ctx, uri).first
        // The name comes from the document query, else the path's last segment, else a fixed
        // default.
        val name = nameFromDoc ?: uri.lastPathSegment?.substringAfterLast('/') ?: "image.jpg"
        Triple(uri, name, "")
    }
}
