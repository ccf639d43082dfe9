/*
 * Writes a single-frame GIF89a. The bitmap is quantized to at most 256 entries, including an
 * optional transparent slot, and the palette becomes the global colour table, padded to a power of
 * two. A Graphic Control Extension marks the transparent index when there is one. The index bytes
 * are then LZW-compressed into length-prefixed sub-blocks. Inside lzw, the bit accumulator and the
 * current sub-block are local state shared with the nested emit, so codes must be emitted strictly
 * in stream order.
 */
package com.dranotix.watermarkandroid.engine.codec

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.OutputStream

/**
 * GIF89a エンコーダ（自前）。
 * 1 枚（非アニメ）GIF を想定し、最大 256 色に量子化、
 * アルファ 128 未満のピクセルを透明色インデックスで表現する。透けのある RGBA の階調は再現しない。
 */
object GifEncoder {

    fun encode(bmp: Bitmap, out: OutputStream) {
        val w = bmp.width
        val h = bmp.height
        val pixels = bmp.argbPixels()
        val q = Quantizer.quantize(pixels, maxColors = 256, withTransparency = true)

        // グローバルカラーテーブルは 2^sizeExp 色。パレット個数以上になるまで 2 倍する。
        var sizeExp = 1
        // The table size must be a power of two of at least 2. For a 5-colour palette the loop
        // stops at sizeExp 3, giving 8 entries.
        var colors = 1 shl sizeExp   // 2, 4, 8, ... 256
        while (colors < q.palette.size) {
            sizeExp += 1
            colors = 1 shl sizeExp
        }
        val bout = if (out is BufferedOutputStream) out else BufferedOutputStream(out, 8192)

        // --- Header ---
        bout.write("GIF89a".toByteArray(Charsets.US_ASCII))

        // --- Logical Screen Descriptor ---
        writeShort(bout, w)
        writeShort(bout, h)
        // Bit 7 flags a global table, and both the colour resolution and size fields hold sizeExp
        // - 1, so 8 entries give 0x80 | 0x20 | 0x02.
        val packed = 0x80 or ((sizeExp - 1) shl 4) or (sizeExp - 1) // GCT あり、color res、サイズ
        bout.write(packed)
        bout.write(0) // 背景色インデックス
        bout.write(0) // pixel aspect ratio

        // --- Global Color Table（パレット + 余剰エントリは黒で埋める） ---
        for (i in 0 until colors) {
            val c = if (i < q.palette.size) q.palette[i] else 0
            bout.write((c shr 16) and 0xFF) // R
            bout.write((c shr 8) and 0xFF)  // G
            bout.write(c and 0xFF)          // B
        }

        // --- Graphic Control Extension（透明色あり時のみ） ---
        if (q.transparentIndex >= 0) {
            bout.write(0x21) // extension introducer
            bout.write(0xF9) // GCE label
            bout.write(0x04) // block size
            bout.write(0x01) // packed: transparent color flag
            writeShort(bout, 0) // delay（アニメ無いのでゼロ）
            bout.write(q.transparentIndex)
            bout.write(0x00) // block terminator
        }

        // --- Image Descriptor ---
        bout.write(0x2C)
        writeShort(bout, 0) // x
        writeShort(bout, 0) // y
        writeShort(bout, w)
        writeShort(bout, h)
        bout.write(0x00) // packed: LCT なし / インターレースなし

        // --- Image Data（LZW） ---
        val minCodeSize = maxOf(2, sizeExp)
        bout.write(minCodeSize)
        lzw(q.indices, minCodeSize, bout)
        bout.write(0x00) // image data block terminator

        // --- Trailer ---
        bout.write(0x3B)
        bout.flush()
    }

    private fun writeShort(o: BufferedOutputStream, v: Int) {
        o.write(v and 0xFF)
        o.write((v shr 8) and 0xFF)
    }

    /** GIF 仕様の LZW（可変コード長・コード順ビットパッキング）＋ 255 バイト境界でブロック分割。 */
    private fun lzw(data: ByteArray, minCodeSize: Int, out: OutputStream) {
        // Codes 0 to clear - 1 are the literal indices, followed by clear and eoi, and new strings
        // start at clear + 2. For minCodeSize 2 these are 4, 5 and 6.
        val clear = 1 shl minCodeSize
        val eoi = clear + 1
        var codeSize = minCodeSize + 1
        var nextCode = clear + 2

        val table = HashMap<Int, Int>(8192) // key = (prefixCode shl 8) or byte

        val sub = ByteArray(255)
        var subLen = 0
        var acc = 0L
        var accBits = 0

        // Packs codes least-significant bit first into acc, whose Long width leaves room for up to
        // 7 pending bits plus a 12-bit code. Each full 255-byte sub-block is written out with its
        // length byte at once.
        fun emit(code: Int) {
            acc = acc or (code.toLong() shl accBits)
            accBits += codeSize
            while (accBits >= 8) {
                sub[subLen++] = (acc and 0xFF).toByte()
                acc = acc ushr 8
                accBits -= 8
                if (subLen == 255) {
                    out.write(255)
                    out.write(sub, 0, 255)
                    subLen = 0
                }
            }
            // Widens the code size once nextCode no longer fits in codeSize bits, stopping at 12
            // bits.
            if (nextCode > (1 shl codeSize) - 1 && codeSize < 12) codeSize++
        }

        emit(clear)
        if (data.isEmpty()) {
            emit(eoi)
        } else {
            // Index bytes are signed, so they are masked back to 0..255 before being used as codes
            // or table keys.
            var prefix = data[0].toInt() and 0xFF
            var i = 1
            while (i < data.size) {
                val c = data[i].toInt() and 0xFF
                val key = (prefix shl 8) or c
                val hit = table[key]
                if (hit != null) {
                    prefix = hit
                } else {
                    emit(prefix)
                    if (nextCode < 4096) {
                        table[key] = nextCode++
                    } else {
                        emit(clear)
                        table.clear()
                        codeSize = minCodeSize + 1
                        nextCode = clear + 2
                    }
                    prefix = c
                }
                i++
            }
            emit(prefix)
            emit(eoi)
        }
        // 残ビットを flush
        if (accBits > 0) {
            sub[subLen++] = (acc and 0xFF).toByte()
            if (subLen == 255) {
                out.write(255)
                out.write(sub, 0, 255); subLen = 0
            }
        }
        // 残サブブロック
        if (subLen > 0) {
            out.write(subLen)
            out.write(sub, 0, subLen)
        }
    }
}
