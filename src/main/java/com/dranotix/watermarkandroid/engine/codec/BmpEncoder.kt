/*
 * Writes a Bitmap as an uncompressed 24-bit BMP. It emits a 54-byte little-endian header, then the
 * pixel rows bottom row first. Each pixel is flattened onto white and stored as B, G, R, and each
 * row is zero-padded to a 4-byte boundary.
 */
package com.dranotix.watermarkandroid.engine.codec

import android.graphics.Bitmap
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** BMP ファイル（拡張：ヘッダ 54 byte、24bit RGB、下から上へ格納） */
object BmpEncoder {

    fun encode(bmp: Bitmap, out: OutputStream) {
        val w = bmp.width
        val h = bmp.height
        // Each row is padded up to a multiple of 4 bytes, so for w = 5 the value 15 + 3 = 18 is
        // rounded down to 16.
        val rowSize = ((w * 3) + 3) and 3.inv() // 4byte アライン
        val pixelBytes = rowSize * h
        val fileSize = 54 + pixelBytes

        val header = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN)
        header.put('B'.code.toByte()); header.put('M'.code.toByte())
        header.putInt(fileSize)
        header.putInt(0)           // reserved
        header.putInt(54)          // pixel data offset
        header.putInt(40)          // DIB header size (BITMAPINFOHEADER)
        header.putInt(w)
        header.putInt(h)
        header.putShort(1)         // planes
        header.putShort(24)        // bpp
        header.putInt(0)           // BI_RGB
        header.putInt(pixelBytes)
        header.putInt(2835)        // 72 dpi
        header.putInt(2835)
        header.putInt(0)
        header.putInt(0)

        out.write(header.array())

        // The row buffer is allocated once and starts zero-filled, so the padding bytes after w *
        // 3 stay zero for every row.
        val row = ByteArray(rowSize)
        val pxLine = IntArray(w)
        // A positive height in the header means rows are stored bottom-up, so the last bitmap row
        // is written first.
        for (y in h - 1 downTo 0) {
            bmp.getPixels(pxLine, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                val rgb = flatten(pxLine[x])      // 24bit 格納のため透明度は白合成済み
                val i = x * 3
                row[i] = (rgb and 0xFF).toByte()          // B
                row[i + 1] = (rgb shr 8 and 0xFF).toByte() // G
                row[i + 2] = (rgb shr 16 and 0xFF).toByte() // R
            }
            out.write(row)
        }
    }
}
