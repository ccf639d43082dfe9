/*
 * Closes a processing run by copying the final counts, the cancel flag and the output Uris into
 * the model's process state. When at least one photo succeeded, it puts a history record at the
 * front of the list. The record holds the current time, the success count, the total (3 of 5
 * stores 3 and 5), the format label, the folder and the settings. It then trims the history and
 * persists the model.
 */
package com.dranotix.watermarkandroid.ui

import android.net.Uri
import com.dranotix.watermarkandroid.model.AppSettings
import com.dranotix.watermarkandroid.model.HistoryRecord
import com.dranotix.watermarkandroid.model.PhotoItem
import kotlin.jvm.internal.Ref

internal class StartProcessingFinishStep(
    private val model: AppViewModel,
    private val ok: Ref.IntRef,
    private val failed: Ref.IntRef,
    private val outputs: ArrayList<Uri>,
    private val list: List<PhotoItem>,
    private val settings: AppSettings,
    private val folder: String
) {
    fun run() {
        model.process = model.process?.copy(
            success = ok.element,
            failed = failed.element,
            finished = true,
            cancelled = model.cancelRequested,
            outputs = outputs
        )
        // With no successes, no history record is added and persist is not called.
        if (ok.element == 0) return
        model.history.add(
            0,
            HistoryRecord(
                System.currentTimeMillis(),
                ok.element,
                list.size,
                settings.output.format.label,
                folder,
                settings
            )
        )
        // Keep only the 50 newest history records
        while (model.history.size > 50) model.history.removeAt(model.history.lastIndex)
        // Persisting after the trim means the saved history holds at most 50 records.
        model.persist()
    }

}
