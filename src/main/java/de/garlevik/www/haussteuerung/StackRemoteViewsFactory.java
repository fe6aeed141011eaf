/*
 * Supplies the items of a collection app widget: up to ten quick texts from the settings. onCreate
 * reads the ten quick settings in order, keeps each non-empty one as an item and counts it, then
 * sleeps three seconds. getViewAt turns the item at a position into a row whose click fill-in
 * intent carries that position. Ids equal positions, and every row has the same view type.
 */
package de.garlevik.www.haussteuerung;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Filled only in onCreate and cleared in onDestroy; onDataSetChanged does nothing, so settings
     * changed later appear only once the factory is created again.
     */
    private List<WidgetStackItem> mWidgetItems = new ArrayList<>();
    private Context mContext;
    /**
     * Number of items added by onCreate, which equals mWidgetItems.size() afterwards; getCount
     * reports it.
     */
    private int mCount;
    private int mAppWidgetId;

    StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {

        ThiemoParameter thiemoParameter = new ThiemoParameter(mContext, 2);

        mCount=0;

        // Empty settings are skipped and later ones move up: if only Quick1 and Quick3 are set,
        // they take positions 0 and 1.
        if (!thiemoParameter.getIpWearQuick1().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick1()));
        }

        if (!thiemoParameter.getIpWearQuick2().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick2()));
        }

        if (!thiemoParameter.getIpWearQuick3().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick3()));
        }

        if (!thiemoParameter.getIpWearQuick4().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick4()));
        }

        if (!thiemoParameter.getIpWearQuick5().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick5()));
        }

        if (!thiemoParameter.getIpWearQuick6().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick6()));
        }

        if (!thiemoParameter.getIpWearQuick7().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick7()));
        }

        if (!thiemoParameter.getIpWearQuick8().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick8()));
        }

        if (!thiemoParameter.getIpWearQuick9().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick9()));
        }

        if (!thiemoParameter.getIpWearQuick10().equals("")) {

            mCount++;

            mWidgetItems.add(new WidgetStackItem(thiemoParameter.getIpWearQuick10()));
        }

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDataSetChanged() {
        // Nothing to do
    }

    @Override
    public void onDestroy() {
        mWidgetItems.clear();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        final RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item_quick);
        // position must be below mCount, and the host asks only for positions under getCount.
        rv.setTextViewText(R.id.widget_item, mWidgetItems.get(position).text);

        // Fill-in intent for the pending intent template of the collection view
        Bundle extras = new Bundle();
        // The host merges this extra into the click template set for the collection, which lets
        // the click handler tell which row was tapped.
        extras.putInt("de.garlevik.www.haussteuerung.stackwidget.EXTRA_ITEM", position);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

        // Artificial delay per item
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Treat all items in the ListView the same
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and hasStableIds returning true tells the host that an
        // id keeps meaning the same item.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
