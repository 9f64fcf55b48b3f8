/*
 * Builds launch intents that carry a named action into the app. When the app is opened with one,
 * remember saves the action in the store for later pickup. Only the seven names in ACTIONS are
 * saved.
 */
package ir.callerel.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.MapsKt;

public final class RitmIntents {

  public static final RitmIntents INSTANCE = new RitmIntents();

  private static final Set<String> ACTIONS;

  static {
    String[] actions =
        new String[] {
          "quick-log", "timer", "timer-toggle", "timer-pause", "timer-resume",
          "timer-finish", "planner"
        };
    LinkedHashSet<String> set = new LinkedHashSet<String>(MapsKt.mapCapacity(7));
    for (int i = 0; i < 7; i++) {
      set.add(actions[i]);
    }
    ACTIONS = set;
  }

  private RitmIntents() {}

  public final Set<String> getACTIONS() {
    return ACTIONS;
  }

  public static Intent open(Context context, String action) {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (intent == null) return null;
    intent.putExtra("ritmAction", action);
    intent.setData(Uri.parse("ritm://action/".concat(action)));
    // NEW_TASK allows starting from a non-activity context such as a widget. SINGLE_TOP reuses the
    // activity if it is already on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return intent;
  }

  /**
   * UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request code and
   * intent.
   */
  public static PendingIntent pending(Context context, String action, int requestCode) {
    Intent intent = open(context, action);
    if (intent == null) return null;
    // Returns null when the package has no launch intent.
    return PendingIntent.getActivity(
        context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static void remember(Context context, Intent intent) {
    context.getClass();
    if (intent == null) return;
    String extra = intent.getStringExtra("ritmAction");
    if (extra == null) return;
    if (ACTIONS.contains(extra)) {
      RitmStore.INSTANCE.setAction(context, extra);
    }
    // The extra is removed even when its name is unknown, so the same intent is not handled twice.
    intent.removeExtra("ritmAction");
  }
}
