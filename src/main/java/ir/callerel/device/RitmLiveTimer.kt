package ir.callerel.device

import android.app.Notification
import android.content.Context
import android.os.Bundle

import org.json.JSONObject

import unnamed.dw
import unnamed.ov
import unnamed.yv

object RitmLiveTimer {

    /**
     * show() and hide() share this id, so each show() replaces the previous timer notification.
     */
    const val ID = 7301

    fun show(context: Context, data: JSONObject): String {
        if (!yv.a(dw(context).b)) return "notifications"
        RitmChannels.ensure(context)
        val running = data.optString("state") == "running"
        val labels = data.optJSONObject("labels") ?: JSONObject()
        val b = ov(context, RitmChannels.TIMER)
        val u = b.u
        u.icon = R.drawable.ic_ritm_timer
        b.e = ov.c(data.optString("title", "Ritm"))
        b.f = ov.c(data.optString("text", ""))
        b.d(Notification.FLAG_ONGOING_EVENT, true)
        // Pause and resume repost the notification; only-alert-once stops each update from
        // sounding again.
        b.d(Notification.FLAG_ONLY_ALERT_ONCE, true)
        b.v = true
        b.p = "stopwatch"
        b.s = 1
        b.g = RitmIntents.pending(context, "timer", 41)
        if (running) {
            // native ticking: system draws the clock
            u.`when` = data.optLong("base", System.currentTimeMillis())
            b.j = true
            b.k = true
            val extras = b.q ?: Bundle().also { b.q = it }
            extras.putBoolean("android.chronometerCountDown", data.optBoolean("countDown", false))
            RitmIntents.pending(context, "timer-pause", 42)
                ?.let { b.a(labels.optString("pause", "Pause"), it) }
        } else {
            b.j = false
            b.k = false
            RitmIntents.pending(context, "timer-resume", 43)
                ?.let { b.a(labels.optString("resume", "Resume"), it) }
        }
        // Finish is offered in both the running and the paused state.
        RitmIntents.pending(context, "timer-finish", 44)
            ?.let { b.a(labels.optString("finish", "Finish"), it) }
        dw(context).a(ID, b.b())
        return "shown"
    }

    fun hide(context: Context) {
        dw(context).b.cancel(null, ID)
    }
}
