/*
 * Reads one photo's metadata from a content URI into a PhotoMeta, keeping whatever it gets when a
 * step fails. read first asks the provider for size and last-modified time. It then reads only the
 * image bounds for width and height. Last it parses EXIF from the stream that openOriginal
 * returns. On Android 10+ with media-location permission, openOriginal asks MediaStore for the
 * unredacted original so GPS tags survive. The EXIF step swaps the width and height measured
 * earlier, so the bounds step must run first.
 */
package com.dranotix.watermarkandroid.engine

import android.Manifest
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 元数据读取。所有字段均可能缺失，读取走 ExifInterface；API 29+ 通过
 * MediaStore.setRequireOriginal() 还原真实 GPS（GPS 为 0,0 时视为缺失）。读取失败时返回已得到的部分。
 */
object MetaReader {

    /**
     * 打开图片原始字节流。Android 10+ 且已授予 ACCESS_MEDIA_LOCATION 时，对 photo picker /
     * 相册 URI 使用 setRequireOriginal 的 媒体库 URI，从而拿到未被系统剥离的原图 EXIF（含 GPS）；
     * 其余情况回退到普通流。调用方负责关闭流。
     */
    fun openOriginal(context: Context, uri: Uri): InputStream? {
        val cr = context.contentResolver
        // Before API 29 setRequireOriginal does not exist, so the plain stream is the only option.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return cr.openInputStream(uri)
        if (context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return cr.openInputStream(uri)

        // MediaStore URIs are used as they are, and documents from the media documents provider
        // are mapped to their MediaStore URI. Any other URI, or a failed mapping, gives null and
        // falls back to the plain stream.
        val mediaUri = when {
            uri.authority == MediaStore.AUTHORITY -> uri
            DocumentsContract.isDocumentUri(context, uri) &&
                uri.authority == "com.android.providers.media.documents" ->
                runCatching { MediaStore.getMediaUri(context, uri) }.getOrNull()
            else -> null
        } ?: return cr.openInputStream(uri)

        // If opening the original throws or yields null, the plain stream is used, so callers
        // still get bytes but GPS may be stripped.
        return runCatching { cr.openInputStream(MediaStore.setRequireOriginal(mediaUri)) }
            .getOrNull() ?: cr.openInputStream(uri)
    }

    /** ContentProvider 给的显示名 / 大小 / 最后修改时间（fallback） */
    fun queryNameAndSize(context: Context, uri: Uri): Triple<String?, Long, Long?> {
        var name: String? = null
        // A missing or null SIZE column leaves size at 0, not null.
        var size = 0L
        var mod: Long? = null
        // Any query failure is swallowed, so the defaults (null, 0, null) are returned.
        runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0) name = c.getString(ni)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                    val mi = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                    // A last-modified value of 0 or less is treated as missing.
                    if (mi >= 0 && !c.isNull(mi)) mod = c.getLong(mi).takeIf { it > 0 }
                }
            }
        }
        return Triple(name, size, mod)
    }

    fun read(context: Context, uri: Uri): PhotoMeta {
        // The display name is not needed here and is discarded.
        val (_, size, fileMtime) = queryNameAndSize(context, uri)
        var meta = PhotoMeta(
            fileSize = size, lastModified = fileMtime
        )
        // 先量宽高（不解码像素，只读尺寸）
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { ins ->
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
                // decoded. An undecodable stream leaves them at -1.
                BitmapFactory.decodeStream(ins, null, o)
                meta = meta.copy(width = o.outWidth, height = o.outHeight)
            }
        }
        runCatching {
            openOriginal(context, uri)?.use { ins ->
                val exif = ExifInterface(ins)
                val rot = exif.rotationDegrees
                val flip = exif.isFlipped
                // 宽高需按方向交换
                val w = if (rot == 90 || rot == 270) meta.height else meta.width
                val h = if (rot == 90 || rot == 270) meta.width else meta.height

                // latLong is null when the file has no GPS tags.
                val ll = exif.latLong // 已含 SouthRef/WestRef 正负
                // Capture time prefers the original timestamp and falls back to the digitized one.
                // The plain DateTime tag is kept separately.
                val taken = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
                    ?: parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED))
                val dateTime = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME))

                // Missing numeric tags read as 0.0 and become "". ISO keeps only the first value
                // of a comma-separated list. GPS exactly at 0,0 is treated as absent.
                meta = meta.copy(
                    width = w, height = h, orientationDegrees = rot, orientationFlip = flip,
                    dateTimeOriginal = taken,
                    dateTime = dateTime,
                    make = clean(exif.getAttribute(ExifInterface.TAG_MAKE)),
                    model = clean(exif.getAttribute(ExifInterface.TAG_MODEL)),
                    artist = clean(exif.getAttribute(ExifInterface.TAG_ARTIST)),
                    exposure = formatExposure(exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0)),
                    fNumber = exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0)
                        .takeIf { it > 0 }?.let { "f/" + trimNum(it) } ?: "",
                    iso = clean(exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
                        ?: exif.getAttribute(ExifInterface.TAG_ISO_SPEED)).split(',').firstOrNull()?.trim() ?: "",
                    focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0)
                        .takeIf { it > 0 }?.let { trimNum(it) + "mm" } ?: "",
                    lens = clean(exif.getAttribute(ExifInterface.TAG_LENS_MODEL)),
                    latitude = ll?.getOrNull(0)?.takeIf { ll[0] != 0.0 || ll[1] != 0.0 },
                    longitude = ll?.getOrNull(1)?.takeIf { ll[0] != 0.0 || ll[1] != 0.0 },
                    altitude = exif.getAltitude(Double.NaN).takeUnless { it.isNaN() }
                )
            }
        }
        return meta
    }

    /**
     * EXIF strings can be padded with NUL characters, which are removed before trimming.
     */
    private fun clean(s: String?): String = s?.replace("\u0000", "")?.trim() ?: ""

    /**
     * Whole numbers print without decimals (2.0 gives "2"), others with one decimal (5.66 gives
     * "5.7"). Locale.US keeps the dot as the separator.
     */
    private fun trimNum(v: Double): String =
        if (v == v.roundToInt().toDouble()) v.roundToInt().toString()
        else String.format(java.util.Locale.US, "%.1f", v)

    /** 0.005 -> "1/200s"，2.5 -> "2.5s" */
    private fun formatExposure(v: Double): String = when {
        // This also covers a missing exposure tag, which reads as the default 0.0.
        v <= 0 -> ""
        // Below one second the value is shown as a reciprocal. For example, 0.004 gives 1/0.004 =
        // 250, so "1/250s".
        v >= 1 -> trimNum(v) + "s"
        else -> "1/" + (1.0 / v).roundToInt() + "s"
    }

    fun parseExifDate(value: String?): Long? {
        val s = value?.replace("\u0000", "")?.trim()
        // Dates starting with "0000" are an unset placeholder and give null.
        if (s.isNullOrEmpty() || s.startsWith("0000")) return null
        // Each pattern is tried in order, and the first that parses wins. The result is epoch
        // milliseconds, read in the device's default time zone.
        val pat = arrayOf("yyyy:MM:dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy:MM:dd")
        for (p in pat) {
            try {
                // A mismatch makes parse throw, which is caught so the next pattern is tried.
                return SimpleDateFormat(p, java.util.Locale.US).parse(s)?.time
            } catch (_: Throwable) {
            }
        }
        return null
    }
}
