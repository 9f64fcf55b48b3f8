/*
 * Places one timer, one tasks and one quick widget through the shadow AppWidgetManager for each
 * test. It sends widgetUpdate through App and reads the drawn RemoteViews back as views.
 */
package ir.callerel.device

import android.appwidget.AppWidgetManager
import android.os.SystemClock
import android.widget.Chronometer
import android.widget.TextView

import java.time.LocalDate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = App()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app.activity))
    private val timer = widgets.createWidget(RitmTimerWidget::class.java, R.layout.ritm_widget_timer)
    private val tasks = widgets.createWidget(RitmTasksWidget::class.java, R.layout.ritm_widget_tasks)
    private val quick = widgets.createWidget(RitmQuickWidget::class.java, R.layout.ritm_widget_quick)

    private fun text(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id)!!.text.toString()

    /**
     * Time the chronometer has run: its base is on the elapsedRealtime clock.
     */
    private fun elapsed() = SystemClock.elapsedRealtime() - widgets.getViewFor(timer).findViewById<Chronometer>(R.id.ritm_w_chrono)!!.base

    private fun update(data: String) = app.ok("device", "widgetUpdate", """{"data":$data}""")

    @Test
    fun placedWidgetsDrawTheStateAndOpenTheApp() {
        // A segment started 60 s ago plus 1000 ms already done gives about 61 s; up to 63 s allows
        // for time passing during the test.
        val start = System.currentTimeMillis() - 60_000
        update(
            """{"day":"${LocalDate.now()}","running":true,"segmentStart":$start,"doneMs":1000,
            "tasks":[{"title":"Read","done":true,"time":"09:00"},{"title":"Walk","time":" "}]}""",
        )
        assertEquals("Timer", text(timer, R.id.ritm_w_title))
        assertEquals("Pause", text(timer, R.id.ritm_w_toggle))
        assertTrue(elapsed() in 61_000L..63_000L)
        assertEquals("Today", text(tasks, R.id.ritm_w_tasks_title))
        // Done tasks get ✓ and open ones ○. A time follows after two spaces, and a blank time is
        // left out.
        assertEquals("✓ Read  09:00\n○ Walk", text(tasks, R.id.ritm_w_tasks_list))
        assertEquals("Quick log", text(quick, R.id.ritm_w_quick))
        // Each pair of widget and view id maps to the ritmAction its click must open the app with.
        val taps = mapOf(
            timer to R.id.ritm_w_toggle to "timer-toggle", timer to R.id.ritm_w_root to "timer",
            tasks to R.id.ritm_w_root to "planner", quick to R.id.ritm_w_root to "quick-log",
        )
        for ((target, action) in taps) {
            widgets.getViewFor(target.first).findViewById<android.view.View>(target.second)!!.performClick()
            // Widget clicks start through the application, so its shadow holds the started
            // activity.
            assertEquals(action, shadowOf(app.activity.application).nextStartedActivity.getStringExtra("ritmAction"))
        }
    }

    @Test
    fun tasksStopAtSixAndEarlierDaysCountAsEmpty() {
        val seven = (1..7).joinToString(",") { """{"title":"T$it"}""" }
        update("""{"day":"${LocalDate.now()}","paused":true,"doneMs":5000,"tasks":[$seven]}""")
        // Seven tasks show as the first six, then a line holding only an ellipsis.
        assertEquals((1..6).joinToString("\n") { "○ T$it" } + "\n…", text(tasks, R.id.ritm_w_tasks_list))
        assertEquals("Resume", text(timer, R.id.ritm_w_toggle))
        // Paused, the chronometer base is set doneMs, 5 s, behind now.
        assertTrue(elapsed() in 5_000L..5_500L)
        update("""{"day":"${LocalDate.now()}","tasks":[]}""")
        assertEquals("No tasks today", text(tasks, R.id.ritm_w_tasks_list))
        // Neither running nor paused, so the button reads Start.
        assertEquals("Start", text(timer, R.id.ritm_w_toggle))
        update("""{"day":"2000-01-01","doneMs":5000,"tasks":[$seven]}""")
        // A day other than today hides its tasks and ignores its doneMs, so the chronometer starts
        // near zero.
        assertEquals("Open the app to see today", text(tasks, R.id.ritm_w_tasks_list))
        assertTrue(elapsed() < 500)
    }

    @Test
    fun widgetsFollowSetLabels() {
        update("""{"labels":{"title":"A"}}""")
        app.ok("device", "setLabels", """{"labels":{"title":"B"}}""")
        // setLabels redraws placed widgets at once, and its title wins over the earlier
        // widgetUpdate's.
        assertEquals("B", text(timer, R.id.ritm_w_title))
        update("""{"labels":{"start":"Go"}}""")
        // A later widgetUpdate label still applies to the key it names.
        assertEquals("Go", text(timer, R.id.ritm_w_toggle))
    }
}
