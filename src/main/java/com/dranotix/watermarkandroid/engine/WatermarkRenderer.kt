/*
 * Composites watermark layers onto a photo bitmap. render walks the enabled layers in order. Each
 * text or image layer becomes a standalone stamp bitmap (textStamp or imageStamp), withEffects
 * wraps it with scatter, glow and shadow, and drawStamp places it as one anchored, custom or
 * random copy, a rotated tile grid or a lattice. Frame layers run afterwards, each returning a
 * taller bitmap with an info bar below the previous result. Decoded overlays and base typefaces
 * sit in shared caches across calls, and each layer draws with its own Random derived from the
 * render seed and layer id, so one seed reproduces the same scatter and random positions.
 */
package com.dranotix.watermarkandroid.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.LruCache
import com.dranotix.watermarkandroid.model.FrameLayer
import com.dranotix.watermarkandroid.model.ImageLayer
import com.dranotix.watermarkandroid.model.LayerEffects
import com.dranotix.watermarkandroid.model.LayerLayout
import com.dranotix.watermarkandroid.model.REFERENCE_SHORT_SIDE
import com.dranotix.watermarkandroid.model.TextLayer
import com.dranotix.watermarkandroid.model.WatermarkLayer
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Draws the layer stack onto the photo bitmap (in place), appends any frame bars,
 * and returns where each single-placed layer landed.
 *
 * Layer measurements are scaled by photo width / outputWidth, or by the shorter
 * photo side / 1080 when the layer's layout auto-resizes.
 */
object WatermarkRenderer {

    /**
     * Decoded overlays keyed by file path, bounded by pixel bytes via sizeOf rather than entry
     * count. loadOverlay returns the cached instance itself, which is why imageStamp copies it
     * before handing it on.
     */
    private val imageCache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * Holds only the unstyled base typeface per family string; bold and italic variants are
     * derived on every call. Access goes through synchronized in typeface because HashMap has no
     * locking of its own.
     */
    private val fontCache = HashMap<String, Typeface>()

    /**
     * Returns the cached bitmap when present. Otherwise it returns null for a missing file or
     * failed decode, and caches any successful decode.
     */
    fun loadOverlay(path: String): Bitmap? {
        imageCache.get(path)?.let { return it }
        val f = File(path)
        if (!f.exists()) return null
        // First pass reads only the image bounds so the sample size can be chosen before any
        // pixels are allocated.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        var s = 1
        // Sample size doubles while longest side / (2·s) is still at least 2000. Example: a 9000
        // px side gives s=2 (4500), then s=4 (2250), then stops at 1125, so it decodes at about
        // 2250 px. Images under 4000 px decode at full size.
        while (maxOf(opts.outWidth, opts.outHeight) / (s * 2) >= 2000) s *= 2
        val o = BitmapFactory.Options().apply { inSampleSize = s }
        val b = BitmapFactory.decodeFile(path, o) ?: return null
        imageCache.put(path, b)
        return b
    }

    /**
     * Maps the two flags to a Typeface style constant, then applies it to the cached base for this
     * family.
     */
    fun typeface(family: String, bold: Boolean, italic: Boolean): Typeface {
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        val base = synchronized(fontCache) {
            fontCache.getOrPut(family) {
                // A "file:" prefix means a font file path. If loading throws, the default typeface
                // is cached under that key, so the bad file is not retried on later calls.
                if (family.startsWith("file:"))
                    runCatching { Typeface.createFromFile(File(family.removePrefix("file:"))) }
                        .getOrDefault(Typeface.DEFAULT)
                else Typeface.create(family, Typeface.NORMAL)
            }
        }
        // The derived face may lack true bold or italic; textStamp checks isBold/isItalic and
        // falls back to fake bold and skew.
        return Typeface.create(base, style)
    }

