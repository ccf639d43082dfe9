package com.dranotix.watermarkandroid.engine.codec

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * PNG 8-bit インデックス（colour type 3 + tRNS）エンコーダ（自前、依存なし）。
 * 最大 256 色に量子化して、
 * アルファ 128 未満のピクセルは透明色インデックスで表現する。
 */
object Png8Encoder {

    fun encode(bmp: Bitmap, out: OutputStream) {
        val w = bmp.width
        val h = bmp.height
        val pixels = bmp.argbPixels()
        val q = Quantizer.quantize(pixels, maxColors = 256, withTransparency = true)

        val dos = DataOutputStream(out)
        // --- Signature ---
        dos.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
            '\r'.code.toByte(), '\n'.code.toByte(), 0x1A, '\n'.code.toByte()))

        // --- IHDR ---
        val ihdr = ByteArrayOutputStream()
        // IHDR is 13 bytes: width, height, then five one-byte fields.
        DataOutputStream(ihdr).apply {
            writeInt(w)
            writeInt(h)
            writeByte(8)   // bit depth
            writeByte(3)   // color type: indexed
            writeByte(0)   // compression
            writeByte(0)   // filter
            writeByte(0)   // interlace
        }
        chunk(dos, "IHDR", ihdr.toByteArray())

        // --- PLTE（R,G,B） ---
        val pal = q.palette
        // PLTE has exactly one entry per palette colour, and quantize never returns an empty
        // palette.
        val plte = ByteArray(pal.size * 3)
        for (i in pal.indices) {
            plte[i * 3] = ((pal[i] shr 16) and 0xFF).toByte()
            plte[i * 3 + 1] = ((pal[i] shr 8) and 0xFF).toByte()
            plte[i * 3 + 2] = (pal[i] and 0xFF).toByte()
        }
        chunk(dos, "PLTE", plte)

        // --- tRNS（透明ありなら透明色インデックスまでの alpha = 0、それ以前は 255） ---
        if (q.transparentIndex >= 0) {
            // tRNS lists alpha only up to the transparent index, since entries past its end
            // default to opaque.
            val n = q.transparentIndex + 1
            val trns = ByteArray(n) { i -> if (i == q.transparentIndex) 0 else 0xFF.toByte() }
            chunk(dos, "tRNS", trns)
        }

        // --- IDAT：各行先頭に filter バイト(0)、インデックス列を zlib 圧縮 ---
        val raw = ByteArrayOutputStream()
        // use() closes the stream, which finishes the zlib stream before raw is read. Closing does
        // not end a Deflater that was handed in, so it is ended below to free its native memory.
        val zlib = Deflater(Deflater.BEST_COMPRESSION)
        DeflaterOutputStream(raw, zlib).use { deflater ->
            for (y in 0 until h) {
                // Every scanline needs its own filter-type byte before the w index bytes.
                deflater.write(0) // filter type 0 (None)
                deflater.write(q.indices, y * w, w)
            }
        }
        zlib.end()
        chunk(dos, "IDAT", raw.toByteArray())

        // --- IEND ---
        chunk(dos, "IEND", ByteArray(0))
        dos.flush()
    }

    /**
     * The CRC covers the type bytes and the data, but not the length field.
     */
    private fun chunk(dos: DataOutputStream, type: String, data: ByteArray) {
        dos.writeInt(data.size)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        dos.write(typeBytes)
        dos.write(data)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        // The CRC32 value fits in 32 bits, so toInt() keeps the exact bit pattern for writeInt.
        dos.writeInt(crc.value.toInt())
    }
}
