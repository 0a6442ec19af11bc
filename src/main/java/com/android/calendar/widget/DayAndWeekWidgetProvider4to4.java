package com.android.calendar.widget;

import android.content.Context;
import android.content.Intent;

import com.jalvivex.widgets.presentation.dayandweek.providers.DayAndWeekWidgetProviderBase;

/**
 * The day-and-week widget, 4 x 4 cells: a tap creates an event in the editor or opens the day in
 * the app; the picture opens the app.
 */
public class DayAndWeekWidgetProvider4to4 extends DayAndWeekWidgetProviderBase {
    private static final String MAIN_ACTIVITY = "com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity";

    @Override
    public Intent createEventIntent(Context context, int appWidgetId) {
        return new Intent().setClassName(context, "com.android.calendar.event.EditEventActivity");
    }

    @Override
    public Intent createDayIntent(Context context, int appWidgetId) {
        return new Intent().setClassName(context, MAIN_ACTIVITY);
    }

    @Override
    public Intent createOpenCalendarIntent() {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.jalvivex.vera.calendarplus", MAIN_ACTIVITY);
    }
}