    /**
     * Draws into base itself through Canvas(current), so base must be mutable. The result carries
     * the final bitmap, placements keyed by layer id, and base height divided by final height.
     */
    fun render(
        base: Bitmap,
        layers: List<WatermarkLayer>,
        ctx: PlaceholderContext,
        outputWidth: Int,
        seed: Long
    ): RenderResult {
        var current = base
        val canvas = Canvas(current)
        val placements = HashMap<String, Placement>()
        // Width-based scale: a 4000 px wide photo with outputWidth 1000 gives s=4. maxOf keeps a
        // zero or negative outputWidth from dividing by zero.
        val s = current.width.toFloat() / maxOf(1, outputWidth)
        // Best-effort: a single bad layer must not abort the whole render.
        for (layer in layers) {
            if (!layer.enabled) continue
            // Seeding from the layer id rather than list position keeps a layer's random output
            // stable when other layers are added or reordered.
            val rnd = Random(seed * 31L + layer.id.hashCode())
            // An exception skips just this layer, which then has no entry in placements.
            runCatching {
                when (layer) {
                    is TextLayer -> {
                        // With autoResize the scale ignores outputWidth and follows only the
                        // photo's shorter side.
                        val ls = if (layer.layout.autoResize) minOf(current.width, current.height) / REFERENCE_SHORT_SIDE else s
                        val text = Placeholders.expand(layer.text, ctx)
                        val stamp = textStamp(layer, text, ls)
                        // drawStamp returns null for tiled and lattice layouts, so only single
                        // placements are recorded. Text layers pass their color as the lattice
                        // color; image layers get the default white.
                        if (stamp != null) drawStamp(canvas, current.width, current.height, stamp, layer.effects, layer.layout, ls, rnd, layer.color)
                            ?.let { placements[layer.id] = it }
                    }
                    is ImageLayer -> {
                        val ls = if (layer.layout.autoResize) minOf(current.width, current.height) / REFERENCE_SHORT_SIDE else s
                        val stamp = imageStamp(layer, ls)
                        if (stamp != null) drawStamp(canvas, current.width, current.height, stamp, layer.effects, layer.layout, ls, rnd)
                            ?.let { placements[layer.id] = it }
                    }
                    is FrameLayer -> { /* composed below */ }
                }
            }
        }
        // Frames run after every stamp so the bars are never covered. Each frame wraps the
        // previous result, so several frames stack downward in list order, and a failing frame
        // leaves the bitmap unchanged.
        layers.filterIsInstance<FrameLayer>().filter { it.enabled }.forEach { fl ->
            current = runCatching { frame(current, fl, ctx) }.getOrDefault(current)
        }
        // Example ratio: a 3000 px tall photo with one 300 px bar gives 3000/3300 ≈ 0.909.
        return RenderResult(current, placements, base.height.toFloat() / current.height)
    }

    // ---------- text layer ----------

