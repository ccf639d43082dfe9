/*
 * Drops the process state and sets the model message to the output-unavailable string resource.
 */
package com.dranotix.watermarkandroid.ui

import com.dranotix.watermarkandroid.R

internal class StartProcessingTargetUnavailableStep(
    private val model: AppViewModel
) {
    fun run() {
        model.process = null
        model.message = model.ctx.getString(R.string.msg_output_unavailable)
    }

}
