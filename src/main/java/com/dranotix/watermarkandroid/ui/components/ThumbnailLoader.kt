package com.dranotix.watermarkandroid.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

private suspend fun loadThumbnail(
    context: Context,
    uri: Uri,
    sizePx: Int,
    key: String,
): ImageBitmap? = runCatching {
    // On Q and later the provider's own thumbnail is tried first; any failure falls back to manual
    // decoding.
    val bmp = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching { context.contentResolver.loadThumbnail(uri, Size(sizePx, sizePx), null) }.getOrNull()
    } else null) ?: run {
        // First pass reads only the dimensions, so no pixels are allocated.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // largest power-of-two sample that keeps the longer side at or above sizePx
        var sample = 1
        // Example: a 4000px side with sizePx 300 gives sample 8, decoding to 500px.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= sizePx) sample *= 2
        // The stream is reopened because the bounds pass consumed the first one.
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
    val img = bmp?.asImageBitmap()
    // Only successful decodes are cached, so a failed load is retried next time.
    if (img != null) thumbCache.put(key, img)
    img
}.getOrNull()
