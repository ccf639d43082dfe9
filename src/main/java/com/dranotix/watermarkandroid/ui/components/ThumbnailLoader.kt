/*
 * Shows a photo thumbnail, taken from thumbCache when present and otherwise decoded on the IO
 * dispatcher. The cache key combines the URI with the pixel size, so each density gets its own
 * entry. loadThumbnail first tries the system thumbnail on Android Q and later. It then falls back
 * to a subsampled BitmapFactory decode and caches any bitmap it gets. Any failure yields null,
 * which leaves only the background box visible.
 */
package com.dranotix.watermarkandroid.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Square photo thumbnail, loaded off the main thread and cached; [rotation] turns it clockwise. */
@Composable
fun Thumbnail(uri: Uri, modifier: Modifier = Modifier, rotation: Int = 0) {
    val context = LocalContext.current
    // Target edge of 112 dp in pixels, for example 336 px at density 3.
    val sizePx = with(LocalDensity.current) { 112.dp.roundToPx() }
    val key = "$uri@$sizePx"
    // Seeded with the cached bitmap so a cache hit draws on first composition; the producer
    // restarts whenever the key changes.
    val image by produceState(thumbCache.get(key), key) {
        if (value == null) value = withContext(Dispatchers.IO) { loadThumbnail(context, uri, sizePx, key) }
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest)) {
        image?.let {
            Image(it, null, Modifier.fillMaxSize().rotate(rotation.toFloat()), contentScale = ContentScale.Crop)
        }
    }
}

private suspend fun loadThumbnail(
    context: Context,
    uri: Uri,
    sizePx: Int,
    key: String,
): ImageBitmap? = runCatching {
    // ContentResolver.loadThumbnail exists only from API 29; its errors are caught so the decode
    // fallback still runs.
    val bmp = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching { context.contentResolver.loadThumbnail(uri, Size(sizePx, sizePx), null) }.getOrNull()
    } else null) ?: run {
        // The first pass reads only the image dimensions and allocates no pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // largest power-of-two sample that keeps the longer side at or above sizePx
        var sample = 1
        // Example: for 4000×3000 and sizePx 336, 4000/2, 4000/4 and 4000/8 all stay at or above
        // 336, while 4000/16 = 250 does not, so sample ends at 8.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= sizePx) sample *= 2
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
    val img = bmp?.asImageBitmap()
    // Null results are not cached, so a later composition tries the load again.
    if (img != null) thumbCache.put(key, img)
    img
}.getOrNull()