    private fun textStamp(layer: TextLayer, text: String, s: Float): Bitmap? {
        // Blank text yields no stamp, so the layer gets no placement.
        if (text.isBlank()) return null
        val size = (layer.fontSize * s).coerceAtLeast(2f)
        val tf = typeface(layer.fontFamily, layer.bold, layer.italic)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = tf; textSize = size; color = layer.color
            isUnderlineText = layer.underline
            // Fake bold and a -0.25 skew stand in when the resolved typeface lacks the requested
            // style.
            if (layer.bold && !tf.isBold) isFakeBoldText = true
            if (layer.italic && !tf.isItalic) textSkewX = -0.25f
        }
        val spanned = SpannableString(text).apply {
            if (layer.firstLineScale != 1f) {
                // The first-line span ends at the first newline, or covers the whole text if there
                // is none. nl > 0 skips it when the text begins with a newline.
                val nl = text.indexOf('\n').let { if (it < 0) text.length else it }
                if (nl > 0) setSpan(RelativeSizeSpan(layer.firstLineScale), 0, nl, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val fx = layer.effects
        val outlined = fx.stroke || fx.hollow
        // Outlines get at least 1 px even when the scaled stroke width rounds toward zero.
        val strokePx = if (outlined) maxOf(1f, fx.strokeWidth * s) else 0f

        // Layout width is the widest line's natural width plus a stroke on each side and 2 px.
        // Lines therefore break only at the text's own newlines, and outlines are not clipped.
        val contentW = ceil(StaticLayout.getDesiredWidth(spanned, paint) + strokePx * 2 + 2).toInt()
        // align 1 centers, 2 aligns opposite, and any other value aligns normal.
        val align = when (layer.align) {
            1 -> Layout.Alignment.ALIGN_CENTER
            2 -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        val sl = StaticLayout.Builder.obtain(spanned, 0, spanned.length, paint, contentW)
            .setAlignment(align).setLineSpacing(0f, layer.lineSpacing).setIncludePad(true).build()

        // Background padding is half the font size on every side. The accent bar is 16% of the
        // font size wide (at least 2 px), with a half-size gap before the text.
        val pad = if (layer.background) size * 0.5f else 0f
        val barW = if (layer.accentBar) maxOf(2f, size * 0.16f) else 0f
        val barGap = if (layer.accentBar) size * 0.5f else 0f
        val w = ceil(pad * 2 + barW + barGap + contentW).toInt()
        val h = ceil(pad * 2 + sl.height).toInt()
        // Rejects empty sizes and anything over 60M pixels, which would be about 240 MB at 4 bytes
        // per ARGB_8888 pixel.
        if (w <= 0 || h <= 0 || w.toLong() * h > 60_000_000L) return null
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        if (layer.background) {
            p.color = layer.backgroundColor
            val r = layer.backgroundRadius * s
            c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, p)
        }
        if (layer.accentBar) {
            p.color = layer.accentColor
            // The bar runs down the padded left edge, inset 12% of the font size from the top and
            // 8% from the bottom.
            val bar = RectF(pad, pad + size * 0.12f, pad + barW, h - pad - size * 0.08f)
            c.drawRoundRect(bar, barW / 2f, barW / 2f, p)
        }

        // The origin moves past padding, bar, gap and one stroke width, so the left edge of an
        // outline stays inside the bitmap.
        c.translate(pad + barW + barGap + strokePx, pad)
        if (outlined) {
            paint.style = Paint.Style.STROKE
            paint.strokeJoin = Paint.Join.ROUND
            // The layout draws with this same TextPaint object, so changing its style and color
            // between draws changes each pass. Hollow draws only the outline, in the stroke color
            // if stroke is on, otherwise in the text color.
            if (fx.hollow) {
                paint.strokeWidth = strokePx; paint.color = if (fx.stroke) fx.strokeColor else layer.color
                sl.draw(c)
            } else {
                // The stroke is doubled because the fill drawn on top hides its inner half,
                // leaving strokePx of outline visible outside the glyphs.
                paint.strokeWidth = strokePx * 2; paint.color = fx.strokeColor
                sl.draw(c)
                paint.style = Paint.Style.FILL; paint.color = layer.color
                sl.draw(c)
            }
        } else {
            sl.draw(c)
        }
        return bmp
    }

    // ---------- image layer ----------

    private fun imageStamp(layer: ImageLayer, s: Float): Bitmap? {
        // A missing path or failed decode yields no stamp.
        val path = layer.path ?: return null
        val src = loadOverlay(path) ?: return null
        // Both sides are scaled and kept at least 1 px, so a zero size still produces a bitmap.
        val w = (layer.width * s).roundToInt().coerceAtLeast(1)
        val h = (layer.height * s).roundToInt().coerceAtLeast(1)
        if (w.toLong() * h > 60_000_000L) return null
        val scaled = Bitmap.createScaledBitmap(src, w, h, true)
        // same size returns the cached instance itself; copy it so the cache entry is never handed out
        return if (scaled === src) scaled.copy(Bitmap.Config.ARGB_8888, true) else scaled
    }

    // ---------- effects pipeline applied to a stamp ----------

    private fun scatter(src: Bitmap, fx: LayerEffects, s: Float, rnd: Random): Bitmap {
        // Works on a mutable copy. Random transparent holes erode it, then dots colored from the
        // intact source are splattered around.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val w = out.width; val h = out.height
        val r = maxOf(0.8f, fx.scatterSize * s * 1.1f)
        // Count = area × amount% / hole area × 0.45, capped at 40000. Example: a 200×100 stamp at
        // 50% with r=2 gives 10000/12.57 ≈ 796, then ×0.45 = 358 holes and 179 color samples.
        val count = ((w.toFloat() * h * fx.scatterAmount / 100f) / (PI.toFloat() * r * r) * 0.45f)
            .toInt().coerceIn(0, 40_000)
        // CLEAR mode sets covered pixels fully transparent rather than painting a color.
        val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        repeat(count) {
            val x = rnd.nextFloat() * w; val y = rnd.nextFloat() * h
            canvas.drawCircle(x, y, r * (0.4f + rnd.nextFloat() * 0.9f), clear)
        }
        val colorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        repeat(count / 2) {
            val sx = rnd.nextInt(w); val sy = rnd.nextInt(h)
            // Samples come from src, not the eroded copy, so holes never supply colors. Only
            // pixels with alpha above 60 splatter, each displaced up to ±3r on both axes.
            val px = src.getPixel(sx, sy)
            if (Color.alpha(px) > 60) {
                colorPaint.color = px
                val dx = sx + (rnd.nextFloat() - 0.5f) * r * 6
                val dy = sy + (rnd.nextFloat() - 0.5f) * r * 6
                canvas.drawCircle(dx, dy, r * (0.25f + rnd.nextFloat() * 0.45f), colorPaint)
            }
        }
        return out
    }

    /** Wraps the stamp with shadow/glow, returning the bitmap and its padding (each side). */
    private fun withEffects(stamp: Bitmap, fx: LayerEffects, s: Float, rnd: Random): Pair<Bitmap, Int> {
        // Scatter runs first so glow and shadow follow the eroded outline.
        val core = if (fx.scatter) scatter(stamp, fx, s, rnd) else stamp
        if (!fx.shadow && !fx.glow) return core to 0

        val blur = (if (fx.shadow) fx.shadowBlur * s else 0f)
        val depth = (if (fx.shadow) fx.shadowDepth * s else 0f)
        val glowR = (if (fx.glow) fx.glowRadius * s else 0f)
        // Padding covers blur on both sides plus the shadow offset, or twice the glow radius, plus
        // 2 px. Example: blur 4 and depth 6 at s=1 give 4·2+6 = 14, so pad is 16 on each side.
        val pad = (ceil(maxOf(blur * 2 + depth, glowR * 2)).toInt() + 2)
        val w = core.width + pad * 2
        val h = core.height + pad * 2
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // extractAlpha writes the mask's offset from core here, negative when blur grows it. Both
        // passes reuse the array.
        val alphaOffset = IntArray(2)

        val accent = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (fx.glow) {
            // The radius is kept at least 0.5 because BlurMaskFilter needs a positive radius.
            val gp = Paint().apply { maskFilter = BlurMaskFilter(maxOf(0.5f, glowR), BlurMaskFilter.Blur.NORMAL) }
            val alpha = core.extractAlpha(gp, alphaOffset)
            accent.color = fx.glowColor; accent.alpha = (fx.glowOpacity.coerceIn(0f, 1f) * 255).roundToInt()
            // The same glow mask is drawn twice at the same spot with the same paint, stacking its
            // alpha.
            canvas.drawBitmap(alpha, (alphaOffset[0] + pad).toFloat(), (alphaOffset[1] + pad).toFloat(), accent)
            canvas.drawBitmap(alpha, (alphaOffset[0] + pad).toFloat(), (alphaOffset[1] + pad).toFloat(), accent)
            alpha.recycle()
        }
        if (fx.shadow) {
            // Blurs under 0.5 px are skipped and the shadow stays hard-edged.
            val sp = Paint().apply { if (blur >= 0.5f) maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) }
            val alpha = core.extractAlpha(sp, alphaOffset)
            // Direction is in degrees with y negated: 0° points right and 90° points up. Example:
            // 45° at depth 10 gives dx≈7.07, dy≈-7.07.
            val rad = Math.toRadians(fx.shadowDirection.toDouble())
            val dx = (cos(rad) * depth).toFloat()
            val dy = (-sin(rad) * depth).toFloat()
            accent.color = fx.shadowColor; accent.alpha = (fx.shadowOpacity.coerceIn(0f, 1f) * 255).roundToInt()
            canvas.drawBitmap(alpha, (alphaOffset[0] + pad) + dx, (alphaOffset[1] + pad) + dy, accent)
            alpha.recycle()
        }
        // The core is drawn last, at the pad offset, so glow and shadow sit beneath it.
        canvas.drawBitmap(core, pad.toFloat(), pad.toFloat(), null)
        return out to pad
    }

    // ---------- placement ----------

    /**
     * Lattice: stamps and small diamond markers alternate on a checkerboard grid,
     * crossed by dashed diagonal lines.
     */
    private fun drawLattice(
        canvas: Canvas, w: Int, h: Int, full: Bitmap, cw: Float, ch: Float,
        layout: LayerLayout, s: Float, paint: Paint, latticeColor: Int
    ) {
        // Cell = max(1.6×stamp width, 3×height) + spacing, at least 24. Example: a 200×40 stamp
        // with spacing 20 at s=1 gives 340, so half is 170. Widths here exclude effect padding.
        val cell = maxOf(maxOf(cw * 1.6f, ch * 3f) + layout.tileSpacing * s, 24f)
        val half = cell / 2f
        val rad = maxOf(2.5f, 5f * s)

        val cx = w / 2f; val cy = h / 2f
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = maxOf(1f, s * 1.4f)
            color = latticeColor
            // Lines use three quarters of the stamp paint's alpha; markers use the full alpha.
            alpha = paint.alpha * 3 / 4
            // dash lengths scale with the layer scale
            pathEffect = DashPathEffect(floatArrayOf(10f * s, 7f * s), 0f)
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = latticeColor; alpha = paint.alpha }

        val diag = hypot(w.toFloat(), h.toFloat())
        // Enough half-cell steps to cover the canvas diagonal in every direction from the centre
        // at any rotation, plus 2.
        val n = ceil(diag / half).toInt() + 2

        canvas.save()
        canvas.rotate(layout.rotation.toFloat(), cx, cy)
        // two families of dashed diagonals forming a diamond grid
        for (i in -n..n) {
            val off = i * cell
            // Both families run at ±45°, spaced one cell apart vertically, and span 2·diag so they
            // always cross the rotated canvas.
            canvas.drawLine(cx - diag, cy - diag + off, cx + diag, cy + diag + off, line)
            canvas.drawLine(cx - diag, cy + diag + off, cx + diag, cy - diag + off, line)
        }
        // diamond markers on even cells, stamps on odd cells
        val diamond = Path()
        for (j in -n..n) for (i in -n..n) {
            val x = cx + i * half
            val y = cy + j * half
            // Grid points with i+j even lie on line intersections, because (j−i)·half is a
            // multiple of cell exactly when i+j is even. Diamonds sit on the crossings and stamps
            // sit in the cell centres. A negative odd sum gives −1 and still lands in the stamp
            // branch.
            if ((i + j) % 2 == 0) {
                diamond.reset()
                diamond.moveTo(x, y - rad); diamond.lineTo(x + rad, y)
                diamond.lineTo(x, y + rad); diamond.lineTo(x - rad, y); diamond.close()
                canvas.drawPath(diamond, fill)
            } else {
                canvas.drawBitmap(full, x - full.width / 2f, y - full.height / 2f, paint)
            }
        }
        canvas.restore()
    }

