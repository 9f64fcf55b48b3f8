/*
 * Draws the three home screen widgets from a "widget" state object and a "labels" object kept in
 * the store. save writes new state and any labels, then redraws every placed widget. refreshAll
 * finds placed widgets by provider class, and render fills one layout per id, choosing timer,
 * task-list or quick-log content by that class. Labels override built-in strings key by key. State
 * counts as today's only when its "day" equals the current local date.
 */
package ir.callerel.device;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Objects;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RitmWidgets {

  public static final RitmWidgets INSTANCE = new RitmWidgets();

  private RitmWidgets() {}

  /**
   * The start of today in the local time zone.
   */
  private static long midnight() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  /**
   * MONTH counts from zero, hence the +1, so the first month prints as "01".
   */
  private static String today() {
    Calendar c = Calendar.getInstance();
    StringBuilder b = new StringBuilder();
    Formatter f = new Formatter(b);
    Object[] oa =
        new Object[] {
          c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
        };
    // Zero padding gives a four-digit year and a two-digit month and day, so the string matches
    // the stored "day" exactly.
    String str = f.format("%04d-%02d-%02d", oa).toString();
    return str;
  }

  public static void refreshAll(Context context) {
    AppWidgetManager appWidgetManagerInstance = AppWidgetManager.getInstance(context);
    for (Class<?> cls :
        Arrays.asList(RitmTimerWidget.class, RitmTasksWidget.class, RitmQuickWidget.class)) {
      // Providers with no placed widgets are skipped.
      int[] appWidgetIds = appWidgetManagerInstance.getAppWidgetIds(new ComponentName(context, cls));
      appWidgetIds.getClass();
      if (!(appWidgetIds.length == 0)) {
        render(context, appWidgetManagerInstance, appWidgetIds, cls);
      }
    }
  }

  public static void render(
      Context context, AppWidgetManager manager, int[] ids, Class<?> cls) {
    context.getClass();
    manager.getClass();
    ids.getClass();
    cls.getClass();
    RitmStore store = RitmStore.INSTANCE;
    JSONObject state = store.json(context, "widget");
    JSONObject labels = store.json(context, "labels");
    // When the stored day is not today, its done time and task list are ignored, so an earlier
    // day's totals are not shown.
    boolean isToday =
        Objects.equals(state.optString("day"), today());
    boolean running = state.optBoolean("running", false);
    long segmentStart = state.optLong("segmentStart", 0L);
    long now = System.currentTimeMillis();
    // Time already done today plus the running segment, counted from midnight at the earliest
    long elapsed =
        (isToday ? state.optLong("doneMs", 0L) : 0L)
            + (running && segmentStart > 0
                ? now - Math.max(segmentStart, midnight())
                : 0L);
    int length = ids.length;
    for (int i = 0; i < length; i++) {
      int id = ids[i];
      // Any class other than the timer or tasks provider gets the quick-log layout.
      RemoteViews v =
          cls.equals(RitmTimerWidget.class)
              ? (RemoteViews)
                  (new RemoteViews(context.getPackageName(), R.layout.ritm_widget_timer))
              : (cls.equals(RitmTasksWidget.class)
                  ? (RemoteViews)
                      (new RemoteViews(context.getPackageName(), R.layout.ritm_widget_tasks))
                  : (RemoteViews)
                      (new RemoteViews(context.getPackageName(), R.layout.ritm_widget_quick)));
      if (cls.equals(RitmTimerWidget.class)) {
        v.setTextViewText(
            R.id.ritm_w_title,
            labels.optString("title", context.getString(R.string.ritm_w_title)));
        // The chronometer counts from a base on the elapsedRealtime clock. Setting the base
        // elapsed ms in the past makes it show the total, for example 10:30 for 630000. It ticks
        // only while running.
        v.setChronometer(
            R.id.ritm_w_chrono, SystemClock.elapsedRealtime() - elapsed, null, running);
        boolean paused = state.optBoolean("paused", false);
        String fallback =
            running
                ? context.getString(R.string.ritm_w_pause)
                : paused
                    ? context.getString(R.string.ritm_w_resume)
                    : context.getString(R.string.ritm_w_start);
        // The key and the fallback follow the same order: running shows pause, paused shows
        // resume, and anything else shows start.
        String labelKey = running ? "pause" : paused ? "resume" : "start";
        v.setTextViewText(R.id.ritm_w_toggle, labels.optString(labelKey, fallback));
        // Each button uses its own request code, 71 to 74, so their PendingIntents stay separate.
        PendingIntent toggle = RitmIntents.INSTANCE.pending(context, "timer-toggle", 71);
        if (toggle != null) {
          v.setOnClickPendingIntent(R.id.ritm_w_toggle, toggle);
        }
        PendingIntent open = RitmIntents.INSTANCE.pending(context, "timer", 72);
        if (open != null) {
          v.setOnClickPendingIntent(R.id.ritm_w_root, open);
        }
      } else if (cls.equals(RitmTasksWidget.class)) {
        v.setTextViewText(
            R.id.ritm_w_tasks_title,
            labels.optString("tasks", context.getString(R.string.ritm_w_tasks)));
        JSONArray all = isToday ? state.optJSONArray("tasks") : null;
        if (all == null) {
          all = new JSONArray();
        }
        StringBuilder b = new StringBuilder();
        // At most six tasks are listed. With more, an ellipsis line follows, so nine tasks give
        // six lines plus "…".
        int lim = Math.min(all.length(), 6);
        for (int j = 0; j < lim; j++) {
          JSONObject t = all.optJSONObject(j);
          // Entries that are not objects are skipped, but they still count toward the six.
          if (t != null) {
            if (b.length() > 0) {
              b.append('\n');
            }
            // Each line is a done or open mark, then the title, then two spaces and the time if
            // the time is not blank.
            b.append(t.optBoolean("done") ? "✓ " : "○ ");
            b.append(t.optString("title"));
            String timeStr = t.optString("time");
            if (!StringsKt.isBlank(timeStr)) {
              b.append("  ").append(timeStr);
            }
          }
        }
        if (all.length() > 6) {
          b.append("\n…");
        }
        // An empty list shows "noTasks" for today's state, or "open" when the stored state is from
        // another day.
        String str =
            b.length() == 0
                ? labels.optString(
                    isToday ? "noTasks" : "open",
                    context.getString(
                        isToday ? R.string.ritm_w_no_tasks : R.string.ritm_w_open))
                : b.toString();
        v.setTextViewText(R.id.ritm_w_tasks_list, str);
        PendingIntent openPlanner = RitmIntents.INSTANCE.pending(context, "planner", 73);
        if (openPlanner != null) {
          v.setOnClickPendingIntent(R.id.ritm_w_root, openPlanner);
        }
      } else {
        v.setTextViewText(
            R.id.ritm_w_quick, labels.optString("quickLog", context.getString(R.string.ritm_w_quick)));
        PendingIntent intent = RitmIntents.INSTANCE.pending(context, "quick-log", 74);
        if (intent != null) {
          v.setOnClickPendingIntent(R.id.ritm_w_root, intent);
        }
      }
      manager.updateAppWidget(id, v);
    }
  }

  /**
   * The whole state replaces the stored "widget" value. Labels are saved only when present, so
   * earlier labels stay when a state has none.
   */
  public static void save(Context context, JSONObject state) {
    RitmStore store = RitmStore.INSTANCE;
    store.putJson(context, "widget", state);
    JSONObject labels = state.optJSONObject("labels");
    if (labels != null) {
      store.putJson(context, "labels", labels);
    }
    // Redrawing right after saving makes every placed widget show the new state at once.
    refreshAll(context);
  }
}
