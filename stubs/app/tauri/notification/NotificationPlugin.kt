// Stand-in for the plug-in host's notification plug-in: it owns a ChannelManager with the
// activity and its NotificationManager, and hands it createChannel calls.
package app.tauri.notification

import android.app.Activity
import android.app.NotificationManager

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin

@TauriPlugin
class NotificationPlugin(activity: Activity) : Plugin(activity) {

    private val channels = ChannelManager().also {
        it.activity = activity
        it.notificationManager = activity.getSystemService(NotificationManager::class.java)
    }

    /**
     * Only channel creation is exposed, unlike Tauri's notification plug-in, which has many more
     * commands.
     */
    @Command
    fun createChannel(invoke: Invoke) = channels.createChannel(invoke)
}
