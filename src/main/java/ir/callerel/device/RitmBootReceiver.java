/*
 * Restores background state after a reboot, an app update or a change in exact-alarm permission.
 * It reschedules alarms, redraws all widgets, and restarts the floating bubble if the stored flag
 * says it was on.
 */
package ir.callerel.device;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RitmBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    context.getClass();
    intent.getClass();
    String action = intent.getAction();
    if (action == null) return;
    // Only boot, app replacement and an exact-alarm permission change pass.
    switch (action) {
      case AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
      case Intent.ACTION_BOOT_COMPLETED:
      case Intent.ACTION_MY_PACKAGE_REPLACED:
        break;
      default:
        return;
    }
    RitmAlarms.INSTANCE.reschedule(context);
    RitmWidgets.INSTANCE.refreshAll(context);
    if (RitmStore.INSTANCE
        .prefs(context)
        .getBoolean("bubble", false)) {
      // The saved flag alone is not enough: without overlay permission the bubble stays off.
      if (RitmBubble.allowed(context)) {
        RitmBubble.start(context);
      }
    }
  }
}
