/*
 * Draws the live preview by taking the export's resize plan for the photo's original size,
 * shrinking it to fit the preview, and drawing the layers on the result. ImagePipeline.plan gives
 * the full-size canvas and destination rect, and one factor scales both, so padding and frames
 * keep their proportions. WatermarkRenderer still gets the unscaled output width, so text is sized
 * as on the export. Without a photo item, a fixed name and seed stand in.
 */
package com.dranotix.watermarkandroid.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.LocationFormat
import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.model.PhotoLocation
import com.dranotix.watermarkandroid.model.WatermarkLayer
import kotlin.math.max

/**
 * Live preview: lays an already decoded, downscaled photo out as the export would (resize plan,
 * frames) and draws the layer stack with text sized as on the full output.
 */
object RenderPipeline {

    fun render(
        base: Bitmap,
        meta: PhotoMeta,
        location: PhotoLocation?,
        layers: List<WatermarkLayer>,
        settings: AppSettings,
        locationFormat: LocationFormat,
        context: Context,
        item: PhotoItem? = null,
        maxSide: Int = max(base.width, base.height),
    ): RenderResult {
        // 直接从照片自身的元信息估算输出布局
        val rotate = item?.rotation == 90 || item?.rotation == 270
        // A 90° or 270° rotation swaps the stored sides, so the plan is made for the upright size.
        val origW = if (rotate) meta.height else meta.width
        val origH = if (rotate) meta.width else meta.height
        // Metadata without a size (0) falls back to the decoded bitmap's size.
        val rw = if (origW > 0) origW else base.width
        val rh = if (origH > 0) origH else base.height

        val outPlan = ImagePipeline.plan(rw, rh, settings.resize)
        // Never above 1, so the preview is never enlarged; a 4000×3000 plan with maxSide 1000
        // gives 0.25, a 1000×750 canvas.
        val fit = minOf(1f, maxSide / max(outPlan.canvasW, outPlan.canvasH).toFloat())
        // Keeps a side of at least 1 pixel when scaling rounds it down to 0.
        val canvasW = (outPlan.canvasW * fit).toInt().coerceAtLeast(1)
        val canvasH = (outPlan.canvasH * fit).toInt().coerceAtLeast(1)
        val dst = RectF(outPlan.dst.left * fit, outPlan.dst.top * fit, outPlan.dst.right * fit, outPlan.dst.bottom * fit)
        val scaledPlan = outPlan.copy(canvasW = canvasW, canvasH = canvasH, dst = dst)

        val upright = ImagePipeline.applyPlan(base, scaledPlan, factor = 1f, padColor = settings.resize.padColor)
        // When applyPlan returns base itself, the layers are drawn on a mutable copy instead, so
        // base is left unchanged.
        val canvas = if (upright === base) base.copy(Bitmap.Config.ARGB_8888, true) else upright
        val ctx = PlaceholderContext(
            item?.name ?: "demo.jpg",
            meta,
            location,
            locationFormat,
            TextFormats.from(settings, context),
        )
        // 文字尺寸按未缩放的输出宽度计算
        return WatermarkRenderer.render(
            canvas,
            layers,
            ctx,
            outputWidth = outPlan.canvasW,
            seed = item?.let { Processor.seedOf(it) } ?: 7L,
        )
    }
}
