package com.dranotix.watermarkandroid.data

import android.content.Context
import android.net.Uri
import com.dranotix.watermarkandroid.model.StoredState
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The app's private storage: settings, layer stack and history as one JSON file, and the fonts and
 * pictures the user imports.
 */
class Store(private val context: Context) {

    private val file = File(context.filesDir, "state.json")

    // Unknown keys are skipped so a file written by a newer version still loads.
    private val json = Json { ignoreUnknownKeys = true }

    /** The saved state, or null when nothing was saved yet or the file can't be read. */
    fun load(): StoredState? = runCatching { json.decodeFromString<StoredState>(file.readText()) }.getOrNull()

    @Synchronized
    fun save(state: StoredState) = file.writeText(json.encodeToString(state))

    /** Copies the content behind [uri] into a private file under [dirName]; null on failure. */
    fun importFile(uri: Uri, dirName: String, suffix: String): File? = runCatching {
        val dir = File(context.filesDir, dirName).apply { mkdirs() }
        val file = File(dir, System.currentTimeMillis().toString() + suffix)
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: return@runCatching null
        file
    }.getOrNull()
}
