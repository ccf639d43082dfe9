package com.dranotix.watermarkandroid.engine

import android.content.Context
import android.graphics.Bitmap
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.OutputOptions
import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.model.PhotoLocation
import com.dranotix.watermarkandroid.model.WatermarkLayer
import java.io.File
import java.util.Locale

/** Per-photo work: decode→plan→render, and encoding the result to a file (with EXIF). */
object Processor {

    /** Stable per-photo seed for the renderer. */
    fun seedOf(item: PhotoItem): Long = item.name.hashCode().toLong() * 17 + item.relativeDir.hashCode()

    fun render(
        context: Context,
        item: PhotoItem,
        meta: PhotoMeta,
        layers: List<WatermarkLayer>,
        settings: AppSettings,
        location: PhotoLocation?,
    ): Bitmap {
        val decoded = ImagePipeline.decode(context, item, meta) ?: error("Cannot decode ${item.name}")
        val plan = ImagePipeline.plan(decoded.width, decoded.height, settings.resize)
        // Decoded is recycled only when the plan produced a new bitmap, since applyPlan may return
        // the same instance.
        val sized = ImagePipeline.applyPlan(decoded, plan, 1f, settings.resize.padColor)
            .also { if (it !== decoded) decoded.recycle() }
        val ctx = PlaceholderContext(
            fileName = item.name, meta = meta, location = location,
            locationFormat = settings.locationFormat,
            formats = TextFormats.from(settings, context),
        )
        // The seed depends only on name and folder, so re-rendering the same photo gives the same
        // output.
        val result = WatermarkRenderer.render(sized, layers, ctx, sized.width, seedOf(item))
        // The renderer may return its input unchanged; recycling it then would hand back a dead
        // bitmap.
        if (result.bitmap !== sized) sized.recycle()
        return result.bitmap
    }

    fun encodeTo(context: Context, item: PhotoItem, bmp: Bitmap, options: OutputOptions, file: File) {
        // The stream is closed before EXIF is written, so the encoded file is complete on disk
        // first.
        file.outputStream().use { ImagePipeline.encode(bmp, options.format, options.quality, it) }
        ImagePipeline.writeExif(context, item, file, options, bmp.width, bmp.height)
    }

    /** Final filename: the original stem, or the rename rule's result (with its number) when renaming is on. */
    fun outputName(item: PhotoItem, meta: PhotoMeta, settings: AppSettings, index: Int): String {
        val out = settings.output
        // A name without a dot keeps the whole name as stem and an empty original extension.
        val stem = item.name.substringBeforeLast('.', item.name)
        val origExt = item.name.substringAfterLast('.', "")
        val base = if (settings.rename.enabled) {
            // Numbering is begin plus index times step, e.g. begin 1, step 2, index 3 gives 7.
            Placeholders.rename(settings.rename.rule, item.name, meta, settings.rename.begin + index * settings.rename.step)
        } else stem
        val ext = out.format.ext
        // match if the original extension equals the current format's
        // (taking jpg/jpeg and tiff/tif as the same family)
        val sameFamily = origExt.equals(ext, true) ||
            (ext == "jpg" && origExt.equals("jpeg", true)) || (ext == "tiff" && origExt.equals("tif", true))
        // Case 1 forces upper, 2 forces lower; any other value keeps the original spelling only
        // for the same format family.
        val resolvedExt = when (out.extCase) {
            1 -> ext.uppercase(Locale.ROOT)
            2 -> ext.lowercase(Locale.ROOT)
            else -> if (sameFamily) origExt else ext // same family keeps the original spelling
        }
        return "$base.$resolvedExt"
    }
}
