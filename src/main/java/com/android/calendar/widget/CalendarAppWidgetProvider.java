package com.android.calendar.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalvivex.calendar.common.widget.CalendarAppWidgetProviderBase;

import app.theme.AppUtils;
import app.theme.CalendarHelper;
import app.theme.PendingIntentHelper;

/**
 * The list (agenda) widget: its list binds to CalendarAppWidgetService, its settings button opens
 * the list widget's configure screen, and a row tap fills in the view intent of the row.
 */
public class CalendarAppWidgetProvider extends CalendarAppWidgetProviderBase {

    /** The midnight and event-end update that the list's adapter schedules. */
    @Override
    public PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(AppUtils.getMidnightUpdateAction());
        intent.setDataAndType(CalendarHelper.getBaseUri(), "vnd.android.data/update");
        intent.setClass(context, CalendarAppWidgetProvider.class);
        return PendingIntentHelper.createBroadcastIntent(context, 0, intent);
    }

    @Override
    public ComponentName getComponentName() {
        return new ComponentName(context, CalendarAppWidgetProvider.class);
    }

    @Override
    public Intent createEventsIntent() {
        return new Intent(context, CalendarAppWidgetService.class);
    }

    @Override
    public Intent createSettingsIntent() {
        return new Intent(context, CalendarListWidgetSettingsActivity.class).putExtra("launchedFromWidget", true);
    }

    /** Mutable, and the row's fill-in gives the activity (event or calendar) and the data. */
    @Override
    protected PendingIntent getEventTemplateIntent(Context context) {
        return PendingIntent.getActivity(context, 0, createViewIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE | Intent.FILL_IN_COMPONENT);
    }
}
