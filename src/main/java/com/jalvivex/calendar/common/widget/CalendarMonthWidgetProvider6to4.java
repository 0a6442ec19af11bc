/*
 * Supplies this size's receiver class to the month-widget base. The component, the midnight update
 * intent and each cell's tap intent all point at this class, so those broadcasts for this size
 * return to this provider rather than another one.
 */
package com.jalvivex.calendar.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import app.theme.AppUtils;
import app.theme.CalendarHelper;

public class CalendarMonthWidgetProvider6to4 extends CalendarMonthWidgetProviderBase {

    /**
     * Returns six rows, as the other month providers here do.
     */
    @Override
    protected int getRowCount() {
        return 6;
    }

    @Override
    protected ComponentName getComponentName(Context context) {
        Class<?> clazz = CalendarMonthWidgetProvider6to4.class;
        return new ComponentName(context, clazz);
    }

    /**
     * Builds the midnight refresh intent with a fixed action, the base URI and a fixed type under
     * request code 0. Every call gives the same intent, whichever widget asks.
     */
    @Override
    protected PendingIntent getUpdatePendingIntent(Context context) {

        Intent intent = new Intent(AppUtils.getMidnightUpdateAction());
        intent.setDataAndType(
                CalendarHelper.getBaseUri(), "vnd.android.data/update");
        intent.setClass(context, CalendarMonthWidgetProvider6to4.class);

        return createPendingIntent(context, 0, intent);
    }

    /**
     * Each tap intent carries the caller's action and, as extras, the widget id, day millis, id,
     * row and column. The widget id is also passed as the request code.
     */
    @Override
    protected PendingIntent getCellPendingIntent(
            Context context,
            String action,
            int row,
            int column,
            Calendar day,
            int id,
            int appWidgetId) {

        Intent intent = new Intent();
        intent.setClass(context, CalendarMonthWidgetProvider6to4.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("date", day.getTimeInMillis());
        intent.putExtra("id", id);
        intent.putExtra("row", row);
        intent.putExtra("column", column);

        return createPendingIntent(context, appWidgetId, intent);
    }

}
