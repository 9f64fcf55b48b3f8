/*
 * Switches the floating bubble service on and off and records the choice under "bubble" in the
 * store's preferences. The boot receiver reads that flag to restart the bubble. Starting needs
 * overlay permission; stopping always clears the flag.
 */
package ir.callerel.device;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class RitmBubble {

  public static final RitmBubble INSTANCE = new RitmBubble();

  private RitmBubble() {}

  public static boolean allowed(Context context) {
    context.getClass();
    return Settings.canDrawOverlays(context);
  }

  public static boolean start(Context context) {
    context.getClass();
    // Without overlay permission nothing is stored or started, and false is returned.
    if (!allowed(context)) return false;
    RitmStore.INSTANCE.prefs(context).edit().putBoolean("bubble", true).apply();
    Intent intent = new Intent(context, RitmBubbleService.class);
    // From Android 8.0 the service is started as a foreground service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
    else context.startService(intent);
    return true;
  }

  public static void stop(Context context) {
    context.getClass();
    RitmStore.INSTANCE.prefs(context).edit().putBoolean("bubble", false).apply();
    context.stopService(new Intent(context, RitmBubbleService.class));
  }
}
