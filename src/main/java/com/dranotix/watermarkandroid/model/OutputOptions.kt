/*
 * Holds export settings as one immutable value; by default it writes JPG at quality 90 without
 * keeping dates, clearing EXIF or overwriting.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization fills in any field missing from encoded
 * input.
 */
@Serializable
data class OutputOptions(
    val format: OutputFormat = OutputFormat.JPG,
    /** 输出品质 */
    val quality: Int = 90,
    /** 扩展名大小写 */
    val extCase: Int = 0,
    /** 保存文件夹的 uri */
    val folderUri: String? = null,
    /** 保存文件夹显示名 */
    val folderLabel: String? = null,
    /** 保持日期 */
    val keepDate: Boolean = false,
    /** 清除 EXIF */
    val removeExif: Boolean = false,
    /** 同名文件覆盖 */
    val overwrite: Boolean = false,
)
