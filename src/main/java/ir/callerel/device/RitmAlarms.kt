/*
 * Arms wake-up alarms that broadcast to RitmAlarmReceiver with id, title, body and open extras,
 * and keeps a JSON record of remembered alarms under "alarms", keyed by id, so they can be armed
 * again later. schedule picks exact or inexact timing through exactAllowed and records the alarm.
 * cancel and forget remove the record. reschedule walks the record, drops alarms whose time has
 * passed, re-arms the rest without rewriting each entry, and then saves the trimmed record once.
 */
package ir.callerel.device

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import org.json.JSONObject

object RitmAlarms {

    private const val KEY = "alarms"

    fun exactAllowed(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        else true

    /**
     * The request code is the alarm id, so each id maps to one broadcast; FLAG_UPDATE_CURRENT
     * swaps in new extras, so scheduling the same id again replaces the earlier alarm.
     */
    private fun intent(context: Context, id: Int, title: String, body: String, open: String): PendingIntent {
        val i = Intent(context, RitmAlarmReceiver::class.java)
            .putExtra("id", id)
            .putExtra("title", title)
            .putExtra("body", body)
            .putExtra("open", open)
        return PendingIntent.getBroadcast(
            context, id, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun schedule(
        context: Context,
        id: Int,
        at: Long,
        title: String,
        body: String,
        open: String,
        remember: Boolean = true,
    ): String {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = intent(context, id, title, body, open)
        // Without exact-alarm permission on API 31 and later, the alarm is still set but the
        // system may deliver it late.
        val exact = exactAllowed(context)
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        // reschedule passes false so that re-arming does not write the record it is still
        // iterating.
        if (remember) {
            RitmStore.json(context, KEY)
                .put(id.toString(), JSONObject()
                    .put("at", at).put("title", title).put("body", body).put("open", open))
                .also { RitmStore.putJson(context, KEY, it) }
        }
        return if (exact) "exact" else "inexact"
    }

    fun cancel(context: Context, id: Int) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Blank extras are enough here, because PendingIntent matching ignores extras and the id
        // still finds the armed broadcast.
        am.cancel(intent(context, id, "", "", ""))
        forget(context, id)
    }

    fun forget(context: Context, id: Int) {
        val q = RitmStore.json(context, KEY)
        q.remove(id.toString())
        RitmStore.putJson(context, KEY, q)
    }

    fun count(context: Context): Int = RitmStore.json(context, KEY).length()

    fun reschedule(context: Context) {
        val q = RitmStore.json(context, KEY)
        val now = System.currentTimeMillis()
        // The keys are copied into a list first, so removing entries inside the loop does not
        // disturb the iteration.
        for (k in q.keys().asSequence().toList()) {
            val it = q.optJSONObject(k) ?: continue
            val at = it.optLong("at", 0L)
            // An entry with no "at" reads as 0 and is dropped like any past alarm.
            if (at <= now) { q.remove(k); continue }
            // Keys were written by id.toString(), so toInt gives back the original id and request
            // code.
            schedule(
                context, k.toInt(), at,
                it.optString("title"), it.optString("body"),
                it.optString("open", "planner"),
                remember = false,
            )
        }
        RitmStore.putJson(context, KEY, q)
    }
}
