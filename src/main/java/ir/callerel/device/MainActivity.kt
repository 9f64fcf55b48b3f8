package ir.callerel.device

import app.tauri.WebViewActivity
import app.tauri.notification.NotificationPlugin

import com.plugin.fs.FsPlugin

/** The app's launcher: the host's web view with the plug-ins this app uses. */
class MainActivity : WebViewActivity(
    mapOf("device" to DevicePlugin::class.java, "fs" to FsPlugin::class.java, "notification" to NotificationPlugin::class.java),
)
