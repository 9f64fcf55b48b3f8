/*
 * A foreground service that keeps a draggable app icon floating over other apps. Each start
 * command stops the service if RitmBubble.allowed refuses. Otherwise it posts a silent ongoing
 * notification on the bubble channel, enters the foreground and adds the overlay if none is
 * attached. A touch that moves more than 12 px drags the icon and saves its position to prefs,
 * while a shorter touch opens quick-log. onDestroy detaches the overlay.
 */
package ir.callerel.device

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.core.app.NotificationCompat

class RitmBubbleService : Service() {

    /**
     * A non-null view means the overlay is attached, which keeps repeated start commands from
     * adding a second icon.
     */
    private var view: View? = null
    private var wm: WindowManager? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!RitmBubble.allowed(this)) { stopSelf(); return START_NOT_STICKY }
        RitmChannels.ensure(this)
        // Texts stored under "labels" override the string resources when present.
        val labels = RitmStore.json(this, "labels")
        val n = NotificationCompat.Builder(this, RitmChannels.BUBBLE).apply {
            setSmallIcon(R.drawable.ic_ritm_timer)
            setContentTitle(labels.optString("bubbleOn", getString(R.string.ritm_bubble_on)))
            setContentText(labels.optString("bubbleHint", getString(R.string.ritm_bubble_hint)))
            setOngoing(true)
            setSilent(true)
            setContentIntent(RitmIntents.pending(this@RitmBubbleService, "quick-log", 60))
        }.build()
        // On API 34 and later the special-use foreground type is passed; earlier versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= 34) startForeground(7302, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(7302, n)
        if (view == null) addBubble()
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY
    }

    private fun addBubble() {
        val wmgr = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm = wmgr
        // 56 dp is converted to pixels; at density 2.75 that gives 154 px square.
        val size = (56F * resources.displayMetrics.density).toInt()
        val iv = ImageView(this).apply {
            setImageDrawable(packageManager.getApplicationIcon(packageName))
            contentDescription = RitmStore.json(this@RitmBubbleService, "labels")
                .optString("bubbleOn", getString(R.string.ritm_bubble_on))
        }
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val prefs = RitmStore.prefs(this)
        // FLAG_NOT_FOCUSABLE lets key input keep going to whatever app is underneath the icon.
        val lp = WindowManager.LayoutParams(
            size, size, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = prefs.getInt("bubbleX", 0)
            // With no saved position, the icon starts at the left edge, 35% down the screen, e.g.
            // y 840 on a 2400 px screen.
            y = prefs.getInt("bubbleY", (resources.displayMetrics.heightPixels * 0.35).toInt())
        }
        iv.setOnTouchListener(object : View.OnTouchListener {
            private var downX = 0F; private var downY = 0F
            private var startX = 0; private var startY = 0
            private var dragged = false
            override fun onTouch(v: View, e: MotionEvent): Boolean = when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y
                    dragged = false; true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    // A 5 px wobble stays a tap; once either axis passes 12 px, the rest of the
                    // gesture counts as a drag.
                    if (kotlin.math.abs(dx) > 12 || kotlin.math.abs(dy) > 12) dragged = true
                    if (dragged) {
                        // The position is the start offset plus the total finger travel since
                        // ACTION_DOWN, so no error builds up over many moves.
                        lp.x = startX + dx.toInt(); lp.y = startY + dy.toInt()
                        wmgr.updateViewLayout(iv, lp)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (dragged) {
                        // The position is saved only on release, not on every move event.
                        prefs.edit()
                            .putInt("bubbleX", lp.x).putInt("bubbleY", lp.y).apply()
                    } else {
                        // If no launch intent comes back for quick-log, the tap does nothing.
                        RitmIntents.open(this@RitmBubbleService, "quick-log")
                            ?.let { startActivity(it) }
                    }
                    true
                }
                else -> false
            }
        })
        wmgr.addView(iv, lp)
        view = iv
    }

    override fun onDestroy() {
        // removeView can throw if the view is no longer attached; the error is swallowed so
        // teardown still finishes.
        view?.let { try { wm?.removeView(it) } catch (_: Exception) {} }
        view = null
        super.onDestroy()
    }

    /**
     * Binding is not supported; callers only start and stop the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
