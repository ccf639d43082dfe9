/*
 * Writes one finished temp file to its output location, and create picks the writer. A set
 * folderUri always selects SAF, whatever the API level. Otherwise MediaStore is used on API 29+
 * and direct file writes below that. Each subclass implements write and returns a displayable Uri.
 * uniqueName is a shared helper that keeps writes from colliding with existing names.
 */
package com.dranotix.watermarkandroid.engine

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.dranotix.watermarkandroid.model.OutputOptions
import java.io.File
import java.io.IOException

/**
 * 把处理好的一个临时文件写到输出位置。实现：
 *  - SafTarget：用户在系统选择器挑的文件夹；
 *  - MediaStoreTarget：API 29+ 的系统相册；
 *  - LegacyFileTarget：API 29 以下的传统文件写入。
 */
abstract class OutputTarget(
    protected val context: Context,
    protected val options: OutputOptions
) {
    companion object {
        /** 指定了文件夹→SAF，否则按系统版本选 MediaStore 或传统文件。 */
        fun create(context: Context, options: OutputOptions): OutputTarget {
            val uri = options.folderUri?.let { Uri.parse(it) }
            return if (uri != null) SafTarget(context, options, uri)
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStoreTarget(context, options)
            else LegacyFileTarget(context, options)
        }

        /** 默认输出位置描述。 */
        fun defaultLabel(): String {
            return "${Environment.DIRECTORY_PICTURES}/$DEFAULT_OUTPUT_DIR"
        }
    }

    /** 把已“盖过章”的临时文件搬到目标目录的 relDir。返回可回显的 Uri。 */
    @Throws(IOException::class)
    abstract fun write(relDir: String, name: String, mime: String, tmp: File, dateTaken: Long?): Uri

    /** 覆盖关闭时逐个 (1),(2)… 防撞名。 */
    protected fun uniqueName(name: String, exists: (String) -> Boolean): String {
        // With overwrite on, the name is returned unchanged even if it already exists.
        if (options.overwrite) return name
        if (!exists(name)) return name
        // With no dot the whole name is the base and the extension is empty, so "photo" becomes
        // "photo (1)".
        val base = name.substringBeforeLast('.', name)
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var i = 1
        // Indexes are probed upward. For example, if "a.jpg" and "a (1).jpg" exist, the result is
        // "a (2).jpg".
        while (exists("$base ($i)$ext")) i++
        return "$base ($i)$ext"
    }
}
