/*
 * Copies each rendered temp file into a document tree chosen through the Storage Access Framework,
 * recreating the photo's relative folder path beneath it. Folder handles and per-folder name
 * listings are cached on the instance, so later writes skip repeated lookups and see files created
 * earlier in the run.
 */
package com.dranotix.watermarkandroid.engine

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.dranotix.watermarkandroid.model.OutputOptions
import java.io.File

/** Output to a user-chosen SAF tree (folders preserved, directories created, name collisions
 *  auto-suffixed). */
internal class SafTarget(
    context: Context,
    options: OutputOptions,
    treeUri: Uri,
) : OutputTarget(context, options) {

    private val root: DocumentFile = DocumentFile.fromTreeUri(context, treeUri)
        ?: throw IllegalStateException("Output folder not accessible")
    private val dirs = HashMap<String, DocumentFile>()   // relative dir -> created DocumentFile
    private val names = HashMap<String, MutableMap<String, DocumentFile>>() // dir -> existing names

    /**
     * Walks each non-empty segment, reusing a same-named subdirectory or creating one; the result
     * is cached by the exact relDir string.
     */
    private fun dir(relDir: String): DocumentFile = dirs.getOrPut(relDir) {
        var cur: DocumentFile = root
        if (relDir.isNotEmpty()) {
            for (seg in relDir.split('/').filter { it.isNotEmpty() }) {
                val existing = cur.findFile(seg)?.takeIf { it.isDirectory }
                cur = existing ?: cur.createDirectory(seg) ?: throw IllegalStateException("Cannot create $seg")
            }
        }
        cur
    }

    override fun write(relDir: String, name: String, mime: String, tmp: File, dateTaken: Long?): Uri {
        val d = dir(relDir)
        // Lists the folder once per relDir; later collision checks use only this map, which also
        // gains names created below.
        val existing = names.getOrPut(relDir) { HashMap<String, DocumentFile>().also { m -> d.listFiles().filter { it.isFile }.forEach { m[it.name ?: ""] = it } } }
        // With overwrite on and the name present, the existing document is reused; otherwise
        // uniqueName picks a name absent from the map.
        val target: DocumentFile = if (options.overwrite && existing[name] != null) existing[name]!!
        else {
            val unique = uniqueName(name) { existing.containsKey(it) }
            (d.createFile("application/octet-stream", unique)
                ?: throw IllegalStateException("Cannot create $unique"))
                .also { created -> existing[unique] = created }
        }
        // Mode "wt" truncates, so an overwritten document keeps no bytes from a longer previous
        // file.
        context.contentResolver.openOutputStream(target.uri, "wt")!!.use { out ->
            tmp.inputStream().use { it.copyTo(out) }
        }
        return target.uri
    }
}
