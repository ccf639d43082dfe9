/*
 * Holds a parsed photo's size, orientation, file data, EXIF shooting settings and GPS coordinates
 * as one immutable value. Anything absent defaults to zero, an empty string or null, and the
 * getters derive timestamps through fallback chains.
 */
package com.dranotix.watermarkandroid.engine

/**
 * 照片解析后的元数据快照：EXIF + 宽高 + 文件信息。
 */
data class PhotoMeta(
    val width: Int = 0,
    val height: Int = 0,
    val orientationDegrees: Int = 0,   // 显示顺时针旋转角：0/90/180/270
    val orientationFlip: Boolean = false,
    val fileSize: Long = 0,
    val lastModified: Long? = null,    // 文件最后修改时间（毫秒）

    // EXIF
    val dateTimeOriginal: Long? = null, // 优先于 dateTime：拍摄时间（毫秒）
    val dateTime: Long? = null,         // 修改时间（毫秒）

    val make: String = "",
    val model: String = "",
    val artist: String = "",

    val exposure: String = "",         // 已格式化，如 "1/30s"
    val fNumber: String = "",          // 如 "f/1.8"
    val iso: String = "",              // 如 "800"（不带 "ISO" 前缀）
    val focalLength: String = "",      // 如 "24mm"

    val lens: String = "",

    // GPS（度）
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null
) {
    /**
     * GPS counts as present only when both latitude and longitude are non-null; altitude is not
     * checked.
     */
    val hasGps: Boolean get() = latitude != null && longitude != null

    /** 拍摄时间，缺省回退到修改时间、再到当前时间。 */
    val captureTime: Long get() = dateTimeOriginal ?: dateTime ?: lastModified ?: System.currentTimeMillis()
    /**
     * Unlike captureTime, this skips dateTimeOriginal. With only lastModified set, both return it.
     * With nothing set, each read returns the current clock time, so two reads can differ.
     */
    val modifiedTime: Long get() = dateTime ?: lastModified ?: System.currentTimeMillis()
}
