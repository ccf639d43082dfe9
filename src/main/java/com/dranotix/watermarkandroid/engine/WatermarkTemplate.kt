/*
 * Pairs a key and display texts with a lambda that builds the template's layer.
 */
package com.dranotix.watermarkandroid.engine

import com.dranotix.watermarkandroid.model.WatermarkLayer

class WatermarkTemplate(
    val key: String,
    val title: String,
    val description: String,
    val build: () -> WatermarkLayer
)
