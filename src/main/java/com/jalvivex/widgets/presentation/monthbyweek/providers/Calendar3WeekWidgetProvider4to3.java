/*
 * Provides the three-week month-by-week widget. The default row count is three, the week start
 * comes from CalendarUtils in the provider's timezone, and the widget's stored direction, arrow
 * and double-line flags select one of six three-week layouts.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers;

import kotlin.jvm.internal.Intrinsics;

import com.android.calendar.CalendarUtils;

import android.content.Context;
import android.widget.RemoteViews;

import com.jalvivex.widgets.presentation.R;

import java.text.SimpleDateFormat;

public class Calendar3WeekWidgetProvider4to3 extends MonthByWeekWidgetProviderKoinBase {
    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public final int getDefaultNumWeeks() {
        return 3;
    }

    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public final long getWeekStartMillis(int appWidgetId, int type, long timeMillis) {
        SimpleDateFormat simpleDateFormat = CalendarUtils.dateFormat;
        return CalendarUtils.weekStartMillis(appWidgetId, timeMillis, getTimezone());
    }

    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public final RemoteViews createRemoteViews(Context context, int appWidgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Keys carry the widget id, e.g. id 12 gives appwidget12_use_double_line_header for the
        // header flag below; unset flags are false.
        String ltrArrowsKey = String.format("appwidget%d_use_ltr_arrows", appWidgetId);
        boolean usingLtr = isUsingLtr(appWidgetId);
        boolean useLtrArrows = getPrefs().getBoolean(ltrArrowsKey, false);
        String doubleLineKey = String.format("appwidget%d_use_double_line_header", appWidgetId);
        boolean useDoubleLine = getPrefs().getBoolean(doubleLineKey, false);
        String packageName = context.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        // When isUsingLtr is true, the arrow flag is ignored. Otherwise arrows select the
        // ltr_header pair. E.g. ltr false, arrows true and double line true give
        // calendar_3_week_widget_ltr_header_double_line.
        return usingLtr ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_double_line) : new RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr) : useLtrArrows ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_header_double_line) : new RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_header) : useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_3_week_widget_double_line) : new RemoteViews(packageName, R.layout.calendar_3_week_widget);
    }
}
