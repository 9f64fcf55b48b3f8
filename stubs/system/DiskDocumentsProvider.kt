// Stand-in for the system's document storage and its folder picker: a DocumentsProvider over
// folders on disk, whose document ids are absolute paths, and the picker's answer to
// ACTION_OPEN_DOCUMENT_TREE.
package system

import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider

import java.io.File

class DiskDocumentsProvider : DocumentsProvider() {

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf())

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        rows(projection, listOf(File(documentId)))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        rows(projection, File(parentDocumentId).listFiles()?.toList() ?: listOf())

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(parentDocumentId, displayName)
        // A file of the same name is reused, unlike Android's file-system providers, which pick a
        // unique name.
        if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        return file.path
    }

    override fun deleteDocument(documentId: String) {
        // A non-empty folder stays and a failure passes silently, while Android's file-system
        // providers delete contents and throw on failure.
        File(documentId).delete()
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")

    private fun rows(projection: Array<out String>?, files: List<File>): Cursor {
        val cursor = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID))
        for (file in files.filter { it.exists() }) {
            cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, file.path)
                .add(Document.COLUMN_DISPLAY_NAME, file.name)
                .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_DIR_SUPPORTS_CREATE)
        }
        return cursor
    }

    companion object {
        const val AUTHORITY = "system.documents"

        /** The picker's answer for [folder]: its tree address with read, write and persistable grants. */
        fun picked(folder: File): Intent = Intent()
            .setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.absolutePath))
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
            )
    }
}
