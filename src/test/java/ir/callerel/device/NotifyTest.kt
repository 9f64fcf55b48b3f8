/*
 * Drives the floating bubble service, the live timer notification, reminders set through
 * AlarmManager, and the boot receiver. Results are read from the shadows of NotificationManager,
 * AlarmManager and WindowManager, and from the started-service queue. Robolectric only records
 * started services, so the bubble test builds the service itself from the intent the activity
 * started.
 */
package ir.callerel.device

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app = App()
    private val notifications = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(app.activity.getSystemService(AlarmManager::class.java))

    /**
     * Down and event times are 0 with no meta state; only the action and position matter to the
     * bubble.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Polls the next started service and keeps it only if it is the bubble, so any other service
     * is consumed and gives null.
     */
    private fun startedBubble() = shadowOf(app.activity).nextStartedService?.takeIf {
        it.component?.className == RitmBubbleService::class.java.name
    }

    @Test
    fun bubbleFloatsWithItsNotificationAndKeepsItsPlace() {
        // Without overlay permission, bubbleStart answers off and starts no service.
        assertFalse(app.ok("device", "bubbleStart").getBoolean("on"))
        assertNull(startedBubble())
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(app.ok("device", "bubbleStart").getBoolean("on"))
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        val service = Robolectric.buildService(RitmBubbleService::class.java, startedBubble()!!).create().startCommand(0, 1).get()
        // The service runs in the foreground with the timer icon.
        assertEquals(R.drawable.ic_ritm_timer, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        val bubble = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.filterIsInstance<ImageView>().single()
        // The bubble starts at x 0 and 35% of the screen height. Dragging from (100, 100) to (160,
        // 130) moves it by (60, 30) to x 60 and y top + 30, and the place is saved on release.
        val top = (service.resources.displayMetrics.heightPixels * 0.35).toInt()
        touch(bubble, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(bubble, MotionEvent.ACTION_MOVE, 160f, 130f)
        touch(bubble, MotionEvent.ACTION_UP, 160f, 130f)
        assertEquals(60, RitmStore.prefs(service).getInt("bubbleX", -1))
        assertEquals(top + 30, RitmStore.prefs(service).getInt("bubbleY", -1))
        // A drag opens nothing.
        assertNull(shadowOf(service).nextStartedActivity)
        // A move of 12px or less is still a tap.
        touch(bubble, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(bubble, MotionEvent.ACTION_MOVE, 12f, 12f)
        touch(bubble, MotionEvent.ACTION_UP, 12f, 12f)
        // The short move counts as a tap, which opens the app with quick-log and leaves the saved
        // place unchanged.
        assertEquals("quick-log", shadowOf(service).nextStartedActivity.getStringExtra("ritmAction"))
        assertEquals(60, RitmStore.prefs(service).getInt("bubbleX", -1))
        // bubbleStop turns the bubble off, and overlayStatus agrees afterwards.
        assertFalse(app.ok("device", "bubbleStop").getBoolean("on"))
        assertFalse(app.ok("device", "overlayStatus").getBoolean("on"))
    }

    @Test
    fun liveTimerTicksWhileRunning() {
        // Fields shared by both calls, with state added per call; labels.pause renames only the
        // pause action.
        val data = """"title":"Focus","base":1000,"labels":{"pause":"Hold"}"""
        assertEquals("shown", app.ok("device", "liveTimerShow", """{"data":{"state":"running",$data}}""").getString("result"))
        var n = notifications.getNotification(RitmLiveTimer.ID)
        assertEquals(R.drawable.ic_ritm_timer, n.smallIcon.resId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // base becomes the notification's when, the time the chronometer counts from.
        assertEquals(1000, n.`when`)
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // While running, the chronometer shows and the actions are the pause label and Finish.
        assertEquals(listOf("Hold", "Finish"), n.actions.map { it.title.toString() })
        app.ok("device", "liveTimerShow", """{"data":{"state":"paused",$data}}""")
        n = notifications.getNotification(RitmLiveTimer.ID)
        assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // When paused, the chronometer is hidden and the first action becomes Resume, which opens
        // the app with timer-resume.
        assertEquals(listOf("Resume", "Finish"), n.actions.map { it.title.toString() })
        assertEquals("timer-resume", shadowOf(n.actions[0].actionIntent).savedIntent.getStringExtra("ritmAction"))
        app.ok("device", "liveTimerHide")
        // liveTimerHide removes the notification.
        assertTrue(notifications.allNotifications.isEmpty())
        notifications.setNotificationsEnabled(false)
        // With notifications disabled, nothing is posted and the answer names the reason, even for
        // empty data.
        assertEquals("notifications", app.ok("device", "liveTimerShow", """{"data":{}}""").getString("result"))
    }

    @Test
    fun remindersFireANotificationThatOpensTheirTarget() {
        // One minute ahead. Without exact-alarm permission the alarm is set inexact, but at the
        // same trigger time.
        val at = System.currentTimeMillis() + 60_000
        val args = """{"id":5,"at":$at,"title":"Stand","body":"Up","open":"timer"}"""
        assertEquals("inexact", app.ok("device", "alarmSchedule", args).getString("how"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtMs)
        assertEquals(1, app.ok("device", "alarmStatus").getInt("scheduled"))
        // Sending the PendingIntent and idling the main looper runs the receiver. It posts
        // notification 5, the reminder's id, and the alarm stops counting as scheduled.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val n = notifications.getNotification(5)
        assertEquals(R.drawable.ic_ritm_timer, n.smallIcon.resId)
        assertEquals("Stand", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("timer", shadowOf(n.contentIntent).savedIntent.getStringExtra("ritmAction"))
        assertEquals(0, app.ok("device", "alarmStatus").getInt("scheduled"))
        // With exact alarms allowed, the same id is scheduled exactly; alarmCancel then clears
        // both AlarmManager and the count.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals("exact", app.ok("device", "alarmSchedule", args).getString("how"))
        app.ok("device", "alarmCancel", """{"id":5}""")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0, app.ok("device", "alarmStatus").getInt("scheduled"))
    }

    @Test
    fun bootSetsFutureAlarmsAgainRedrawsWidgetsAndRestartsTheBubble() {
        val now = System.currentTimeMillis()
        app.ok("device", "alarmSchedule", """{"id":1,"at":${now + 60_000}}""")
        // Already past, so boot does not set it again.
        app.ok("device", "alarmSchedule", """{"id":2,"at":${now - 1000}}""")
        // A reboot clears the system's alarms.
        val manager = app.activity.getSystemService(AlarmManager::class.java)!!
        // Empties AlarmManager only; the app's own record of its reminders is untouched.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation!!) }
        ShadowSettings.setCanDrawOverlays(true)
        app.ok("device", "bubbleStart")
        // Consumes the bubble's start, so later checks see only starts caused by the broadcasts.
        startedBubble()
        val widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app.activity))
        val timer = widgets.createWidget(RitmTimerWidget::class.java, R.layout.ritm_widget_timer)
        // Stored before the broadcast; the widget redrawn at boot must show this title.
        RitmStore.putJson(app.activity, "labels", org.json.JSONObject("""{"title":"Boot"}"""))
        app.activity.sendBroadcast(Intent("android.intent.action.TIME_SET"))
        shadowOf(Looper.getMainLooper()).idle()
        // A TIME_SET broadcast restarts no bubble.
        assertNull(startedBubble())
        app.activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Only the future alarm is set again, at its original time.
        assertEquals(now + 60_000, alarms.scheduledAlarms.single().triggerAtMs)
        assertEquals(1, app.ok("device", "alarmStatus").getInt("scheduled"))
        assertEquals("Boot", widgets.getViewFor(timer).findViewById<android.widget.TextView>(R.id.ritm_w_title)!!.text.toString())
        assertTrue(startedBubble() != null)
    }
}
