package ir.callerel.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RitmBootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action;
    context.getClass();
    intent.getClass();
    action = intent.getAction();
    if (action == null) return;
    // The hashCode switch is only a shortcut. Each case still checks the exact string, so a
    // colliding action returns. Only boot, app replacement and an exact-alarm permission change
    // pass.
    switch (action.hashCode()) {
      case -1918634688:
        if (!action.equals("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) return;
        break;
      case 798292259:
        if (!action.equals("android.intent.action.BOOT_COMPLETED")) return;
        break;
      case 1737074039:
        if (!action.equals("android.intent.action.MY_PACKAGE_REPLACED")) return;
        break;
      default:
        return;
    }
    RitmAlarms.INSTANCE.reschedule(context);
    RitmWidgets.INSTANCE.refreshAll(context);
    // The bubble restarts only if it was left on and overlay permission is still granted.
    if (RitmStore.INSTANCE
        .prefs(context)
        .getBoolean("bubble", false)) {
      RitmBubble bubble = RitmBubble.INSTANCE;
      if (bubble.allowed(context)) {
        bubble.start(context);
      }
    }
  }
}
