/*
 * Describes one adjustable float setting: its key, label, current value, allowed range, display
 * text, step (default 1) and an onChange callback.
 */
package com.dranotix.watermarkandroid.ui.components

import kotlin.ranges.ClosedFloatingPointRange

class ParamSpec(
    val key: String,
    val label: String,
    val value: Float,
    val range: ClosedFloatingPointRange<Float>,
    val display: String,
    val step: Float = 1f,
    val onChange: (Float) -> Unit,
)
