/*
 * Wraps one private preferences file, "ritm-extras", which holds JSON objects stored as strings
 * and a one-shot action with its timestamp. setAction writes the action, and takeAction reads it
 * and clears it.
 */
package ir.callerel.device;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class RitmStore {

  public static final RitmStore INSTANCE = new RitmStore();

  private static final String FILE = "ritm-extras";

  private RitmStore() {}

  public static JSONObject json(Context context, String key) {
    try {
      String s = prefs(context).getString(key, "{}");
      // A missing value reads as "{}". A value that fails to parse yields an empty object instead
      // of an error, so readers can call opt methods without checks.
      return new JSONObject(s != null ? s : "{}");
    } catch (Exception exp) {
      return new JSONObject();
    }
  }

  public static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  public static void putJson(Context context, String key, JSONObject value) {
    prefs(context).edit().putString(key, value.toString()).apply();
  }

  public static void setAction(Context context, String action) {
    SharedPreferences.Editor ep = prefs(context).edit();
    ep.putString("action", action).putLong("actionAt", System.currentTimeMillis()).apply();
  }

  public static String takeAction(Context context) {
    SharedPreferences p = prefs(context);
    String action = p.getString("action", null);
    long at = p.getLong("actionAt", 0L);
    // The action is cleared before its age is checked, so an expired one is discarded too. For
    // example, one stored 121 seconds earlier returns null.
    p.edit().remove("action").remove("actionAt").apply();
    // A stored action is only honoured for two minutes
    return action == null || System.currentTimeMillis() - at >= 120000L ? null : action;
  }
}
