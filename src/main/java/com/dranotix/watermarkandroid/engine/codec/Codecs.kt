/*
 * Helpers shared by the encoders: one reads all ARGB pixels of a Bitmap, the other blends a pixel
 * onto an opaque background.
 */
package com.dranotix.watermarkandroid.engine.codec

import android.graphics.Bitmap

/** Bitmap の ARGB ピクセル配列（幅×高さを行優先） */
internal fun Bitmap.argbPixels(): IntArray {
    val px = IntArray(width * height)
    getPixels(px, 0, width, 0, 0, width, height)
    return px
}

/** 半透明ピクセルを指定背景色（既定 白）上に合成して不透明化する。 */
internal fun flatten(argb: Int, bg: Int = 0xFFFFFF): Int {
    val a = argb ushr 24
    if (a == 255) return argb and 0xFFFFFF
    val ia = 255 - a
    // Each channel is a linear blend weighted by alpha. For 0x80FF0000 on white, r = 255 and g = b
    // = 255 * 127 / 255 = 127, giving 0xFF7F7F.
    val r = ((argb shr 16 and 0xFF) * a + (bg shr 16 and 0xFF) * ia) / 255
    val g = ((argb shr 8 and 0xFF) * a + (bg shr 8 and 0xFF) * ia) / 255
    val b = ((argb and 0xFF) * a + (bg and 0xFF) * ia) / 255
    return (r shl 16) or (g shl 8) or b
}
