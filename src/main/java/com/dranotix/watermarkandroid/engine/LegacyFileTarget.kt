/*
 * Copies a finished temp file into a Pictures subfolder named by DEFAULT_OUTPUT_DIR plus optional
 * relDir, under a name no existing file there uses, then asks the media scanner to index it and
 * returns a file Uri.
 */
package com.dranotix.watermarkandroid.engine

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import com.dranotix.watermarkandroid.model.OutputOptions
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/** Legacy output: a file under Pictures/Watermark, scanned into MediaStore. */
internal class LegacyFileTarget(context: Context, options: OutputOptions) : OutputTarget(context, options) {

    @Suppress("DEPRECATION")
    @Throws(IOException::class)
    override fun write(relDir: String, name: String, mime: String, tmp: File, dateTaken: Long?): Uri {
        var dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            DEFAULT_OUTPUT_DIR,
        )
        if (relDir.isNotEmpty()) dir = File(dir, relDir)
        dir.mkdirs()
        // The lambda reports whether a candidate name already exists in dir.
        val uniqueName = uniqueName(name) { File(dir, it).exists() }
        val dst = File(dir, uniqueName)
        FileOutputStream(dst).use { out -> FileInputStream(tmp).use { it.copyTo(out) } }
        // setLastModified takes epoch milliseconds, so dateTaken must be in that unit.
        dateTaken?.let { dst.setLastModified(it) }
        // The scan runs asynchronously with no callback, so this returns before indexing finishes.
        MediaScannerConnection.scanFile(context, arrayOf(dst.absolutePath), arrayOf(mime), null)
        return Uri.fromFile(dst)
    }
}
