/*
 * Makes three areas of the voice widget open WidgetVoiceActivity. onUpdate gives each of the three
 * views its own self-addressed broadcast action. onReceive starts the activity for any of these
 * actions. After any broadcast, including ACTION_FROM_ACTIVITY and the standard widget broadcasts,
 * it rebuilds every instance so the click intents stay attached.
 */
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
 * Diese Klasse repräsentiert das Voice-Widget.
 * </p>
 */
public class WidgetVoice extends AppWidgetProvider
{
  /**
   * Distinct actions keep the three PendingIntents apart; with the same component and request code
   * 0, identical actions would resolve to one PendingIntent.
   */
  private static final String ACTION_UPDATE_CLICK_ONE = "de.garlevik.www.haussteuerung.imageButtonWidgetVoice";
  private static final String ACTION_UPDATE_CLICK_TWO = "de.garlevik.www.haussteuerung.textViewWidgetVoice";
  private static final String ACTION_UPDATE_CLICK_THREE = "de.garlevik.www.haussteuerung.textViewFillerVoice";

  /**
   * Never matched on its own; like any broadcast, it just leads to the trailing full update.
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
    // getClass() sends the click back to this provider.
    Intent intent = new Intent(context, getClass());
    intent.setAction(action);
    // With flags 0, an existing matching PendingIntent is returned and kept.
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
    // An empty id array updates nothing.
    for (int appWidgetId : appWidgetIds) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_voice);
      remoteViews.setOnClickPendingIntent(R.id.imageButtonWidgetVoice, getPendingSelfIntent(context, ACTION_UPDATE_CLICK_ONE));
      remoteViews.setOnClickPendingIntent(R.id.textViewWidgetVoice, getPendingSelfIntent(context, ACTION_UPDATE_CLICK_TWO));
      remoteViews.setOnClickPendingIntent(R.id.textViewFillerVoice, getPendingSelfIntent(context, ACTION_UPDATE_CLICK_THREE));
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
    // All ids of this provider are collected, so one broadcast refreshes every placed instance.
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
    // The base class first passes standard widget broadcasts on to onUpdate and the other
    // callbacks.
    super.onReceive(context, intent);
    if (ACTION_UPDATE_CLICK_ONE.equals(intent.getAction())
      || ACTION_UPDATE_CLICK_TWO.equals(intent.getAction())
      || ACTION_UPDATE_CLICK_THREE.equals(intent.getAction())) {
      // NEW_TASK is needed to start an activity from a receiver context, and the clear flags drop
      // an earlier instance's task.
      Intent intentClass = new Intent(context.getApplicationContext(), WidgetVoiceActivity.class);
      intentClass.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      context.startActivity(intentClass);
    }
    onUpdate(context);
  }
}
