/*
 * Checks the device plug-in's smaller commands through App: the device ID, actions handed in by
 * launch intents, the stored action in RitmStore, sharing, channel labels, the overlay permission
 * and alarm health. Most tests build a fresh App and read effects from Robolectric's shadows.
 * Reading the next started activity also consumes it, so each check sees only what the preceding
 * call started.
 */
package ir.callerel.device

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    /**
     * The launcher intent with a ritmAction extra, so the app starts as if opened with that
     * action.
     */
    private fun opened(action: String?) =
        RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("ir.callerel.device")!!
            .putExtra("ritmAction", action)

    @Test
    fun deviceIdAnswersTheAndroidIdOrRejects() {
        val app = App()
        // Robolectric starts with no ANDROID_ID, so deviceId rejects until a test stores one.
        assertEquals("no ANDROID_ID", app.rejects("device", "deviceId"))
        Settings.Secure.putString(app.activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals("9774d56d682e549c", app.ok("device", "deviceId").getString("androidId"))
    }

    @Test
    fun incomingActionsAreAnsweredOnce() {
        val app = App(launch = opened("quick-log"))
        assertEquals("quick-log", app.ok("device", "takeAction").getString("action"))
        // Reading takes the action away, so a second takeAction answers an object without the key.
        assertFalse(app.ok("device", "takeAction").has("action"))
        // newIntent delivers to the running activity, so an action arriving after launch is
        // answered too.
        app.controller.newIntent(opened("timer-toggle"))
        assertEquals("timer-toggle", app.ok("device", "takeAction").getString("action"))
        app.controller.newIntent(opened("uninstall"))
        // "uninstall" is not taken as an action, so nothing is answered.
        assertFalse(app.ok("device", "takeAction").has("action"))
    }

    @Test
    fun storedActionsExpireAfterTwoMinutesAndAreClearedOnRead() {
        val context = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        // Measured from now, an age of 120000 ms counts as expired while 110000 ms does not, so
        // the cut-off lies between the two.
        RitmStore.prefs(context).edit().putString("action", "timer").putLong("actionAt", now - 120_000).commit()
        assertNull(RitmStore.takeAction(context))
        RitmStore.prefs(context).edit().putString("action", "timer").putLong("actionAt", now - 110_000).commit()
        assertEquals("timer", RitmStore.takeAction(context))
        // A successful take also removes the stored action.
        assertFalse(RitmStore.prefs(context).contains("action"))
    }

    @Test
    fun shareOpensAChooserWithTheProvidersUri() {
        val app = App()
        File(app.activity.cacheDir, "ritm-share").mkdirs()
        // A leftover file from an earlier share; afterwards only the new file remains in
        // ritm-share.
        File(app.activity.cacheDir, "ritm-share/old.txt").writeText("old")
        app.ok("device", "share", """{"name":"plan.txt","data":"aGk=","mime":"text/plain","title":"Send"}""")
        assertEquals(listOf("plan.txt"), File(app.activity.cacheDir, "ritm-share").list()!!.toList())
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent under EXTRA_INTENT. The file travels as a content URI
        // from the ritmshare authority and reads back through the resolver.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ir.callerel.device.ritmshare", uri.authority)
        assertEquals("text/plain", send.type)
        assertEquals("hi", app.activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
        for (name in listOf(".hidden", "a/b.txt", "")) {
            // Hidden, nested and empty names are all refused with "bad name".
            assertEquals("bad name", app.rejects("device", "share", """{"name":"$name","data":""}"""))
        }
    }

    @Test
    fun setLabelsRenamesTheChannels() {
        val app = App()
        // A blank label is ignored, so remindChannel keeps the name Reminders; the labels are also
        // stored in RitmStore under "labels".
        app.ok("device", "setLabels", """{"labels":{"timerChannel":"Clock","remindChannel":" "}}""")
        val nm = app.activity.getSystemService(NotificationManager::class.java)!!
        assertEquals("Clock", nm.getNotificationChannel(RitmChannels.TIMER).name)
        assertEquals("Reminders", nm.getNotificationChannel(RitmChannels.REMIND).name)
        assertEquals("Clock", RitmStore.json(app.activity, "labels").getString("timerChannel"))
    }

    @Test
    fun overlayStatusAndRequest() {
        val app = App()
        val status = app.ok("device", "overlayStatus")
        // Neither the permission nor the bubble is on at the start.
        assertFalse(status.getBoolean("allowed") || status.getBoolean("on"))
        // Without the permission, the request opens the overlay settings screen.
        app.ok("device", "overlayRequest")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app.activity).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Once allowed, the request answers allowed and opens nothing.
        assertTrue(app.ok("device", "overlayRequest").getBoolean("allowed"))
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun alarmHealthAnswersAndOpensTheSettings() {
        val app = App()
        val status = app.ok("device", "alarmStatus")
        // Only the presence of the keys is checked, because their values depend on the Robolectric
        // device.
        for (key in listOf("exact", "notifications", "batteryFree", "manufacturer", "sdk", "scheduled")) {
            assertTrue(key, status.has(key))
        }
        // Answers the current state and opens the grant screen only while exact alarms are not
        // allowed.
        assertFalse(app.ok("device", "exactAlarmRequest").getBoolean("exact"))
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app.activity).nextStartedActivity.action)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(app.ok("device", "exactAlarmRequest").getBoolean("exact"))
        assertNull(shadowOf(app.activity).nextStartedActivity)
        // opened is true, and the battery optimisation list is the activity started.
        assertTrue(app.ok("device", "batterySettings").getBoolean("opened"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)
    }
}
