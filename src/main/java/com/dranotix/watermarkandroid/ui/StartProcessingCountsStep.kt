/*
 * Copies the shared success and failure counters into the model's process state; a null process
 * stays null.
 */
package com.dranotix.watermarkandroid.ui

import kotlin.jvm.internal.Ref

internal class StartProcessingCountsStep(
    private val model: AppViewModel,
    private val ok: Ref.IntRef,
    private val failed: Ref.IntRef
) {
    fun run() {
        model.process = model.process?.copy(success = ok.element, failed = failed.element)
    }

}
