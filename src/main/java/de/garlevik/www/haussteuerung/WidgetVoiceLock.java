/*
 * App widget provider for the lock-screen voice widget. onUpdate gives each instance three click
 * targets, each sending a broadcast back to this provider with its own action. onReceive starts
 * WidgetVoiceLockActivity in a new task when one of those three actions arrives, and then re-runs
 * onUpdate for all instances of this provider on every broadcast it receives. The remaining
 * lifecycle overrides only delegate to the base class.
 */
package de.garlevik.www.haussteuerung;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

public class WidgetVoiceLock extends AppWidgetProvider {
    public static final String ACTION_FROM_ACTIVITY = "ACTION_FROM_ACTIVITY";
    private static final String ACTION_UPDATE_CLICK_ONE = "de.garlevik.www.haussteuerung.imageButtonWidgetVoiceLock";
    private static final String ACTION_UPDATE_CLICK_TWO = "de.garlevik.www.haussteuerung.textViewWidgetVoiceLock";
    private static final String ACTION_UPDATE_CLICK_THREE = "de.garlevik.www.haussteuerung.textViewFillerVoiceLock";

    /**
     * Explicit intent to this class; with request code 0 and no flags, the three PendingIntents
     * stay distinct only because their actions differ, and an existing one with the same action is
     * reused.
     */
    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_voicelock);
            views.setOnClickPendingIntent(R.id.imageButtonWidgetVoiceLock, getPendingSelfIntent(context, ACTION_UPDATE_CLICK_ONE));
            views.setOnClickPendingIntent(R.id.textViewWidgetVoiceLock, getPendingSelfIntent(context, ACTION_UPDATE_CLICK_TWO));
            views.setOnClickPendingIntent(R.id.textViewFillerVoiceLock, getPendingSelfIntent(context, ACTION_UPDATE_CLICK_THREE));
            // Every instance gets the same three intents and the click carries no widget id, so
            // any instance launches the same activity.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    private void onUpdate(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Looks up the ids of every instance of this provider class, so a caller without an id
        // array can refresh them all.
        onUpdate(context,appWidgetManager,appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName())));
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_UPDATE_CLICK_ONE.equals(intent.getAction()) || ACTION_UPDATE_CLICK_TWO.equals(intent.getAction()) || ACTION_UPDATE_CLICK_THREE.equals(intent.getAction()) ) {

            Intent intentLaunch = new Intent(context, WidgetVoiceLockActivity.class);
            // Needed because the start comes from a receiver context, which has no task of its
            // own.
            intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentLaunch);
        }
        // Runs for every broadcast, including the standard update broadcast already handled by
        // super.onReceive, so click bindings are rebuilt after each event.
        onUpdate(context);
    }
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * onDisabled
     *
     * @see android.appwidget.AppWidgetProvider#onDisabled(Context)
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * onEnabled
     *
     * @see android.appwidget.AppWidgetProvider#onEnabled(Context)
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * onDeleted
     *
     * @see android.appwidget.AppWidgetProvider#onDeleted(Context, int[])
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * onAppWidgetOptionsChanged
     *
     * @see android.appwidget.AppWidgetProvider#onAppWidgetOptionsChanged(Context,
     *      AppWidgetManager, int, Bundle)
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * peekService
     *
     * @see android.appwidget.AppWidgetProvider#peekService(Context, Intent)
     */
    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }

}
