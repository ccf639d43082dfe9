package com.dranotix.watermarkandroid.model

import java.util.UUID

/**
 * Returns a random UUID string, so each call yields a new identifier.
 */
fun newId(): String = UUID.randomUUID().toString()

/** Short side length used as the reference scale. */
const val REFERENCE_SHORT_SIDE = 1080f

/** Narrows a 0xAARRGGBB Long literal to an Int color. */
fun argb(value: Long) = value.toInt()
