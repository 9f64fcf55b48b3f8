/*
 * Serves Tauri commands from the web view, where each command reads its arguments, does one
 * Android task and answers through the Invoke with resolve or reject. The backup-file commands all
 * follow one path. folderOf checks that the folder string passed back by the caller still has a
 * write grant and is an existing directory, and okName limits names to single plain .ritmbackup
 * names. After that, bytes move through DocumentFile and the content resolver, carried as Base64.
 * The folder string comes from pickFolder and folderPicked, but the plugin keeps no copy of it, so
 * the web side must store it and send it with each call. The other commands pass their work to the
 * Ritm helper objects.
 */
package ir.callerel.device

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView

import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.io.File
import java.io.FileOutputStream

import org.json.JSONObject

/**
 * Native features for the web view: the ANDROID_ID, alarms, notifications,
 * widgets, the bubble, sharing, and backup files in a folder the user picks.
 * Access to that folder comes from the persisted tree permission the user
 * granted when picking it.
 */
@TauriPlugin
class DevicePlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Only names that start with this prefix can be removed by deleteFile, so it is what marks a
     * file as automatic.
     */
    private val autoPrefix = "Ritm-auto-"
    /**
     * okName requires every name to end with this, and listFiles shows only names that do.
     */
    private val extension = ".ritmbackup"

    /**
     * If the arguments cannot be turned into JSON, this returns an empty object instead of
     * failing, so the optInt, optLong and optString calls in the commands get their defaults (0,
     * 0L, "" or the given fallback).
     */
    private fun args(invoke: Invoke): JSONObject = try {
        JSONObject(invoke.getArgs().toString())
    } catch (e: Exception) {
        JSONObject()
    }

    /**
     * For example, "Ritm-auto-1.ritmbackup" passes, while null, "notes.txt" and "a/b.ritmbackup"
     * fail. Refusing both kinds of separator keeps the name to one segment inside the folder.
     */
    private fun okName(name: String?): Boolean {
        if (name.isNullOrBlank() || !name.endsWith(extension)) return false
        return !name.contains('/') && !name.contains('\\')
    }

    /**
     * On every failure this rejects the invoke itself and returns null. Callers therefore only
     * return on null and must not reject a second time. The checks run in order: a blank string,
     * then an exact URI match among the persisted write grants, then a tree that resolves to an
     * existing directory.
     */
    private fun folderOf(invoke: Invoke, saved: String?): DocumentFile? {
        if (saved.isNullOrBlank()) {
            invoke.reject("noFolder")
            return null
        }
        val uri = Uri.parse(saved)
        // The saved address alone is not enough; the system must still hold
        // a write grant for it.
        val granted = activity.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isWritePermission
        }
        if (!granted) {
            invoke.reject("permission revoked")
            return null
        }
        val folder = DocumentFile.fromTreeUri(activity, uri)
        if (folder == null || !folder.exists() || !folder.isDirectory) {
            invoke.reject("folderGone: not found")
            return null
        }
        return folder
    }

    /**
     * Builds the result from key/value pairs. With no pairs it resolves with an empty object, as
     * setLabels and the hide and cancel commands do.
     */
    private fun ok(invoke: Invoke, vararg pairs: Pair<String, Any?>) {
        val result = JSObject()
        for ((k, v) in pairs) result.put(k, v)
        invoke.resolve(result)
    }

    // ── Identity ────────────────────────────────────────────

    @Command
    fun deviceId(invoke: Invoke) {
        // Rejects when the system gives back a null or blank value, so a resolved result always
        // carries a non-empty androidId.
        val id = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        if (id.isNullOrBlank()) {
            invoke.reject("no ANDROID_ID")
            return
        }
        ok(invoke, "androidId" to id)
    }

    // ── Backup folder ───────────────────────────────────────

    @Command
    fun pickFolder(invoke: Invoke) {
        // The persistable flag is requested here so that folderPicked can call
        // takePersistableUriPermission on the tree that comes back.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
            )
        }
        // The result is sent to the method named by this string, so it must match folderPicked
        // exactly.
        startActivityForResult(invoke, intent, "folderPicked")
    }

    /**
     * A cancelled pick or a missing URI resolves with an empty object, not a rejection. The caller
     * can tell a cancel apart because the "folder" key is absent.
     */
    @ActivityCallback
    fun folderPicked(invoke: Invoke, result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            invoke.resolve(JSObject())
            return
        }
        try {
            // Keep read and write access across restarts.
            activity.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (e: Exception) {
            invoke.reject("permission: " + e.message)
            return
        }
        // The folder's display name, else the last path segment.
        val label = DocumentFile.fromTreeUri(activity, uri)?.name
            ?: uri.lastPathSegment
            ?: ""
        // The "folder" string is the value later commands must pass back as their folder argument
        // for folderOf to accept.
        ok(invoke, "folder" to uri.toString(), "label" to label)
    }

    /**
     * Steps run in this order: check the folder, check the name, decode, remove any existing file,
     * create it and write. A null data argument decodes an empty string, which writes a zero-byte
     * file. Base64 input that cannot be decoded throws and is reported through the catch.
     */
    @Command
    fun writeFile(invoke: Invoke) {
        val a = invoke.parseArgs(FileArgs::class.java)
        val folder = folderOf(invoke, a.folder) ?: return
        val name = a.name
        if (!okName(name)) {
            invoke.reject("bad name")
            return
        }
        try {
            val bytes = Base64.decode(a.data ?: "", Base64.DEFAULT)
            // Always a single copy, with this name. A file that already
            // exists under the same name is replaced, not added.
            folder.findFile(name!!)?.delete()
            val file = folder.createFile("application/octet-stream", name)
            if (file == null) {
                invoke.reject("could not create the file")
                return
            }
            // The "w" mode opens the new document for writing from the start.
            val out = activity.contentResolver.openOutputStream(file.uri, "w")
            if (out == null) {
                invoke.reject("could not open the file")
                return
            }
            out.use { it.write(bytes) }
            // Reports the name the document provider actually gave the file, and falls back to the
            // requested name if the provider returns none.
            ok(invoke, "name" to (file.name ?: name))
        } catch (e: Exception) {
            invoke.reject(e.message ?: "failed")
        }
    }

    /**
     * The whole file is read into memory and returned as Base64 with NO_WRAP, so the string has no
     * line breaks. A missing file rejects with "not found" instead of returning empty data.
     */
    @Command
    fun readFile(invoke: Invoke) {
        val a = invoke.parseArgs(FileArgs::class.java)
        val folder = folderOf(invoke, a.folder) ?: return
        val name = a.name
        if (!okName(name)) {
            invoke.reject("bad name")
            return
        }
        try {
            val file = folder.findFile(name!!) ?: run {
                invoke.reject("not found")
                return
            }
            val input = activity.contentResolver.openInputStream(file.uri) ?: run {
                invoke.reject("could not open the file")
                return
            }
            val bytes = input.use { it.readBytes() }
            ok(invoke, "data" to Base64.encodeToString(bytes, Base64.NO_WRAP))
        } catch (e: Exception) {
            invoke.reject(e.message ?: "failed")
        }
    }

    /**
     * Each entry carries name, size in bytes and modifiedAt in milliseconds. An empty folder, or
     * one with no backup files, resolves with an empty array.
     */
    @Command
    fun listFiles(invoke: Invoke) {
        val a = invoke.parseArgs(FolderArgs::class.java)
        val folder = folderOf(invoke, a.folder) ?: return
        try {
            val files = JSArray()
            for (file in folder.listFiles()) {
                val name = file.name ?: continue
                // Only backup files are listed; folders and other files are skipped.
                if (!file.isFile || !name.endsWith(extension)) continue
                files.put(
                    JSObject().apply {
                        put("name", name)
                        put("size", file.length())
                        put("modifiedAt", file.lastModified())
                    },
                )
            }
            invoke.resolve(JSObject().apply { put("files", files) })
        } catch (e: Exception) {
            invoke.reject(e.message ?: "failed")
        }
    }

    /**
     * A name that is not found in the folder still resolves, and the result of delete is not
     * checked, so success means only that no exception was thrown.
     */
    @Command
    fun deleteFile(invoke: Invoke) {
        val a = invoke.parseArgs(FileArgs::class.java)
        val folder = folderOf(invoke, a.folder) ?: return
        val name = a.name
        // Only an automatic file is erasable; one created by the user is never
        // touched. The name is the marker.
        if (!okName(name) || !name!!.startsWith(autoPrefix)) {
            invoke.reject("only automatic backups can be deleted")
            return
        }
        try {
            folder.findFile(name)?.delete()
            invoke.resolve(JSObject())
        } catch (e: Exception) {
            invoke.reject(e.message ?: "failed")
        }
    }

    // ── Incoming actions ────────────────────────────────────

    @Command
    fun takeAction(invoke: Invoke) {
        ok(invoke, "action" to RitmStore.takeAction(activity))
    }

    /**
     * The intent that started the activity is handed over when the plugin loads, and onNewIntent
     * hands over the ones delivered while it is running, so both routes reach
     * RitmIntents.remember.
     */
    override fun load(webView: WebView) {
        RitmIntents.remember(activity, activity.intent)
    }

    override fun onNewIntent(intent: Intent) {
        RitmIntents.remember(activity, intent)
    }

    // ── Sharing ─────────────────────────────────────────────

    @Command
    fun share(invoke: Invoke) {
        // Share names have no extension rule, but blank names, names with separators and names
        // starting with "." are refused.
        val a = invoke.parseArgs(ShareArgs::class.java)
        val name = a.name
        if (name.isNullOrBlank() || name.contains('/') || name.contains('\\') || name.startsWith(".")) {
            invoke.reject("bad name")
            return
        }
        try {
            val dir = File(activity.cacheDir, "ritm-share").apply {
                mkdirs()
                // Only the latest shared file is kept.
                listFiles()?.forEach { it.delete() }
            }
            val file = File(dir, name)
            val bytes = Base64.decode(a.data ?: "", Base64.DEFAULT)
            FileOutputStream(file).use { it.write(bytes) }
            // The authority is the package name plus ".ritmshare", and FileProvider needs a
            // provider declared with that authority.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.ritmshare", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = a.mime ?: "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                // ClipData is set as well as EXTRA_STREAM so that the read grant flag covers the
                // URI for whichever app the user picks.
                clipData = ClipData.newRawUri(name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(intent, a.title ?: name))
            // This resolves as soon as the chooser is started, so "opened" does not mean the user
            // actually shared anything.
            ok(invoke, "opened" to true)
        } catch (e: Exception) {
            invoke.reject(e.message ?: "failed")
        }
    }

    // ── Labels ──────────────────────────────────────────────

    @Command
    fun setLabels(invoke: Invoke) {
        // A missing "labels" argument stores an empty object.
        val labels = args(invoke).optJSONObject("labels") ?: JSONObject()
        RitmStore.putJson(activity, "labels", labels)
        // Notification channels and widgets follow the new labels.
        RitmChannels.ensure(activity, labels)
        RitmWidgets.refreshAll(activity)
        ok(invoke)
    }

    // ── Widgets and bubble ──────────────────────────────────

    @Command
    fun widgetUpdate(invoke: Invoke) {
        RitmWidgets.save(activity, args(invoke).optJSONObject("data") ?: JSONObject())
        ok(invoke)
    }

    @Command
    fun overlayStatus(invoke: Invoke) {
        // "on" is the stored "bubble" preference, which defaults to false, and is reported apart
        // from whether the overlay is allowed.
        ok(
            invoke,
            "allowed" to RitmBubble.allowed(activity),
            "on" to RitmStore.prefs(activity).getBoolean("bubble", false),
        )
    }

    @Command
    fun overlayRequest(invoke: Invoke) {
        // The settings screen opens only when permission is missing. The "allowed" answer is read
        // straight away, before the user can act, so the caller has to check overlayStatus again
        // later.
        if (!Settings.canDrawOverlays(activity)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
        ok(invoke, "allowed" to RitmBubble.allowed(activity))
    }

    @Command
    fun bubbleStart(invoke: Invoke) {
        ok(invoke, "on" to RitmBubble.start(activity))
    }

    @Command
    fun bubbleStop(invoke: Invoke) {
        RitmBubble.stop(activity)
        // Reports false without reading any state back.
        ok(invoke, "on" to false)
    }

    // ── Live timer ──────────────────────────────────────────

    @Command
    fun liveTimerShow(invoke: Invoke) {
        val data = args(invoke).optJSONObject("data") ?: JSONObject()
        ok(invoke, "result" to RitmLiveTimer.show(activity, data))
    }

    @Command
    fun liveTimerHide(invoke: Invoke) {
        RitmLiveTimer.hide(activity)
        ok(invoke)
    }

    // ── Alarms ──────────────────────────────────────────────

    @Command
    fun alarmSchedule(invoke: Invoke) {
        // Missing arguments become id 0, time 0, an empty title and body, and the open target
        // "planner". The method's return value is passed on as "how".
        val a = args(invoke)
        val how = RitmAlarms.schedule(
            activity,
            a.optInt("id"),
            a.optLong("at"),
            a.optString("title"),
            a.optString("body"),
            a.optString("open", "planner"),
        )
        ok(invoke, "how" to how)
    }

    @Command
    fun alarmCancel(invoke: Invoke) {
        // A missing id cancels alarm 0.
        RitmAlarms.cancel(activity, args(invoke).optInt("id"))
        ok(invoke)
    }

    // ── Alarm health ────────────────────────────────────────

    @Command
    fun alarmStatus(invoke: Invoke) {
        // Gathers the settings that affect whether alarms fire, alongside the device maker and SDK
        // level, so the web side can judge alarm health in one call.
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        ok(
            invoke,
            "exact" to RitmAlarms.exactAllowed(activity),
            "notifications" to NotificationManagerCompat.from(activity).areNotificationsEnabled(),
            "batteryFree" to pm.isIgnoringBatteryOptimizations(activity.packageName),
            "manufacturer" to Build.MANUFACTURER,
            "sdk" to Build.VERSION.SDK_INT,
            "scheduled" to RitmAlarms.count(activity),
        )
    }

    @Command
    fun exactAlarmRequest(invoke: Invoke) {
        // From API 31 exact alarms need a user grant; open its setting when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !RitmAlarms.exactAllowed(activity)) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failure to open the setting is ignored. The result below still reports the grant
            // as it stands at that moment.
            try { activity.startActivity(intent) } catch (e: Exception) {}
        }
        ok(invoke, "exact" to RitmAlarms.exactAllowed(activity))
    }

    @Command
    fun batterySettings(invoke: Invoke) {
        // Try the battery optimization list first, then the app's details page.
        val candidates = listOf(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)),
        )
        // Stays false only when every candidate fails to start.
        var opened = false
        for (intent in candidates) {
            try {
                // The flag is added to each candidate just before it is tried.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                opened = true
                break
            } catch (e: Exception) {
                // Try the next one.
            }
        }
        ok(invoke, "opened" to opened)
    }
}
