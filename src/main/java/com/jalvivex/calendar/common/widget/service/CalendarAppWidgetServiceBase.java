/*
 * Base for a widget RemoteViewsService that gives each app widget its own list factory and
 * refreshes that factory when the service is started again. onGetViewFactory reads the widget id
 * from the intent and hands it to the subclass's createFactory. onStart and onStartCommand both
 * pass the intent to notifyFactoryChanged, which looks up an adapter by that id in the shared
 * static widgetFactories map and calls refresh on it.
 */
package com.jalvivex.calendar.common.widget.service;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViewsService;

import java.util.HashMap;

import app.theme.SdkVersion;

import widgetbase.BaseWidgetAdapter;

public abstract class CalendarAppWidgetServiceBase extends RemoteViewsService {

  public static HashMap widgetFactories = new HashMap();
  /**
   * Column order matters: index 8 is the color column that the static block below swaps out, so
   * adding a column before it would replace the wrong one.
   */
  static final String[] eventProjection =
      new String[]{"allDay", "begin", "end", "title", "eventLocation", "event_id", "startDay",
          "endDay", "displayColor", "selfAttendeeStatus"};
  private SharedPreferences preferences = null;

  static {
      // Fall back to the calendar color column when displayColor is unavailable
      if (!SdkVersion.hasDisplayColor()) {
          eventProjection[8] = "calendar_color";
      }
  }

  protected void notifyFactoryChanged(Intent intent) {
    if (intent == null) {
        return;
    }
    // A missing extra gives 0. The lookup autoboxes the id to Integer, so only entries stored
    // under Integer keys match.
    int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    final BaseWidgetAdapter adapter = (BaseWidgetAdapter) widgetFactories.get(widgetId);
    if (adapter != null) {
        adapter.refresh();
    }
  }

  public abstract BaseWidgetAdapter createFactory(int mAppWidgetId);

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // A missing extra gives INVALID_APPWIDGET_ID, which is passed to createFactory unchanged.
    int appWidgetId = intent
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    RemoteViewsFactory factory = createFactory(appWidgetId);
    return factory;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    notifyFactoryChanged(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    notifyFactoryChanged(intent);
    return super.onStartCommand(intent, flags, startId);
  }
}
