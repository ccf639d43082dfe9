/*
 * Bundles an original and a processed bitmap with each one's size in bytes and its width and
 * height.
 */
package com.dranotix.watermarkandroid.ui

import android.graphics.Bitmap

data class CompareResult(
    val original: Bitmap,
    val processed: Bitmap,
    val originalBytes: Long,
    val processedBytes: Long,
    val originalW: Int,
    val originalH: Int,
    val processedW: Int,
    val processedH: Int
)
