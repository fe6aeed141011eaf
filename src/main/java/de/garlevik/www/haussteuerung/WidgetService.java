package de.garlevik.www.haussteuerung;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * <p>
 * Diese Klasse repräsentiert den Serivce für das Quick-Widget.
 * </p>
 */
public class WidgetService extends RemoteViewsService
{
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent)
  {
    // The factory gets the application context, not this service.
    return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
  }
}
