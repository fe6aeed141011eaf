package de.garlevik.www.haussteuerung;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Random;

/**
 * <p>
 * Diese Klasse repräsentiert das Quick-Widget.
 * </p>
 */
public class WidgetStackQuick extends AppWidgetProvider
{
  /**
   * This is the action of the click template. onReceive maps the item position in EXTRA_ITEM to
   * one of ten quick entries.
   */
  public static final String TOAST_ACTION = "de.garlevik.www.haussteuerung.stackwidget.TOAST_ACTION";
  public static final String EXTRA_ITEM = "de.garlevik.www.haussteuerung.stackwidget.EXTRA_ITEM";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    for (int i : appWidgetIds) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_quick);
      Intent intent = new Intent(context, WidgetService.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
      // Extras alone do not tell intents apart. The whole intent, with widget id and random
      // number, goes into the data URI, so each instance and update binds its own factory.
      intent.putExtra("random", new Random().nextInt(1000));
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
      remoteViews.setRemoteAdapter(R.id.stack_view, intent);

      // empty_view is shown while the adapter has no items.
      remoteViews.setEmptyView(R.id.stack_view, R.id.empty_view);

      Intent toastIntent = new Intent(context, WidgetStackQuick.class);
      toastIntent.setAction(WidgetStackQuick.TOAST_ACTION);
      toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
      // One template serves the whole stack, and each item's fill-in intent is merged into it on
      // click. FLAG_UPDATE_CURRENT replaces the extras, so the last updated instance's widget id
      // stays.
      PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      remoteViews.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);

      appWidgetManager.updateAppWidget(i, remoteViews);
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent.getAction().equals(TOAST_ACTION)) {
      // Position 0 maps to entry 1. For example, position 3 gives getIpWearQuick4. A missing
      // EXTRA_ITEM also gives entry 1, and positions above 9 leave the id empty.
      int intWearQuickId = intent.getIntExtra(EXTRA_ITEM, 0) + 1;
      ThiemoParameter thiemoParameter = new ThiemoParameter(context, 2);
      String ipWearQuickId = "";
      if (intWearQuickId == 1) {
        ipWearQuickId = thiemoParameter.getIpWearQuick1();
      }
      if (intWearQuickId == 2) {
        ipWearQuickId = thiemoParameter.getIpWearQuick2();
      }
      if (intWearQuickId == 3) {
        ipWearQuickId = thiemoParameter.getIpWearQuick3();
      }
      if (intWearQuickId == 4) {
        ipWearQuickId = thiemoParameter.getIpWearQuick4();
      }
      if (intWearQuickId == 5) {
        ipWearQuickId = thiemoParameter.getIpWearQuick5();
      }
      if (intWearQuickId == 6) {
        ipWearQuickId = thiemoParameter.getIpWearQuick6();
      }
      if (intWearQuickId == 7) {
        ipWearQuickId = thiemoParameter.getIpWearQuick7();
      }
      if (intWearQuickId == 8) {
        ipWearQuickId = thiemoParameter.getIpWearQuick8();
      }
      if (intWearQuickId == 9) {
        ipWearQuickId = thiemoParameter.getIpWearQuick9();
      }
      if (intWearQuickId == 10) {
        ipWearQuickId = thiemoParameter.getIpWearQuick10();
      }

      Intent intentClass = new Intent(context.getApplicationContext(), WidgetStackActivity.class);
      intentClass.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intentClass.putExtra("IpWearQuick", ipWearQuickId);
      context.startActivity(intentClass);
    }
    // The base class handles the standard widget broadcasts after the click.
    super.onReceive(context, intent);
  }

  @Override
  public void onEnabled(Context context)
  {
    super.onEnabled(context);
  }

  @Override
  public void onDisabled(Context context)
  {
    super.onDisabled(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds)
  {
    super.onDeleted(context, appWidgetIds);
  }
}
