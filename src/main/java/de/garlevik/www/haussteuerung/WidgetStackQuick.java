/*
 * Drives the stack widget of quick texts and turns a tap on a stack item into a request. onUpdate
 * binds each widget's StackView to WidgetService, which supplies StackRemoteViewsFactory, and sets
 * a click template that broadcasts TOAST_ACTION back to this provider. onReceive maps the tapped
 * position to a stored quick text and starts WidgetStackActivity with it. The standard widget
 * broadcasts still reach the base class through super.onReceive.
 */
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
   * the non-empty quick entry shown there.
   */
  public static final String TOAST_ACTION = "de.garlevik.www.haussteuerung.stackwidget.TOAST_ACTION";
  /**
   * Carries the tapped item's position; the factory's fill-in intents are expected to supply it on
   * each click.
   */
  public static final String EXTRA_ITEM = "de.garlevik.www.haussteuerung.stackwidget.EXTRA_ITEM";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    for (int i : appWidgetIds) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_quick);
      Intent intent = new Intent(context, WidgetService.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
      // Android reuses a RemoteViewsService factory for intents that compare equal, and extras
      // don't count. Encoding the intent, extras included, into its data URI makes the widget id
      // and this random value (0–999) part of the comparison, so a later update usually gets a new
      // factory.
      intent.putExtra("random", new Random().nextInt(1000));
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
      remoteViews.setRemoteAdapter(R.id.stack_view, intent);

      // Shown when the adapter has no items, for example when all ten quick entries are empty.
      remoteViews.setEmptyView(R.id.stack_view, R.id.empty_view);

      Intent toastIntent = new Intent(context, WidgetStackQuick.class);
      toastIntent.setAction(WidgetStackQuick.TOAST_ACTION);
      toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
      // With request code 0, every widget's template resolves to the same PendingIntent, since
      // extras don't distinguish them. FLAG_UPDATE_CURRENT replaces its extras on each update.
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
      // The stack lists only the non-empty quick texts (StackRemoteViewsFactory), so position p is
      // the p-th non-empty entry. A missing EXTRA_ITEM gives the first one, a position past the
      // last leaves the text empty.
      int position = intent.getIntExtra(EXTRA_ITEM, 0);
      ThiemoParameter thiemoParameter = new ThiemoParameter(context, 2);
      // The fixed order 1 to 10 must match the order in which the factory lists the non-empty
      // entries.
      String[] ipWearQuicks = {thiemoParameter.getIpWearQuick1(), thiemoParameter.getIpWearQuick2(),
          thiemoParameter.getIpWearQuick3(), thiemoParameter.getIpWearQuick4(), thiemoParameter.getIpWearQuick5(),
          thiemoParameter.getIpWearQuick6(), thiemoParameter.getIpWearQuick7(), thiemoParameter.getIpWearQuick8(),
          thiemoParameter.getIpWearQuick9(), thiemoParameter.getIpWearQuick10()};
      String clickedIpWearQuick = "";
      for (String ipWearQuick : ipWearQuicks) {
        // Empty entries are skipped before the decrement. For entries "", "A", "", "B" and
        // position 1: "A" takes position from 1 to 0 and doesn't match, the second "" is skipped,
        // and "B" matches at 0.
        if (!ipWearQuick.equals("") && position-- == 0) {
          clickedIpWearQuick = ipWearQuick;
          break;
        }
      }

      // NEW_TASK is required to start an activity from a receiver; the clear flags replace any
      // earlier instance's task.
      Intent intentClass = new Intent(context.getApplicationContext(), WidgetStackActivity.class);
      intentClass.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intentClass.putExtra("IpWearQuick", clickedIpWearQuick);
      context.startActivity(intentClass);
    }
    super.onReceive(context, intent);
  }

  /**
   * The overrides below only call the base class and add no behaviour.
   */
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
