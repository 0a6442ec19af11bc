/*
 * Chooses the layout for the general month-by-week widget from a per-widget type stored in
 * preferences. If no type is saved, it falls back to the full month layouts. Types 0 to 3 map to
 * the one- to four-week layouts. Type 4 uses hasSixthWeek to choose between six-row and five-row
 * month layouts. Within each group, the direction, arrow and double-line flags select among the
 * variants, and direction is checked before arrows.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.widget.RemoteViews;

import com.jalvivex.widgets.presentation.R;


/**
 * It does not override getWeekStartMillis, so the week start comes from the class it extends.
 */
public class MonthByWeekWidgetProviderImplBase extends MonthByWeekWidgetProviderKoinBase {
    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public final int getDefaultNumWeeks() {
        return 6;
    }

    @Override // com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
    public final RemoteViews createRemoteViews(Context context, int appWidgetId) {
        Intrinsics.checkNotNullParameter(context, "context");
        String ltrArrowsKey = String.format("appwidget%d_use_ltr_arrows", appWidgetId);
        boolean usingLtr = isUsingLtr(appWidgetId);
        boolean useLtrArrows = getPrefs().getBoolean(ltrArrowsKey, false);
        String typeKey = String.format("appwidget%d_type", appWidgetId);
        // A value of -1 means no type has been saved. It skips every branch below and reaches the
        // full month layouts at the end.
        int widgetType = getPrefs().getInt(typeKey, -1);
        String doubleLineKey = String.format("appwidget%d_use_double_line_header", appWidgetId);
        boolean useDoubleLine = getPrefs().getBoolean(doubleLineKey, false);
        String packageName = context.getPackageName();
        if (widgetType != -1) {
            if (widgetType == 4) {
                // When hasSixthWeek returns false, the 5_week variant of each layout is used. E.g.
                // direction false, arrows false, double line true and no sixth week give
                // calendar_month_5_week_widget_double_line.
                boolean hasSixthWeek = hasSixthWeek(appWidgetId);
                return usingLtr ? useDoubleLine ? hasSixthWeek ? new RemoteViews(packageName, R.layout.calendar_month_widget_ltr_double_line) : new RemoteViews(packageName, R.layout.calendar_month_5_week_widget_ltr_double_line) : hasSixthWeek ? new RemoteViews(packageName, R.layout.calendar_month_widget_ltr) : new RemoteViews(packageName, R.layout.calendar_month_5_week_widget_ltr) : useLtrArrows ? useDoubleLine ? hasSixthWeek ? new RemoteViews(packageName, R.layout.calendar_month_widget_ltr_header_double_line) : new RemoteViews(packageName, R.layout.calendar_month_5_week_widget_ltr_header_double_line) : hasSixthWeek ? new RemoteViews(packageName, R.layout.calendar_month_widget_ltr_header) : new RemoteViews(packageName, R.layout.calendar_month_5_week_widget_ltr_header) : useDoubleLine ? hasSixthWeek ? new RemoteViews(packageName, R.layout.calendar_month_widget_double_line) : new RemoteViews(packageName, R.layout.calendar_month_5_week_widget_double_line) : hasSixthWeek ? new RemoteViews(packageName, R.layout.calendar_month_widget) : new RemoteViews(packageName, R.layout.calendar_month_5_week_widget);
            }
            // Type 0 uses the one-week layouts, checked in the same order as the dedicated
            // one-week providers.
            if (widgetType == 0) {
                return usingLtr ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr_double_line) : new RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr) : useLtrArrows ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr_header_double_line) : new RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr_header) : useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_1_week_widget_double_line) : new RemoteViews(packageName, R.layout.calendar_1_week_widget);
            }
            // Type 1 selects the two-week layouts.
            if (widgetType == 1) {
                return usingLtr ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr_double_line) : new RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr) : useLtrArrows ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr_header_double_line) : new RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr_header) : useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_2_week_widget_double_line) : new RemoteViews(packageName, R.layout.calendar_2_week_widget);
            }
            // Type 2 selects the three-week layouts.
            if (widgetType == 2) {
                return usingLtr ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_double_line) : new RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr) : useLtrArrows ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_header_double_line) : new RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_header) : useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_3_week_widget_double_line) : new RemoteViews(packageName, R.layout.calendar_3_week_widget);
            }
            // Type 3 selects the four-week layouts.
            if (widgetType == 3) {
                return usingLtr ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_4_week_widget_ltr_double_line) : new RemoteViews(packageName, R.layout.calendar_4_week_widget_ltr) : useLtrArrows ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_4_week_widget_ltr_header_double_line) : new RemoteViews(packageName, R.layout.calendar_4_week_widget_ltr_header) : useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_4_week_widget_double_line) : new RemoteViews(packageName, R.layout.calendar_4_week_widget);
            }
        }
        // This line is reached for -1 and for any type outside 0 to 4, e.g. 7. These cases always
        // get the six-row month layouts, without the hasSixthWeek check that type 4 makes.
        return usingLtr ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_month_widget_ltr_double_line) : new RemoteViews(packageName, R.layout.calendar_month_widget_ltr) : useLtrArrows ? useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_month_widget_ltr_header_double_line) : new RemoteViews(packageName, R.layout.calendar_month_widget_ltr_header) : useDoubleLine ? new RemoteViews(packageName, R.layout.calendar_month_widget_double_line) : new RemoteViews(packageName, R.layout.calendar_month_widget);
    }
}
