/*
 * Immutable progress snapshot for a batch run: counters, current file name, end flags and produced
 * output URIs.
 */
package com.dranotix.watermarkandroid.ui

import android.net.Uri

data class ProcessState(
    val total: Int,
    val current: Int = 0,
    val fileName: String = "",
    val success: Int = 0,
    val failed: Int = 0,
    val finished: Boolean = false,
    val cancelled: Boolean = false,
    val outputs: List<Uri> = emptyList(),
    val folder: String = "",
)