    private fun drawStamp(
        canvas: Canvas, w: Int, h: Int, stamp: Bitmap, fx: LayerEffects,
        layout: LayerLayout, s: Float, rnd: Random, latticeColor: Int = Color.WHITE
    ): Placement? {
        val baseW = stamp.width.toFloat(); val baseH = stamp.height.toFloat()
        // Effect padding is dropped; placement and bounds use the pre-effect stamp size.
        val (full, _) = withEffects(stamp, fx, s, rnd)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // Opacity is clamped to 1..100 and mapped to alpha: 50 gives 127.5, which rounds to
            // 128.
            alpha = (layout.opacity.coerceIn(1, 100) * 255 / 100f).roundToInt()
        }
        val rot = layout.rotation.toFloat()

        // Lattice takes effect only together with tile, and neither tiled mode reports a
        // placement.
        if (layout.tile && layout.lattice) {
            drawLattice(canvas, w, h, full, baseW, baseH, layout, s, paint, latticeColor)
            return null
        }

        if (layout.tile) {
            // Pitch is stamp size plus a gap of at least 1 px, and at least 4 px. Rows and columns
            // reach half the diagonal from the centre, so the rotated grid still fills the
            // corners.
            val gap = maxOf(1f, layout.tileSpacing * s)
            val cw = maxOf(4f, baseW + gap); val ch = maxOf(4f, baseH + gap)
            val diag = hypot(w.toDouble(), h.toDouble()).toFloat() / 2
            val cols = ceil(diag / cw).toInt() + 1; val rows = ceil(diag / ch).toInt() + 1
            canvas.save(); canvas.rotate(rot, w / 2f, h / 2f)
            for (r in -rows..rows) for (c in -cols..cols) {
                canvas.drawBitmap(full, w / 2f + c * cw - full.width / 2f,
                    h / 2f + r * ch - full.height / 2f, paint)
            }
            canvas.restore()
            return null
        }

