/*
 * Covers the fs plug-in's getFileDescriptor for asset and content URIs and the notification
 * plug-in's createChannel. JUnit builds a new instance, and so a fresh App, for each test method.
 */
package ir.callerel.device

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FsChannelTest {
    private val app = App()

    private fun descriptor(uri: String) = """{"uri":"$uri","mode":"r"}"""

    @Test
    fun assetsAreCopiedToTheCacheAndOpened() {
        // The asset is copied under cacheDir/_assets and then opened; the answer is a positive
        // descriptor number.
        assertTrue(app.ok("fs", "getFileDescriptor", descriptor("asset://localhost/sample.txt")).getInt("fd") > 0)
        assertEquals("hello from an asset\n", File(app.activity.cacheDir, "_assets/sample.txt").readText())
        // Paths that climb out of _assets, including into a sibling whose name begins with
        // _assets, are refused, and nothing is created there.
        for (path in listOf("../shared_prefs/x", "../_assets2/x", "..")) {
            assertEquals("invalid asset path: $path", app.rejects("fs", "getFileDescriptor", descriptor("asset://localhost/$path")))
        }
        assertFalse(File(app.activity.cacheDir, "_assets2").exists())
        // Both arguments are required.
        assertTrue(app.rejects("fs", "getFileDescriptor", """{"uri":"asset://localhost/sample.txt"}""") != null)
    }

    @Test
    fun contentUrisOpenThroughTheirProvider() {
        app.ok("device", "share", """{"name":"a.txt","data":"aGk="}""")
        val send = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The share provider's content URI opens through its provider like any other.
        assertTrue(app.ok("fs", "getFileDescriptor", descriptor(uri.toString())).getInt("fd") > 0)
    }

    @Test
    fun createChannelAppliesTheSettingsOrTheirDefaults() {
        val nm = app.activity.getSystemService(NotificationManager::class.java)!!
        app.ok(
            "notification", "createChannel",
            """{"id":"a","name":"A","description":"About","importance":4,"visibility":-1,
            "vibration":true,"lights":true,"lightsColor":"#00FF00","sound":"ding.mp3"}""",
        )
        val a = nm.getNotificationChannel("a")
        // lightsColor "#00FF00" becomes the ARGB int 0xFF00FF00. sound names a raw resource and
        // loses its extension.
        assertEquals(listOf(4, -1, 0xFF00FF00.toInt()), listOf(a.importance, a.lockscreenVisibility, a.lightColor))
        assertTrue(a.shouldVibrate() && a.shouldShowLights())
        assertEquals("About", a.description)
        assertEquals("android.resource://ir.callerel.device/raw/ding", a.sound.toString())
        // An unreadable colour does not fail the call. The channel still gets importance 3 and
        // visibility 0, and an error is logged under the Host tag.
        app.ok("notification", "createChannel", """{"id":"b","name":"B","lightsColor":"green-ish"}""")
        val b = nm.getNotificationChannel("b")
        assertEquals(listOf(3, 0), listOf(b.importance, b.lockscreenVisibility))
        assertFalse(b.shouldVibrate() || b.shouldShowLights())
        assertTrue(ShadowLog.getLogsForTag("Host").any { it.msg == "NotificationChannel" })
    }
}
