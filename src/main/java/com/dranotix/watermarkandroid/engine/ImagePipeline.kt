package com.dranotix.watermarkandroid.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.dranotix.watermarkandroid.engine.codec.BmpEncoder
import com.dranotix.watermarkandroid.engine.codec.GifEncoder
import com.dranotix.watermarkandroid.engine.codec.Png8Encoder
import com.dranotix.watermarkandroid.engine.codec.TiffEncoder
import com.dranotix.watermarkandroid.model.OutputFormat
import com.dranotix.watermarkandroid.model.OutputOptions
import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.model.ResizeMode
import com.dranotix.watermarkandroid.model.ResizeOptions
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Decoding, resizing, encoding and EXIF re-injection for output images. */
object ImagePipeline {

    private const val MAX_PIXELS = 48_000_000L  // safety cap for decode

    /** Decode + apply EXIF orientation, then this item's own rotate/flip. null on failure. */
    fun decode(context: Context, item: PhotoItem, meta: PhotoMeta, maxSide: Int? = null): Bitmap? {
        // EXIF 90 and 270 swap width and height, so the sample is sized against the upright
        // dimensions.
        val swap = meta.orientationDegrees == 90 || meta.orientationDegrees == 270
        var w = if (swap) meta.height else meta.width
        var h = if (swap) meta.width else meta.height
        var sample = 1
        if (w > 0 && h > 0) {
            // Halve the sample until the decoded pixel count fits MAX_PIXELS; e.g. 12000x8000 (96M
            // pixels) needs sample 2, giving 6000x4000 = 24M.
            while ((w.toLong() / sample) * (h / sample) > MAX_PIXELS) sample *= 2
            if (maxSide != null) {
                // Keep doubling only while the next halving still leaves the longer side at or
                // above maxSide, so the decode never drops below the requested size and the final
                // downscale comes from the matrix.
                while (max(w, h) / (sample * 2) >= maxSide) sample *= 2
            }
        }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A photo that can no longer be opened (deleted, or its permission revoked), a null stream
        // or a failed decode all end in null; callers must handle a missing bitmap.
        val src = runCatching {
            context.contentResolver.openInputStream(item.uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
        }.getOrNull() ?: return null

        val m = Matrix()
        // EXIF orientation goes first and the item's own edits after, because postRotate and
        // postScale compose in call order and the user's rotation is relative to the upright
        // image.
        if (meta.orientationDegrees != 0) m.postRotate(meta.orientationDegrees.toFloat())
        if (meta.orientationFlip) m.postScale(-1f, 1f)
        // Then this item's own rotation and flips.
        if (item.rotation % 360 != 0) m.postRotate(item.rotation.toFloat())
        if (item.flipH) m.postScale(-1f, 1f)
        if (item.flipV) m.postScale(1f, -1f)
        // Cap the longer side at maxSide.
        if (maxSide != null) {
            val s = maxSide.toFloat() / max(src.width, src.height)
            // Only shrink here; a photo smaller than maxSide keeps its size.
            if (s < 1f) m.postScale(s, s)
        }
        // An identity matrix skips the copy, so src is returned untouched.
        val oriented = if (m.isIdentity) src else {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true).also {
                // createBitmap can hand back the same instance, so src is recycled only when a new
                // bitmap was made.
                if (it !== src) src.recycle()
            }
        }

        // Always hand back a mutable ARGB_8888 bitmap.
        if (!(oriented.isMutable && oriented.config == Bitmap.Config.ARGB_8888)) {
            // The copy is needed for immutable results or other configs; the original is recycled
            // only when it is a different object.
            val c = oriented.copy(Bitmap.Config.ARGB_8888, true)
            if (c !== oriented) oriented.recycle()
            return c
        }
        return oriented
    }