        // anchored / random single placement
        val rad = Math.toRadians(rot.toDouble())
        // Axis-aligned box of the rotated stamp: a 200×50 stamp at 90° gives bboxW 50 and bboxH
        // 200.
        val bboxW = (abs(cos(rad) * baseW) + abs(sin(rad) * baseH)).toFloat()
        val bboxH = (abs(sin(rad) * baseW) + abs(cos(rad) * baseH)).toFloat()
        val margin = layout.margin * s

        val px = layout.customX; val py = layout.customY
        val (cx, cy) = when {
            // Custom coordinates win over random and anchor, but only when both are set.
            px != null && py != null -> {
                // custom position given as fractions of the photo size
                px * w to py * h
            }
            layout.random -> {
                // The random centre keeps the rotated box inside the margins. An axis too small to
                // fit it falls back to the photo centre on that axis.
                val maxX = w - margin * 2 - bboxW; val maxY = h - margin * 2 - bboxH
                (if (maxX > 0) margin + bboxW / 2 + rnd.nextFloat() * maxX else w / 2f) to
                    (if (maxY > 0) margin + bboxH / 2 + rnd.nextFloat() * maxY else h / 2f)
            }
            else -> {
                // Anchors form a row-major 3×3 grid: 0 is top-left, 4 the centre and 8
                // bottom-right. Out-of-range values clamp to the ends.
                val anchor = layout.anchor.coerceIn(0, 8)
                val col = anchor % 3; val row = anchor / 3
                val cx = when (col) { 0 -> margin + bboxW / 2; 1 -> w / 2f; else -> w - margin - bboxW / 2 }
                val cy = when (row) { 0 -> margin + bboxH / 2; 1 -> h / 2f; else -> h - margin - bboxH / 2 }
                cx to cy
            }
        }

