/*
 * Runs the backup commands against a real folder on disk. Each test gets a fresh TemporaryFolder,
 * which the picker hands out, and the tests read or write files there directly to check what
 * writeFile, readFile, listFiles and deleteFile did. The folder address comes from a lazy
 * pickFolder call, so the write grant exists before any file call uses it.
 */
package ir.callerel.device

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import system.DiskDocumentsProvider

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy, so tmp.root is read only after the rule has created the folder; TemporaryFolder throws
     * if its root is read earlier.
     */
    private val app by lazy { App(tmp.root) }
    private val folder by lazy { app.ok("device", "pickFolder").getString("folder") }

    /**
     * Fills the JSON by templating without escaping, so a backslash in a name must be passed
     * already escaped, as the bad-name loop does.
     */
    private fun file(folder: String, name: String, data: String = "") =
        """{"folder":"$folder","name":"$name","data":"$data"}"""

    @Test
    fun pickFolderKeepsTheGrantOrAnswersNothingWhenCancelled() {
        val picked = app.ok("device", "pickFolder")
        assertEquals(tmp.root.name, picked.getString("label"))
        assertTrue(app.activity.contentResolver.persistedUriPermissions.any { it.uri.toString() == picked.getString("folder") && it.isWritePermission })
        app.folder = null
        // When cancelled, pickFolder resolves with an empty object instead of rejecting.
        assertEquals("{}", app.ok("device", "pickFolder").toString())
    }

    @Test
    fun writeFileKeepsOneCopyOfTheName() {
        app.ok("device", "writeFile", file(folder, "a.ritmbackup", "b2xk"))
        // Writing the same name again replaces the file: one entry remains, and it holds the
        // second write's data.
        val answer = app.ok("device", "writeFile", file(folder, "a.ritmbackup", "bmV3"))
        assertEquals("a.ritmbackup", answer.getString("name"))
        assertEquals(listOf("a.ritmbackup"), tmp.root.list()!!.toList())
        assertEquals("new", File(tmp.root, "a.ritmbackup").readText())
    }

    @Test
    fun readFileAnswersOneLineOfBase64() {
        // 100 bytes encode to 136 Base64 characters, which is long enough that an encoder wrapping
        // lines at 76 would insert a newline.
        File(tmp.root, "a.ritmbackup").writeBytes(ByteArray(100) { it.toByte() })
        val data = app.ok("device", "readFile", file(folder, "a.ritmbackup")).getString("data")
        assertFalse(data.contains('\n'))
        assertEquals(100, java.util.Base64.getDecoder().decode(data).size)
        assertEquals("not found", app.rejects("device", "readFile", file(folder, "b.ritmbackup")))
    }

    @Test
    fun listFilesListsBackupFilesOnly() {
        File(tmp.root, "a.ritmbackup").writeText("abc")
        File(tmp.root, "notes.txt").writeText("x")
        // A directory with the backup suffix is skipped, as is a file with another suffix.
        File(tmp.root, "dir.ritmbackup").mkdir()
        val files = app.ok("device", "listFiles", """{"folder":"$folder"}""").getJSONArray("files")
        assertEquals(1, files.length())
        assertEquals("a.ritmbackup", files.getJSONObject(0).getString("name"))
        // size is the byte count, so "abc" gives 3; modifiedAt is the file's own timestamp.
        assertEquals(3, files.getJSONObject(0).getLong("size"))
        assertEquals(File(tmp.root, "a.ritmbackup").lastModified(), files.getJSONObject(0).getLong("modifiedAt"))
    }

    @Test
    fun deleteFileErasesAutomaticBackupsOnly() {
        // Here only the name with the Ritm-auto- prefix counts as automatic; the other file is
        // refused and stays on disk.
        File(tmp.root, "Ritm-auto-1.ritmbackup").writeText("a")
        File(tmp.root, "mine.ritmbackup").writeText("b")
        app.ok("device", "deleteFile", file(folder, "Ritm-auto-1.ritmbackup"))
        assertEquals(
            "only automatic backups can be deleted",
            app.rejects("device", "deleteFile", file(folder, "mine.ritmbackup")),
        )
        assertEquals(listOf("mine.ritmbackup"), tmp.root.list()!!.toList())
    }

    @Test
    fun folderAndNameRulesRejectInTheirOrder() {
        // A blank folder comes first, then a folder never granted, then the name.
        assertEquals("noFolder", app.rejects("device", "writeFile", file("", "bad")))
        val other = DiskDocumentsProvider.picked(tmp.newFolder("other")).data.toString()
        // A real folder that was never picked, so no permission was persisted for it.
        assertEquals("permission revoked", app.rejects("device", "writeFile", file(other, "bad")))
        for (name in listOf("", " ", "a.txt", "a/b.ritmbackup", "a\\\\b.ritmbackup")) {
            assertEquals(name, "bad name", app.rejects("device", "writeFile", file(folder, name)))
        }
        // Bad Base64 fails before the old copy is touched.
        File(tmp.root, "a.ritmbackup").writeText("old")
        // "a" alone is not valid Base64. Only the rejection is checked, not its message.
        assertTrue(app.rejects("device", "writeFile", file(folder, "a.ritmbackup", "a")) != null)
        assertEquals("old", File(tmp.root, "a.ritmbackup").readText())
        // Removes the picked folder itself; the grant remains, but listing now rejects.
        tmp.delete()
        assertEquals("folderGone: not found", app.rejects("device", "listFiles", """{"folder":"$folder"}"""))
    }
}
