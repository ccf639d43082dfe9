package com.dranotix.watermarkandroid.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dranotix.watermarkandroid.engine.RenderResult
import com.dranotix.watermarkandroid.ui.theme.LocalCanvasColor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The preview surface. It fits the photo into whatever space it's given (minus
 * [padding] on each side), centres it, and reports its on-screen geometry via
 * [content] so every overlay lines up with the real photo instead of the
 * surrounding area.
 *
 * With [backdrop] = true the area around the photo is filled with the canvas
 * colour and the photo gets slightly rounded corners; with [backdrop] = false
 * the area is left to the host to paint and the photo is clipped to a more
 * rounded card.
 */
@Composable
fun PhotoStage(
    result: RenderResult?,
    modifier: Modifier = Modifier,
    padding: Dp = 12.dp,
    backdrop: Boolean = true,
    content: @Composable BoxScope.(StageGeometry?) -> Unit = {},
) {
    val backdropModifier = if (backdrop) {
        modifier.background(LocalCanvasColor.current)
    } else {
        modifier
    }
    BoxWithConstraints(backdropModifier) {
        val density = LocalDensity.current
        val boxWidthPx = with(density) { maxWidth.toPx() }
        val boxHeightPx = with(density) { maxHeight.toPx() }
        val paddingPx = with(density) { padding.toPx() }

        // Fit the bitmap's real pixel size into the padded box, keeping its
        // aspect ratio, and centre it.
        val geometry = result?.let {
            val bitmap = it.bitmap
            // Taking the smaller ratio keeps both sides inside the padded box, and can scale up as
            // well as down. Example: a 1000×800 px box with 12 px padding leaves 976×776. A
            // 2000×1000 bitmap gives min(0.488, 0.776) = 0.488, so it is drawn 976×488 at left 12,
            // top 156.
            val scale = min(
                (boxWidthPx - 2f * paddingPx) / bitmap.width,
                (boxHeightPx - 2f * paddingPx) / bitmap.height,
            )
            val width = bitmap.width * scale
            val height = bitmap.height * scale
            StageGeometry(
                left = (boxWidthPx - width) / 2f,
                top = (boxHeightPx - height) / 2f,
                width = width,
                height = height,
                photoHeightFraction = it.photoHeightFraction,
            )
        }

        // geometry is null exactly when result is null; checking both lets each be used as
        // non-null below.
        if (result != null && geometry != null) {
            // FillBounds does no further fitting, since the size already keeps the bitmap's aspect
            // ratio.
            Image(
                bitmap = result.bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .offset { IntOffset(geometry.left.roundToInt(), geometry.top.roundToInt()) }
                    .size(
                        width = with(density) { geometry.width.toDp() },
                        height = with(density) { geometry.height.toDp() },
                    )
                    .clip(RoundedCornerShape(if (backdrop) 4.dp else 20.dp)),
                contentScale = ContentScale.FillBounds,
            )
        }

        // Called even with no result, passing null, so overlays can still draw on an empty stage.
        content(geometry)
    }
}