        // Rotation is about the placement centre, so the rotated box computed above stays centred
        // at cx, cy.
        canvas.save(); canvas.translate(cx, cy); canvas.rotate(rot)
        canvas.drawBitmap(full, -full.width / 2f, -full.height / 2f, paint)
        canvas.restore()
        // The centre and the unrotated, pre-effect size are returned as fractions of the photo,
        // for example a 400 px stamp on a 4000 px wide photo gives width 0.1.
        return Placement(cx / w, cy / h, baseW / w, baseH / h, rot)
    }

    // ---------- frame (informational bottom bar) ----------

    private fun frame(base: Bitmap, layer: FrameLayer, ctx: PlaceholderContext): Bitmap {
        val w = base.width
        // Bar height is the clamped 3–40% of the shorter side, at least 8 px. Example: 4000×3000
        // at 10% gives 300.
        val bh = (minOf(w, base.height) * layer.heightPercent.coerceIn(3, 40) / 100f).roundToInt().coerceAtLeast(8)
        val out = Bitmap.createBitmap(w, base.height + bh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The incoming image is copied unchanged to the top, and the bar fills the added rows
        // below it.
        canvas.drawBitmap(base, 0f, 0f, null)
        canvas.drawRect(0f, base.height.toFloat(), w.toFloat(), (base.height + bh).toFloat(),
            Paint().apply { color = layer.backgroundColor })

        // Placeholders are expanded and newlines flattened, so each field draws as a single line.
        fun line(s: String) = Placeholders.expand(s, ctx).replace('\n', ' ').trim()
        val leftT = line(layer.leftTitle); val leftS = line(layer.leftSubtitle)
        val rightT = line(layer.rightTitle); val rightS = line(layer.rightSubtitle)

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = typeface(layer.fontFamily, true, false)
            // Text sizes follow the bar height: titles at 24% and subtitles at 16.5%.
            textSize = bh * 0.24f; color = layer.textColor
        }
        val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = typeface(layer.fontFamily, false, false)
            textSize = bh * 0.165f; color = layer.secondaryColor
        }
        val margin = bh * 0.42f
        // Capping each block at w/2 − 1.2·margin leaves a gap of 0.4·margin between the left and
        // right blocks at the centre.
        val maxW = w / 2f - margin * 1.2f

        // Draws a title/subtitle block and returns its widest line.
        fun drawBlock(title: String, sub: String, alignRight: Boolean): Float {
            val t = TextUtils.ellipsize(title, titlePaint, maxW, TextUtils.TruncateAt.END).toString()
            val ss = TextUtils.ellipsize(sub, subPaint, maxW, TextUtils.TruncateAt.END).toString()
            val th = titlePaint.fontMetrics.let { it.descent - it.ascent }
            val sh = subPaint.fontMetrics.let { it.descent - it.ascent }
            val gap = bh * 0.06f
            // The block is centred vertically using only the lines present. The gap counts only
            // when both title and subtitle exist.
            val total = (if (t.isNotEmpty()) th else 0f) + (if (ss.isNotEmpty()) sh else 0f) + if (t.isNotEmpty() && ss.isNotEmpty()) gap else 0f
            var y = base.height + (bh - total) / 2f
            val blockW = maxOf(
                if (t.isNotEmpty()) titlePaint.measureText(t) else 0f,
                if (ss.isNotEmpty()) subPaint.measureText(ss) else 0f
            )
            val align = if (alignRight) Paint.Align.RIGHT else Paint.Align.LEFT
            // Alignment is set on the shared paints on every call, so each block draws with its
            // own side's alignment.
            titlePaint.textAlign = align; subPaint.textAlign = align
            val x = if (alignRight) w - margin else margin
            // Baselines sit at y minus ascent, which is negative, so the top of each line starts
            // at y.
            if (t.isNotEmpty()) { canvas.drawText(t, x, y - titlePaint.fontMetrics.ascent, titlePaint); y += th + gap }
            if (ss.isNotEmpty()) canvas.drawText(ss, x, y - subPaint.fontMetrics.ascent, subPaint)
            return blockW
        }
        drawBlock(leftT, leftS, false)
        // Only the right block's width is used, to position the divider.
        val rightW = drawBlock(rightT, rightS, true)

        if (layer.divider && rightW > 0f) {
            // divider just left of the right block
            val dx = w - margin - rightW - bh * 0.3f
            val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = layer.secondaryColor; alpha = 110; strokeWidth = maxOf(1f, bh * 0.012f)
            }
            canvas.drawLine(dx, base.height + bh * 0.28f, dx, base.height + bh * 0.72f, dp)
        }
        return out
    }
}
