/*
 * Hands preview inputs to RenderPipeline.render, adding the view model's context and the location
 * format taken from the settings.
 */
package com.dranotix.watermarkandroid.ui

import android.graphics.Bitmap
import com.dranotix.watermarkandroid.engine.PhotoMeta
import com.dranotix.watermarkandroid.engine.RenderPipeline
import com.dranotix.watermarkandroid.engine.RenderResult
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.PhotoItem
import com.dranotix.watermarkandroid.model.PhotoLocation
import com.dranotix.watermarkandroid.model.WatermarkLayer

/**
 * Both item and location may be null and pass through unchanged; maxSide goes to the pipeline as
 * its last argument.
 */
suspend fun AppViewModel.renderPreviewResult(
    item: PhotoItem?,
    meta: PhotoMeta,
    base: Bitmap,
    settings: AppSettings,
    maxSide: Int,
    location: PhotoLocation?,
    layers: List<WatermarkLayer>,
): RenderResult =
    RenderPipeline.render(base, meta, location, layers, settings, settings.locationFormat, ctx, item, maxSide)
