/*
 * Home-screen widget provider whose button opens the voice screen. onUpdate gives every instance a
 * click broadcast with ACTION_UPDATE_CLICK aimed back at this provider, and onReceive catches that
 * action, launches WidgetVoiceActivity in a new task, then rebinds all instances through the
 * private onUpdate(Context).
 */
package de.garlevik.www.haussteuerung;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetVoiceOne extends AppWidgetProvider {
    private static final String ACTION_UPDATE_CLICK = "de.garlevik.www.haussteuerung.imageButtonWidgetVoiceOne";

    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Request code 0 and an identical intent make every instance share one PendingIntent, so
        // every button sends the same broadcast.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int COUNT = appWidgetIds.length;

        for (int i = 0; i < COUNT; i++) {
            int widgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_voiceone);
            views.setOnClickPendingIntent(R.id.imageButtonWidgetVoiceOne, getPendingSelfIntent(context, ACTION_UPDATE_CLICK));
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void onUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The private onUpdate looks up all current instance ids of this provider, so a click
        // rebinds every placed widget.
        ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_UPDATE_CLICK.equals(intent.getAction())) {
            Intent intentActivity = new Intent(context.getApplicationContext(), WidgetVoiceActivity.class);
            // A receiver context has no task of its own, so NEW_TASK is required; together with
            // CLEAR_TASK the activity starts in a fresh, emptied task.
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentActivity);
            onUpdate(context);
        }
        // Calling super keeps the standard widget broadcasts, such as updates, routed to onUpdate.
        super.onReceive(context, intent);
    }
}