    /**
     * Resize decision, all in bitmap coordinates. [ResizePlan.canvasW/H] is the output
     * canvas; [ResizePlan.dst] where the image lands on it.
     */
    fun plan(srcW: Int, srcH: Int, o: ResizeOptions): ResizePlan {
        val whole = ResizePlan(srcW, srcH, RectF(0f, 0f, srcW.toFloat(), srcH.toFloat()), pad = false)
        // Disabled resizing or an empty source gives the whole image unchanged.
        if (!o.enabled || srcW <= 0 || srcH <= 0) return whole
        if (o.byPercent) {
            val sw = o.percentWidth.coerceIn(1, 100)
            // With the lock on, height uses the width percentage, and it is clamped on the next
            // line.
            val sh = if (o.lockPercent) o.percentWidth else o.percentHeight
            // Integer math truncates; 1000 px at 33% gives 330, never less than 1.
            val w = max(1, srcW * sw / 100)
            val h = max(1, srcH * sh.coerceIn(1, 100) / 100)
            return ResizePlan(w, h, RectF(0f, 0f, w.toFloat(), h.toFloat()), pad = false)
        }
        val tw = o.width.coerceIn(1, 10000)
        val th = o.height.coerceIn(1, 10000)
        // Scale per axis to the target box; e.g. 4000x3000 into 800x800 gives sx 0.2, sy 0.267.
        val sx = tw / srcW.toFloat()
        val sy = th / srcH.toFloat()
        val fit = min(sx, sy)     // contain-fit: whole photo inside the box
        val fill = max(sx, sy)    // cover: box fully filled, excess cropped
        return when (o.mode) {
            ResizeMode.STRETCH -> ResizePlan(tw, th, RectF(0f, 0f, tw.toFloat(), th.toFloat()), pad = false)
            // Fit into the box, but never upscale.
            ResizeMode.MIN -> planScaled(srcW, srcH, min(fit, 1f))
            // Fill the box, center-crop the overflow on a box-sized canvas.
            ResizeMode.CROP -> planCentered(srcW, srcH, tw, th, fill, pad = false)
            // Fill the box; the canvas shrinks to the scaled photo.
            ResizeMode.MAX -> planScaled(srcW, srcH, fill)
            // Fit into the box, center on a padded box-sized canvas.
            ResizeMode.PAD -> planCentered(srcW, srcH, tw, th, fit, pad = true)
            // Like PAD, but never upscale.
            ResizeMode.BOX_PAD -> planCentered(srcW, srcH, tw, th, min(fit, 1f), pad = true)
        }
    }

    /** Photo scaled by [s], canvas shrinks to the photo. */
    private fun planScaled(srcW: Int, srcH: Int, s: Float): ResizePlan {
        val w = max(1, (srcW * s).roundToInt())
        val h = max(1, (srcH * s).roundToInt())
        return ResizePlan(w, h, RectF(0f, 0f, w.toFloat(), h.toFloat()), pad = false)
    }

    /** Photo scaled by [s], centered on a [tw]x[th] canvas (gutters / overflow). */
    private fun planCentered(
        srcW: Int, srcH: Int, tw: Int, th: Int, s: Float, pad: Boolean,
    ): ResizePlan {
        val w = srcW * s
        val h = srcH * s
        // Offsets go negative when the scaled photo overflows the box (CROP), which crops both
        // sides evenly.
        val left = (tw - w) / 2f
        val top = (th - h) / 2f
        return ResizePlan(tw, th, RectF(left, top, left + w, top + h), pad)
    }

    /** Place [src] per [plan], downscaling in halving steps first. */
    fun applyPlan(src: Bitmap, plan: ResizePlan, factor: Float, padColor: Int): Bitmap {
        // factor rescales the whole plan, canvas and dst alike, while keeping their proportions.
        val cw = max(1, (plan.canvasW * factor).roundToInt())
        val ch = max(1, (plan.canvasH * factor).roundToInt())
        val dst = android.graphics.RectF(
            plan.dst.left * factor, plan.dst.top * factor,
            plan.dst.right * factor, plan.dst.bottom * factor,
        )
        // Nothing to do: no padding and the image already fills the canvas 1:1.
        if (!plan.pad && cw == src.width && ch == src.height
            && dst.left == 0f && dst.top == 0f
            && dst.width().roundToInt() == cw && dst.height().roundToInt() == ch
        ) return src
        var cur = src
        // Each halving step keeps at least the target size, so the final filtered draw only
        // downscales by less than 2x; this avoids the aliasing of one large single-step shrink.
        // The size guard stops the loop on tiny bitmaps.
        while (cur.width / 2 >= dst.width() && cur.height / 2 >= dst.height() &&
            cur.width > 2 && cur.height > 2
        ) {
            val half = Bitmap.createScaledBitmap(cur, cur.width / 2, cur.height / 2, true)
            // src belongs to the caller and is never recycled here; only intermediate halves are.
            if (cur !== src) cur.recycle()
            cur = half
        }
        val out = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Without padding the canvas is left transparent, and gutters only appear in pad mode.
        if (plan.pad) canvas.drawColor(padColor)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        canvas.drawBitmap(cur, null, dst, paint)
        if (cur !== src) cur.recycle()
        return out
    }

