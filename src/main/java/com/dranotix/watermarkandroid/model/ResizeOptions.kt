/*
 * Serializable resize settings: a pixel or percentage target, a lock flag for each, a fit mode and
 * a pad color.
 */
package com.dranotix.watermarkandroid.model

import kotlinx.serialization.Serializable

/**
 * The defaults leave resizing off, with a 2048 by 2048 pixel target and 50 percent on each side.
 */
@Serializable
data class ResizeOptions(
    val enabled: Boolean = false,
    val byPercent: Boolean = false,
    val width: Int = 2048,
    val height: Int = 2048,
    val lockPixel: Boolean = true,
    val percentWidth: Int = 50,
    val percentHeight: Int = 50,
    val lockPercent: Boolean = true,
    val mode: ResizeMode = ResizeMode.MIN,
    val padColor: Int = argb(0xFFFFFFFF),
)
