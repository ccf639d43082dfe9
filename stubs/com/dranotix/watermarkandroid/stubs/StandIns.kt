package com.dranotix.watermarkandroid.stubs

import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * Registers the stand-ins of this folder with Robolectric, as the system would have them: a
 * documents provider over [documents] and a media store keeping its files under [media].
 */
object StandIns {

    fun install(documents: File, media: File): StandIns {
        LocalDocumentsProvider.root = documents
        LocalMediaStore.root = media
        Robolectric.setupContentProvider(LocalDocumentsProvider::class.java, LocalDocumentsProvider.AUTHORITY)
        Robolectric.setupContentProvider(LocalMediaStore::class.java, MediaStore.AUTHORITY)
        return this
    }

    /** The tree URI of a folder below the documents root, as the folder picker returns it. */
    fun treeUri(relPath: String = ""): Uri = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, docId(relPath))

    /** The document URI of a file below the documents root, as the document picker returns it. */
    fun documentUri(relPath: String): Uri = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, docId(relPath))

    private fun docId(relPath: String) = if (relPath.isEmpty()) LocalDocumentsProvider.ROOT else "${LocalDocumentsProvider.ROOT}/$relPath"
}