    /** Flatten transparency onto white (JPEG has no alpha). */
    private fun opaque(bmp: Bitmap): Bitmap {
        // Bitmaps without alpha are returned as is; otherwise a new bitmap is returned and the
        // input is not recycled.
        if (!bmp.hasAlpha()) return bmp
        val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.drawBitmap(bmp, 0f, 0f, null)
        return out
    }

    @Throws(IOException::class)
    fun encode(bmp: Bitmap, format: OutputFormat, quality: Int, out: OutputStream) {
        // Quality is clamped to 10..100; PNG24 ignores it and always passes 100.
        val q = quality.coerceIn(10, 100)
        when (format) {
            OutputFormat.JPG -> opaque(bmp).compress(Bitmap.CompressFormat.JPEG, q, out)
            OutputFormat.PNG24 -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            OutputFormat.WEBP ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Lossless is exact; below 100 the quality slider means lossy.
                    val cf = if (q >= 100) Bitmap.CompressFormat.WEBP_LOSSLESS
                             else Bitmap.CompressFormat.WEBP_LOSSY
                    bmp.compress(cf, q, out)
                } else {
                    // Below API 30 only the deprecated WEBP constant exists.
                    @Suppress("DEPRECATION")
                    bmp.compress(Bitmap.CompressFormat.WEBP, q, out)
                }
            OutputFormat.PNG8 -> Png8Encoder.encode(bmp, out)
            OutputFormat.BMP -> BmpEncoder.encode(bmp, out)
            OutputFormat.GIF -> GifEncoder.encode(bmp, out)
            OutputFormat.TIFF -> TiffEncoder.encode(bmp, out)
        }
        // Flushing here pushes all buffered bytes through before the caller closes or reads the
        // stream.
        out.flush()
    }

    /**
     * EXIF is written only for the formats listed here; BMP, GIF and TIFF skip it.
     */
    fun supportsExif(format: OutputFormat): Boolean =
        format == OutputFormat.JPG || format == OutputFormat.PNG24 ||
            format == OutputFormat.PNG8 || format == OutputFormat.WEBP

    // Camera identification, kept even when EXIF removal is on.
    private val cameraTags = listOf(
        ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
        ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
    )
    /**
     * allTags starts with cameraTags, so both keep modes include camera identification.
     */
    private val allTags = cameraTags + listOf(
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
        ExifInterface.TAG_OFFSET_TIME_DIGITIZED,
        ExifInterface.TAG_SUBSEC_TIME, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
        ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT,
        ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT,
        ExifInterface.TAG_SOFTWARE,
        ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
        ExifInterface.TAG_APERTURE_VALUE, ExifInterface.TAG_SHUTTER_SPEED_VALUE,
        ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, ExifInterface.TAG_EXPOSURE_PROGRAM,
        ExifInterface.TAG_EXPOSURE_BIAS_VALUE, ExifInterface.TAG_METERING_MODE,
        ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
        ExifInterface.TAG_LENS_MAKE, ExifInterface.TAG_LENS_MODEL,
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
        ExifInterface.TAG_GPS_IMG_DIRECTION, ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
    )

    /** Re-inject EXIF onto the finished file: copy tags from the original, reset orientation,
     *  and set pixel dimensions to the new size. Best-effort: a failure never fails the save. */
    fun writeExif(
        context: Context, item: PhotoItem, file: File, options: OutputOptions,
        width: Int, height: Int,
    ) {
        if (!supportsExif(options.format)) return
        // If the original cannot be opened or parsed, the save goes ahead with no EXIF at all.
        val original = try {
            MetaReader.openOriginal(context, item.uri)?.use { ExifInterface(it) }
        } catch (_: Throwable) { return }
        try {
            val out = ExifInterface(file.absolutePath)
            // When removal is on, only make, model and date tags survive.
            val keep = if (options.removeExif) cameraTags else allTags
            if (original != null) {
                for (tag in keep) original.getAttribute(tag)?.let { out.setAttribute(tag, it) }
            }
            // Orientation is reset to 1 because decode already baked the rotation into the pixels;
            // keeping the old value would rotate the image twice.
            out.setAttribute(ExifInterface.TAG_ORIENTATION, "1") // pixels are now upright
            // Dimensions are taken from the new size, so tags copied from the original never
            // report the old size.
            out.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, width.toString())
            out.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, height.toString())
            out.saveAttributes()
        } catch (_: Throwable) {
            // Ignored: EXIF is best-effort.
        }
    }
}
