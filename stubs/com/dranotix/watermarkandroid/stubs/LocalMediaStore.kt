package com.dranotix.watermarkandroid.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for Android's media store (authority "media"), whose entries Robolectric's own
 * resolver only records: it keeps each entry's columns in memory and its bytes in a real file,
 * [root]/RELATIVE_PATH/DISPLAY_NAME. Queries take selections of the form "a=? AND b=?".
 */
class LocalMediaStore : ContentProvider() {

    private val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    /** Where an entry's bytes live. */
    fun fileOf(values: ContentValues) =
        File(File(root, values.getAsString(MediaColumns.RELATIVE_PATH).orEmpty()), values.getAsString(MediaColumns.DISPLAY_NAME))

    private fun row(uri: Uri) = rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values)
        val id = nextId++
        v.put(MediaColumns._ID, id)
        fileOf(v).apply { parentFile?.mkdirs(); createNewFile() }
        rows[id] = v
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = selection?.split(" AND ")?.map { it.substringBefore('=').trim() }.orEmpty()
        val matches = (if (uri.lastPathSegment?.toLongOrNull() != null) listOf(row(uri)) else rows.values.toList())
            .filter { v -> columns.withIndex().all { (i, col) -> v.getAsString(col) == selectionArgs?.getOrNull(i) } }
        val names = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.MIME_TYPE)
        return MatrixCursor(names).apply { matches.forEach { v -> addRow(names.map { v.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        row(uri).putAll(values ?: return 0)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val v = rows.remove(ContentUris.parseId(uri)) ?: return 0
        fileOf(v).delete()
        return 1
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(row(uri)), ParcelFileDescriptor.parseMode(mode))

    companion object {
        /** The local folder that holds the entries' files. */
        lateinit var root: File
    }
}
