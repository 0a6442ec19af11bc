/*
 * Adapts the month-widget base to this size's receiver class. It reports this class as the
 * component and targets it in both the midnight update intent and each day cell's tap intent, so
 * those broadcasts return to this provider.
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

public class CalendarMonthWidgetProvider5to5 extends CalendarMonthWidgetProviderBase {

    /**
     * Returns six rows, like the other month providers shown.
     */
    @Override
    protected int getRowCount() {
        return 6;
    }

    @Override
    protected ComponentName getComponentName(Context context) {
        Class<?> clazz = CalendarMonthWidgetProvider5to5.class;
        return new ComponentName(context, clazz);
    }

    /**
     * Returns a midnight update intent that is identical on every call: a fixed action, the base
     * URI and a fixed type under request code 0, with no per-widget data.
     */
    @Override
    protected PendingIntent getUpdatePendingIntent(Context context) {

        Intent intent = new Intent(AppUtils.getMidnightUpdateAction());
        intent.setDataAndType(
                CalendarHelper.getBaseUri(), "vnd.android.data/update");
        intent.setClass(context, CalendarMonthWidgetProvider5to5.class);

        return createPendingIntent(context, 0, intent);
    }

    /**
     * Cell taps carry the action given by the caller plus the widget id, day millis, id, row and
     * column as extras. The request code is the widget id.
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
        intent.setClass(context, CalendarMonthWidgetProvider5to5.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("date", day.getTimeInMillis());
        intent.putExtra("id", id);
        intent.putExtra("row", row);
        intent.putExtra("column", column);

        return createPendingIntent(context, appWidgetId, intent);
    }

}
