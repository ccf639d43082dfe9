package com.dranotix.watermarkandroid.model

import android.net.Uri

/**
 * 单张照片。
 */
data class PhotoItem(
    val id: Long,
    val uri: Uri,
    val name: String,
    // 相对源根目录的子目录
    val relativeDir: String = "",
    // 旋转角度 + 镜像
    val rotation: Int = 0,
    val flipH: Boolean = false,
    val flipV: Boolean = false,
)
