package com.android.calendar.widget;

import com.jalvivex.calendar.common.widget.service.CalendarAppWidgetServiceBase;

import widget.CalendarWidgetAdapter;
import widgetbase.BaseWidgetAdapter;

/**
 * The service that the list widget's list binds to: one CalendarWidgetAdapter a widget id, kept
 * so that a start command for that id reloads it.
 */
public class CalendarAppWidgetService extends CalendarAppWidgetServiceBase {

    @Override
    public BaseWidgetAdapter createFactory(int appWidgetId) {
        BaseWidgetAdapter adapter = new CalendarWidgetAdapter(this, appWidgetId);
        widgetFactories.put(appWidgetId, adapter);
        return adapter;
    }
}
