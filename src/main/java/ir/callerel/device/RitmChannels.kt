/*
 * Creates the timer, reminder and bubble notification channels on Android O and later, at low,
 * high and minimum importance respectively. Channel names come from an optional config object and
 * fall back to string resources.
 */
package ir.callerel.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import org.json.JSONObject

object RitmChannels {

    const val TIMER = "ritm-timer"
    const val REMIND = "ritm-reminders"
    const val BUBBLE = "ritm-bubble"

    fun ensure(context: Context, config: JSONObject? = null) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun make(id: String, name: String, importance: Int) {
            // With no config, existing channels are left alone; with a config, each channel is
            // created again, which renames an existing channel.
            if (nm.getNotificationChannel(id) != null && config == null) return
            nm.createNotificationChannel(NotificationChannel(id, name, importance))
        }
        make(
            TIMER,
            config?.optString("timerChannel")?.takeUnless { it.isBlank() }
                ?: context.getString(R.string.ritm_channel_timer),
            NotificationManager.IMPORTANCE_LOW,
        )
        make(
            REMIND,
            config?.optString("remindChannel")?.takeUnless { it.isBlank() }
                ?: context.getString(R.string.ritm_channel_remind),
            NotificationManager.IMPORTANCE_HIGH,
        )
        make(
            BUBBLE,
            config?.optString("bubbleChannel")?.takeIf { !it.isBlank() }
                ?: context.getString(R.string.ritm_channel_bubble),
            NotificationManager.IMPORTANCE_MIN,
        )
    }
}
