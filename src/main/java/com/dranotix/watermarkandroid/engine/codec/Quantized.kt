package com.dranotix.watermarkandroid.engine.codec

/** 量子化結果：パレット（ARGB、透明色スロットはダミー）＋各ピクセルのパレットインデックス */
class Quantized(val palette: IntArray, val indices: ByteArray, val transparentIndex: Int)
