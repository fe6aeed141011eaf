package de.garlevik.www.haussteuerung;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * <p>
 * Diese Klasse repräsentiert das Location-Widget.
 * </p>
 */
public class WidgetLocation extends AppWidgetProvider
{
  /**
   * onReceive opens WidgetLocationActivity only when the incoming broadcast carries exactly this
   * action string.
   */
  private static final String ACTION_UPDATE_CLICK = "de.garlevik.www.haussteuerung.imageButtonWidgetLocation";

  /**
   * WidgetText and WidgetVoice use the same string, but each broadcast names its target class.
   * Here it only triggers the unconditional refresh at the end of onReceive.
   */
  public static final String ACTION_FROM_ACTIVITY = "ACTION_FROM_ACTIVITY";

  /**
   * Pending Intent für Action.
   *
   * @param context Context
   * @param action Action
   *
   * @return Pending Intent
   */
  private PendingIntent getPendingSelfIntent(Context context, String action)
  {
    // The target class is explicit, so the click broadcast comes back to this provider.
    Intent intent = new Intent(context, getClass());
    intent.setAction(action);
    // With request code 0 and the same action, every call gives an equal pending intent, so all
    // instances share one.
    return PendingIntent.getBroadcast(context, 0, intent, 0);
  }

  /**
   * Update des Widgets.
   *
   * @param context Context
   * @param appWidgetManager AppWidgetManager
   * @param appWidgetIds AppWidgetIds
   */
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    // Every instance gets the same layout and click target. An empty id array updates nothing.
    for (int appWidgetId : appWidgetIds) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_location);
      // This full update replaces the icon WidgetLocationActivity set, so it sets it again from the stored state.
      remoteViews.setImageViewResource(R.id.imageButtonWidgetLocationOne, new ThiemoParameter(context, 2).getIpLocationStarted() ? R.drawable.ic_widget_locationon : R.drawable.ic_widget_locationoff);
      remoteViews.setOnClickPendingIntent(R.id.imageButtonWidgetLocationOne, getPendingSelfIntent(context, ACTION_UPDATE_CLICK));
      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * Update des Widgets.
   *
   * @param context Context
   */
  private void onUpdate(Context context)
  {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
    onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * Wenn etwas empfangen wird.
   *
   * @param context Context
   * @param intent Intent
   */
  public void onReceive(Context context, Intent intent)
  {
    super.onReceive(context, intent);
    if (ACTION_UPDATE_CLICK.equals(intent.getAction())) {
      Intent intentClass = new Intent(context.getApplicationContext(), WidgetLocationActivity.class);
      intentClass.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      context.startActivity(intentClass);
    }
    // This runs after every broadcast, including ACTION_FROM_ACTIVITY, to attach the click handler
    // again on all instances.
    onUpdate(context);
  }
}
