package com.dranotix.watermarkandroid.engine

/** 默认输出子文件夹名，位于 Pictures/ 下。 */
const val DEFAULT_OUTPUT_DIR = "Watermark"
