/*
 * Handles an alarm broadcast by removing the alarm from RitmAlarms, then, if notifications are
 * enabled, posting a high-priority reminder on the RitmChannels.REMIND channel. Tapping it opens
 * the target named in the "open" extra.
 */
package ir.callerel.device

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Fires a scheduled reminder: forgets the alarm and posts its notification. */
class RitmAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id becomes 0. The same id is used both to forget the alarm and as the
        // notification id.
        val id = intent.getIntExtra("id", 0)
        RitmAlarms.forget(context, id)
        // The alarm is forgotten before this check, so it is dropped even when nothing gets shown.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

        RitmChannels.ensure(context)
        val n = NotificationCompat.Builder(context, RitmChannels.REMIND)
        n.setSmallIcon(R.drawable.ic_ritm_timer)
        n.setContentTitle(intent.getStringExtra("title") ?: "Ritm")
        n.setContentText(intent.getStringExtra("body") ?: "")
        n.setAutoCancel(true)
        n.setPriority(NotificationCompat.PRIORITY_HIGH)
        n.setCategory(Notification.CATEGORY_REMINDER)
        n.setContentIntent(RitmIntents.pending(context, intent.getStringExtra("open") ?: "planner", 50))

        // Because the notification id is the alarm id, a later alarm with the same id replaces
        // this notification instead of adding another.
        NotificationManagerCompat.from(context).notify(id, n.build())
    }
}
