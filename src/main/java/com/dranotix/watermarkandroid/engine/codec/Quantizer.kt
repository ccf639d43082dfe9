/*
 * Reduces ARGB pixels to a palette plus one palette index per pixel. Opaque colours are first
 * keyed at 5 bits per channel and counted. If the distinct keys fit the budget, each key becomes
 * an entry; otherwise median cut groups the keys into buckets whose count-weighted means become
 * the entries. lutIndex maps each key to its entry, and pixels with alpha below 128 take a
 * transparent slot appended after the opaque entries.
 */
package com.dranotix.watermarkandroid.engine.codec

/**
 * 最大 [maxColors] 色へ減色（median-cut モデル）＋ ピクセルのインデックス化。
 * 透明画素を扱う場合、透明色用に 1 エントリ予約し、アルファ 128 未満のピクセルが透明色スロットを使う。
 * アルファ 128 以上のピクセルは通常パレットに量子化される（アルファ階調は再現しない）。
 */
object Quantizer {

    fun quantize(pixels: IntArray, maxColors: Int = 256, withTransparency: Boolean): Quantized {
        val hasTransparency = withTransparency && pixels.any { (it ushr 24) < 128 }
        // One slot is held back so that the opaque entries plus the transparent slot stay within
        // maxColors.
        val colorBudget = if (hasTransparency) maxColors - 1 else maxColors

        // 5bit/ch (0..31) に丸めた代表色ごとの出現数
        val counts = IntArray(1 shl 15)
        for (p in pixels) {
            if (hasTransparency && (p ushr 24) < 128) continue
            counts[key(p)]++
        }
        // Distinct keys in ascending order; this is empty when every pixel is transparent or
        // pixels is empty.
        val used = counts.indices.filter { counts[it] > 0 }.toIntArray()

        val lutIndex = IntArray(1 shl 15) // key -> 通常パレットインデックス（不透明色用）
        var palette: IntArray

        if (used.size <= colorBudget) {
            // そのまま使う（5bit キーを 8bit へ展開）
            palette = IntArray(used.size)
            for (i in used.indices) {
                lutIndex[used[i]] = i
                palette[i] = expand(used[i])
            }
        } else {
            // ── Median-cut：最も重い（出現数総和が最大の）バケットを 2 分割するのを、バケット数が colorBudget に達するまで繰り返す ──
            val buckets = ArrayList<IntArray>()
            buckets.add(used)
            while (buckets.size < colorBudget) {
                var bestIdx = -1
                var bestScore = -1L
                for (i in buckets.indices) {
                    val b = buckets[i]
                    if (b.size < 2) continue
                    // 分割候補＝ピクセル数を weight とするバケットの重み（出現回数の総和）で重みづけ
                    var w = 0L
                    for (c in b) w += counts[c]
                    if (w > bestScore) { bestScore = w; bestIdx = i }
                }
                if (bestIdx < 0) break
                val b = buckets[bestIdx]
                // 最も広がりの大きいチャンネルで並べ替え → 重み中央で分割
                val ch = widestChannel(b)
                val sorted = b.sortedBy { channel(it, ch) }.toIntArray()
                var total = 0L
                for (c in sorted) total += counts[c]
                var acc = 0L
                var split = 1
                for (i in sorted.indices) {
                    acc += counts[sorted[i]]
                    // Cuts at the first key where the running count reaches half the total,
                    // clamped so neither half is empty. For example, counts 1, 1, 10 give split 2.
                    if (acc >= total / 2) { split = (i + 1).coerceIn(1, sorted.size - 1); break }
                }
                buckets[bestIdx] = sorted.copyOfRange(0, split)
                buckets.add(sorted.copyOfRange(split, sorted.size))
            }
            // 各バケット＝1 パレットエントリ（重み付き平均、5bit → 8bit へ展開）
            palette = IntArray(buckets.size)
            for (bi in buckets.indices) {
                var sr = 0L; var sg = 0L; var sb = 0L; var sw = 0L
                for (c in buckets[bi]) {
                    val w = counts[c].toLong()
                    val r = (c shr 10) and 31
                    val g = (c shr 5) and 31
                    val b = c and 31
                    sr += r * w; sg += g * w; sb += b * w; sw += w
                    lutIndex[c] = bi
                }
                // Averages the 5-bit channels weighted by count and scales the result to 8 bits;
                // maxOf keeps the divisor non-zero.
                val mr = (sr * 255 / (31 * maxOf(1L, sw))).toInt()
                val mg = (sg * 255 / (31 * maxOf(1L, sw))).toInt()
                val mb = (sb * 255 / (31 * maxOf(1L, sw))).toInt()
                palette[bi] = (0xFF shl 24) or (mr shl 16) or (mg shl 8) or mb
            }
        }

        // The transparent slot sits right after the opaque entries, so it is index 255 only when
        // all 255 opaque slots are used.
        val transparentIndex = if (hasTransparency) palette.size else -1
        if (hasTransparency) palette = palette + 0 // 透明色スロットのダミー(黒)を末尾に追加

        // 各ピクセルをインデックス化
        val indices = ByteArray(pixels.size)
        for (i in pixels.indices) {
            val p = pixels[i]
            // The byte keeps only the low 8 bits, so index 200 is stored as -56, and the GIF
            // encoder masks it back.
            indices[i] = if (hasTransparency && (p ushr 24) < 128) {
                transparentIndex.toByte()
            } else {
                lutIndex[key(p)].toByte()
            }
        }
        // The palette can only be empty here when pixels is empty, and then a single black entry
        // is returned.
        return Quantized(if (palette.isEmpty()) intArrayOf(0xFF000000.toInt()) else palette, indices, transparentIndex)
    }

    /** ARGB ピクセルを 5bit/ch のキー（r を 10bit、g を 5bit シフト、b は下位 5bit）に丸める。 */
    private fun key(p: Int): Int =
        ((p shr 19) and 31 shl 10) or ((p shr 11) and 31 shl 5) or ((p shr 3) and 31)

    /** 5bit キーを 8bit に展開した不透明 ARGB。 */
    private fun expand(k: Int): Int {
        // Scales 0..31 back to 0..255, so 31 maps to 255 and 16 maps to 131.
        val r = ((k shr 10) and 31) * 255 / 31
        val g = ((k shr 5) and 31) * 255 / 31
        val b = (k and 31) * 255 / 31
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Picks the channel with the largest max - min range among the bucket's keys; on a tie the
     * lower channel wins, starting with red.
     */
    private fun widestChannel(bucket: IntArray): Int {
        var best = 0; var bestSpread = -1
        for (ch in 0..2) {
            var lo = 31; var hi = 0
            for (c in bucket) {
                val v = channel(c, ch)
                if (v < lo) lo = v
                if (v > hi) hi = v
            }
            val spread = hi - lo
            if (spread > bestSpread) { bestSpread = spread; best = ch }
        }
        return best
    }

    private fun channel(c: Int, ch: Int) = when (ch) { 0 -> (c shr 10) and 31; 1 -> (c shr 5) and 31; else -> c and 31 }
}
