package standin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen's widget host where Robolectric's app-widget shadow stops short: it
 * passes an update addressed to a provider (updateAppWidget(ComponentName, RemoteViews)) on to
 * every widget of that provider, as the system's widget service does. Use with
 * {@code @Config(shadows = ProviderWidgetUpdates.class)}.
 */
@Implements(AppWidgetManager.class)
public class ProviderWidgetUpdates extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
