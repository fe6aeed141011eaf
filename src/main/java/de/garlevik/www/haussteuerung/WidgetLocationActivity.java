/*
 * Toggles the background location service from the location widget and shows the new state on it.
 * It starts with the widget tap that WidgetLocation turns into a launch of this activity.
 * onCreate, only when getIpFirst holds, asks serviceRunning whether ServiceLocation is running,
 * then starts or stops it, swaps the widget icon and stores the new state with
 * setIpLocationStarted. It then pushes the icon to every WidgetLocation instance and finishes at
 * once. onDestroy then broadcasts to WidgetLocation, whose full update rebuilds the icon from that
 * stored flag and attaches the click intent again.
 */
package de.garlevik.www.haussteuerung;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import java.util.List;

/**
 * <p>
 * Diese Klasse repräsentiert die Activity für das Location-Widget.
 * </p>
 */
public class WidgetLocationActivity extends Activity
{
  /**
   * Application context kept for onDestroy, which sends the refresh broadcast through it.
   */
  private Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ThiemoParameter thiemoParameter = new ThiemoParameter(getApplicationContext(), 2);
    ThiemoLanguage thiemoLanguage = new ThiemoLanguage(getApplicationContext(), this);
    // The locale changes only when the stored language differs from the default, and before
    // setContentView so the layout inflates in that language.
    if (!thiemoParameter.getIpLanguage().equals(getString(R.string.ipLanguageDefault))) {
      thiemoLanguage.setLocale(thiemoParameter.getIpLanguage(),false);
    }

    setContentView(R.layout.widget_location_activity);

    context = getApplicationContext();

    // These RemoteViews carry no click intent, so the widget is clickable again only after
    // WidgetLocation handles the broadcast sent from onDestroy.
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_location);
    ComponentName thisWidget = new ComponentName(this, WidgetLocation.class);

    // When getIpFirst is false, the service is left alone and the bare layout is pushed; the
    // refresh from onDestroy restores the stored icon.
    if (thiemoParameter.getIpFirst()) {
      if (!serviceRunning()) {
        // From Android O, background starts need startForegroundService, after which Android
        // expects the service to call startForeground promptly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          startService(new Intent(this, ServiceLocation.class));
        } else {
          startForegroundService(new Intent(this, ServiceLocation.class));
        }
        remoteViews.setImageViewResource(R.id.imageButtonWidgetLocationOne, R.drawable.ic_widget_locationon);
        thiemoParameter.setIpLocationStarted(true);
      } else {
        stopService(new Intent(this, ServiceLocation.class));
        remoteViews.setImageViewResource(R.id.imageButtonWidgetLocationOne, R.drawable.ic_widget_locationoff);
        thiemoParameter.setIpLocationStarted(false);
      }
    }

    appWidgetManager.updateAppWidget(thisWidget, remoteViews);

    finish();
  }

  /**
   * Service läuft?
   *
   * @return Service läuft t/f
   */
  @SuppressWarnings("deprecation")
  private boolean serviceRunning()
  {
    ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for the whole list; the loop has no break, so the result is true if
    // any entry matches both package and class name, and false for an empty list.
    List<ActivityManager.RunningServiceInfo> runningServiceInfos = mgr.getRunningServices(Integer.MAX_VALUE);
    Boolean serviceRunning = false;
    for (int i = 0; i < runningServiceInfos.size(); i++) {
      if ("de.garlevik.www.haussteuerung".equals(runningServiceInfos.get(i).service.getPackageName())
        && "de.garlevik.www.haussteuerung.ServiceLocation".equals(runningServiceInfos.get(i).service.getClassName())) {
        serviceRunning = true;
      }
    }
    return serviceRunning;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back finishes the activity, and the key still goes on to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onDestroy()
  {
    // The explicit component means only WidgetLocation receives this, even though other providers
    // use the same action string.
    Intent intent = new Intent(context, WidgetLocation.class);
    intent.setAction(WidgetLocation.ACTION_FROM_ACTIVITY);
    context.sendBroadcast(intent);

    super.onDestroy();
  }
}
