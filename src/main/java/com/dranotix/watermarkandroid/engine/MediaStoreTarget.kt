package com.dranotix.watermarkandroid.engine

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.dranotix.watermarkandroid.model.OutputOptions
import java.io.File
import java.io.IOException

/** API 29+ output: Pictures/Watermark/<relative dir> of the shared images collection (MediaStore). */
@RequiresApi(Build.VERSION_CODES.Q)
internal class MediaStoreTarget(context: Context, options: OutputOptions) : OutputTarget(context, options) {

    private val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /** The entry of [name] in the folder [path], if one exists. */
    private fun find(path: String, name: String): Uri? = context.contentResolver.query(
        collection,
        arrayOf(MediaStore.MediaColumns._ID),
        "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
        arrayOf(path, name),
        null,
    )?.use { c -> if (c.moveToFirst()) ContentUris.withAppendedId(collection, c.getLong(0)) else null }

    override fun write(relDir: String, name: String, mime: String, tmp: File, dateTaken: Long?): Uri {
        val path = listOf(Environment.DIRECTORY_PICTURES, DEFAULT_OUTPUT_DIR, relDir)
            .filter { it.isNotEmpty() }.joinToString("/") + "/"
        val cr = context.contentResolver
        // Overwrite reuses an entry of the same name; otherwise a new, unique entry is made and
        // kept pending (hidden from other apps) until its bytes are written.
        val uri = (if (options.overwrite) find(path, name) else null) ?: run {
            val unique = uniqueName(name) { find(path, it) != null }
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, unique)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            cr.insert(collection, values) ?: throw IOException("Cannot create $unique")
        }
        cr.openOutputStream(uri, "wt")?.use { out -> tmp.inputStream().use { it.copyTo(out) } }
            ?: throw IOException("Cannot write $name")
        val done = ContentValues().apply {
            put(MediaStore.MediaColumns.IS_PENDING, 0)
            // The kept date sorts the output by capture time in galleries.
            dateTaken?.let { put(MediaStore.MediaColumns.DATE_TAKEN, it) }
        }
        cr.update(uri, done, null, null)
        return uri
    }
}
