/*
 * Shared base for the month-by-week providers. It sets a six-week default, builds the midnight
 * update alarm aimed at the concrete subclass, returns null for settings, and points event taps at
 * the event editor activity.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers;

import kotlin.jvm.internal.Intrinsics;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

public abstract class MonthByWeekWidgetProviderKoinBase extends MonthByWeekWidgetProviderBase {
    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public int getDefaultNumWeeks() {
        return 6;
    }

    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public final PendingIntent getAlarmIntent(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intent intent = new Intent("com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE");
        intent.setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update");
        // Because the target is getClass(), the midnight broadcast goes to the concrete subclass
        // rather than to this base.
        intent.setClass(context, getClass());
        return getBroadcastIntent(context, 0, intent);
    }

    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public Intent createSettingsIntent(Context context, int appWidgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returns null for every widget id.
        return null;
    }

    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public Intent createEventIntent(Context context, int appWidgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A free day's tap creates the event in the app's editor.
        return new Intent().setClassName(context, "com.android.calendar.event.EditEventActivity");
    }
}
