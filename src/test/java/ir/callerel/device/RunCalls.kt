/*
 * Replays a file of calls against a fresh App and prints each answer. A folder address from any
 * answer carries into later lines.
 */
package ir.callerel.device

import android.provider.Settings

import java.io.File

import kotlin.random.Random

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README), not part of the test run: MainActivity launched as Android launches it,
 * then each call in the file named by -Dcalls (a JSON object a line: plugin, command, args) sent
 * in order, each answer printed as a line. -Dfolder names the folder on disk behind the picker;
 * "$folder" in a line stands for the address that the last pickFolder answered.
 */
@RunWith(RobolectricTestRunner::class)
class RunCalls {
    @Test
    fun run() {
        // The folder is made absolute and created before the picker can hand it out.
        val app = App(File(System.getProperty("folder", "target/backups")).absoluteFile.apply { mkdirs() })
        // Like a device on its first boot, this one gets a random 64-bit ANDROID_ID.
        Settings.Secure.putString(app.activity.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        var folder = ""
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            // Plain text replacement before parsing, so $folder is empty until some answer has
            // carried a folder.
            val call = JSONObject(line.replace("\$folder", folder))
            val name = call.getString("plugin") + "|" + call.getString("command")
            val (error, data) = app.call(call.getString("plugin"), call.getString("command"), (call.optJSONObject("args") ?: JSONObject()).toString())
            // Any answer with a non-empty folder field replaces the address, not only pickFolder.
            data?.optString("folder")?.takeIf { it.isNotEmpty() }?.let { folder = it }
            // Prints the plugin and command joined by |, then either the data's JSON or
            // "rejected:" with the message.
            println("$name -> " + (error?.let { "rejected: $it" } ?: data))
        }
    }
}
