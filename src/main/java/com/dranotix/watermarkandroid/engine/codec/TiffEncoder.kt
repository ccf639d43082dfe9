/*
 * Writes a Bitmap to a stream as an uncompressed big-endian TIFF with one 11-entry directory, then
 * the BitsPerSample and resolution values, then one strip of 3 bytes per pixel. The offsets
 * computed first must match the exact order of the writes that follow.
 */
package com.dranotix.watermarkandroid.engine.codec

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.OutputStream

internal object TiffEncoder {

    fun encode(bmp: Bitmap, out: OutputStream) {
        val width  = bmp.width
        val height = bmp.height
        val bps    = 8
        val spp    = 3
        // The 8-byte header, 2-byte entry count, 11 twelve-byte entries and 4-byte next offset end
        // at 146. The six BitsPerSample bytes run to 152, and the two 8-byte rationals put pixels
        // at 168.
        val bpsOff = 8L + 2 + 11 * 12 + 4
        val res    = bpsOff + 6L
        val strip  = res + 8L + 8L
        // One strip covers the whole image; for example, 100x50 pixels gives 15000 bytes.
        val stripByteCount = width.toLong() * height * spp

        // An existing BufferedOutputStream is reused, otherwise an 8 KiB buffer wraps the stream.
        // The caller's stream is flushed but never closed.
        val w = DataOutputStream(if (out is BufferedOutputStream) out else BufferedOutputStream(out, 1024 * 8))
        // Header
        w.writeBytes("MM")
        encodeShort(w, 42)
        encodeInt(w, 8L)

        // 11 tag entries
        encodeShort(w, 11)
        encodeEntry(w, 256,   0x04, 1, width.toLong())           // ImageWidth
        encodeEntry(w, 257,   0x04, 1, height.toLong())          // ImageLength
        // Three shorts exceed the 4-byte value field, so this entry stores the offset bpsOff.
        encodeEntry(w, 258,   0x03, spp.toLong(), bpsOff)        // BitsPerSample
        encodeEntry(w, 259,   0x03, 1, 1L)                       // Compression: none
        encodeEntry(w, 262,   0x03, 1, 2L)                       // Photometric: RGB
        encodeEntry(w, 273,   0x04, 1, strip)                    // StripOffsets
        encodeEntry(w, 277,   0x03, 1, spp.toLong())             // SamplesPerPixel
        encodeEntry(w, 278,   0x04, 1, height.toLong())          // RowsPerStrip
        encodeEntry(w, 279,   0x04, 1, stripByteCount)           // StripByteCounts
        encodeEntry(w, 282,   0x05, 1, res)                      // X-Resolution → offset: 72 dpi
        encodeEntry(w, 283,   0x05, 1, res + 8L)                 // Y-Resolution → offset: same

        // Next IFD offset
        encodeInt(w, 0L)

        // BitsPerSample data (8,8,8)
        encodeShort(w, bps)
        encodeShort(w, bps)
        encodeShort(w, bps)

        // X-Resolution: 72/1
        encodeInt(w, 72L)
        encodeInt(w, 1L)
        // Y-Resolution: 72/1
        encodeInt(w, 72L)
        encodeInt(w, 1L)

        // Pixel data
        val pixels = IntArray(width)
        val buf    = ByteArray(width * 3)
        for (y in 0 until height) {
            bmp.getPixels(pixels, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                val p = flatten(pixels[x])
                val bi = x * 3
                // Bits 16-23, 8-15 and 0-7 of the flattened pixel become the R, G and B bytes.
                buf[bi]     = (p shr 16 and 0xFF).toByte()
                buf[bi + 1] = (p shr 8 and 0xFF).toByte()
                buf[bi + 2] = (p and 0xFF).toByte()
            }
            w.write(buf)
        }
        w.flush()
    }

    private fun encodeShort(w: DataOutputStream, v: Int) = w.writeShort(v)
    /**
     * Only the low 32 bits are written, big-endian.
     */
    private fun encodeInt(w: DataOutputStream, v: Long) = w.writeInt(v.toInt())
    private fun encodeEntry(w: DataOutputStream, tag: Int, type: Int, count: Long, value: Long) {
        encodeShort(w, tag)
        encodeShort(w, type)
        encodeInt(w, count)
        // A lone SHORT sits left-justified in the 4-byte field with a zero pad; other entries
        // write a full 4-byte value or offset.
        if (type == 0x03 && count == 1L) {
            encodeShort(w, value.toInt())
            encodeShort(w, 0)
        } else {
            encodeInt(w, value)
        }
    }
}
