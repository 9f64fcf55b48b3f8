/*
 * Builds one app per test under Robolectric. It registers the documents provider the folder picker
 * answers from, resets global state, and then creates and resumes MainActivity. call records the
 * answer through a callback. When the command opens the tree picker, call answers it at once, so a
 * command that awaits the picker still resolves before call returns. ok and rejects wrap call for
 * tests that expect a single outcome.
 */
package ir.callerel.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo

import androidx.core.content.FileProvider

import app.tauri.plugin.JSObject

import java.io.File

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import system.DiskDocumentsProvider

/**
 * The app as Android starts it: MainActivity launched from its launcher intent, the system's
 * document storage beside it, and calls sent as the web view sends them. The folder picker
 * answers with [folder], or cancels when it is null.
 */
class App(var folder: File? = null, launch: Intent? = null) {

    /**
     * Kotlin runs initializers in order, so the provider, icon and cleared cache are in place
     * before controller below starts the activity.
     */
    init {
        Robolectric.buildContentProvider(DiskDocumentsProvider::class.java).create(
            ProviderInfo().apply {
                authority = DiskDocumentsProvider.AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            },
        )
        // Android takes the app's icon from the manifest; Robolectric only answers one set here.
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, context.getDrawable(R.drawable.ic_ritm_timer))
        // Each test has a new data folder, but FileProvider keeps the one it first saw.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /**
     * By default this is the launcher's intent; a test can pass its own to start with extras such
     * as ritmAction.
     */
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        launch ?: RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("ir.callerel.device"),
    ).setup()

    val activity: MainActivity = controller.get()

    /** Sends one call; answers its rejection, or null and the resolved data. */
    fun call(plugin: String, command: String, args: String = "{}"): Pair<String?, JSObject?> {
        // Stays null unless the callback runs during this call.
        var answer: Pair<String?, JSObject?>? = null
        activity.call(plugin, command, args) { error, data -> answer = error to data }
        // Polls the shadow's queue, so only the latest activity started for a result is checked,
        // and it is consumed.
        val started = shadowOf(activity).nextStartedActivityForResult
        if (started?.intent?.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
            // A null folder gives a null result intent, which is sent back as a cancelled result.
            val picked = folder?.let { DiskDocumentsProvider.picked(it) }
            shadowOf(activity).receiveResult(
                started.intent,
                if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                picked,
            )
        }
        // Throws IllegalStateException when the command did not answer during the call, for
        // instance one still waiting on something other than the picker.
        return answer ?: error("no answer")
    }

    /** The resolved data of a call that must not be rejected. */
    fun ok(plugin: String, command: String, args: String = "{}"): JSObject =
        call(plugin, command, args).let { (error, data) -> data ?: throw AssertionError("$command rejected: $error") }

    /** The rejection of a call, null when it resolved. */
    fun rejects(plugin: String, command: String, args: String = "{}"): String? = call(plugin, command, args).first
}
