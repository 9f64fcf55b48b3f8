/*
 * Provider for the timer widget. Each update passes the widget ids to the shared renderer, and
 * passing this class selects the timer layout.
 */
package ir.callerel.device;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class RitmTimerWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    context.getClass();
    manager.getClass();
    ids.getClass();
    RitmWidgets.INSTANCE.render(context, manager, ids, RitmTimerWidget.class);
  }
}
