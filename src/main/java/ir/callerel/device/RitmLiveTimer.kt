/*
 * Posts or updates one ongoing timer notification, ID 7301, from a JSON payload. When running, the
 * system chronometer ticks from "base" and a pause button is offered; otherwise a resume button is
 * offered, and finish is always offered. It returns "notifications" when notifications are
 * disabled and "shown" after posting. hide removes it.
 */
package ir.callerel.device

import android.app.Notification
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import org.json.JSONObject

object RitmLiveTimer {

    const val ID = 7301

    fun show(context: Context, data: JSONObject): String {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return "notifications"
        RitmChannels.ensure(context)
        // Any state other than "running", including a missing one, is treated as paused.
        val running = data.optString("state") == "running"
        val labels = data.optJSONObject("labels") ?: JSONObject()
        val b = NotificationCompat.Builder(context, RitmChannels.TIMER)
        b.setSmallIcon(R.drawable.ic_ritm_timer)
        b.setContentTitle(data.optString("title", "Ritm"))
        b.setContentText(data.optString("text", ""))
        b.setOngoing(true)
        // Re-posting under the same ID on every update replaces the notification without alerting
        // again.
        b.setOnlyAlertOnce(true)
        b.setSilent(true)
        b.setCategory(Notification.CATEGORY_STOPWATCH)
        b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        b.setContentIntent(RitmIntents.pending(context, "timer", 41))
        if (running) {
            // native ticking: system draws the clock
            b.setWhen(data.optLong("base", System.currentTimeMillis()))
            b.setShowWhen(true)
            b.setUsesChronometer(true)
            b.extras.putBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN, data.optBoolean("countDown", false))
            // When no pending intent comes back, the button is simply left out.
            RitmIntents.pending(context, "timer-pause", 42)
                ?.let { b.addAction(0, labels.optString("pause", "Pause"), it) }
        } else {
            b.setShowWhen(false)
            b.setUsesChronometer(false)
            RitmIntents.pending(context, "timer-resume", 43)
                ?.let { b.addAction(0, labels.optString("resume", "Resume"), it) }
        }
        RitmIntents.pending(context, "timer-finish", 44)
            ?.let { b.addAction(0, labels.optString("finish", "Finish"), it) }
        NotificationManagerCompat.from(context).notify(ID, b.build())
        return "shown"
    }

    fun hide(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID)
    }
}
