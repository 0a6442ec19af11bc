/*
 * Draws each placed quick-add widget as one button that opens QuickAddActivity.
 */
package com.android.calendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarplus.R;
import com.jalvivex.vera.calendarplus.activities.QuickAddActivity;

import app.theme.PendingIntentHelper;

/**
 * The quick-add widget (premium): a button that opens quick add. The manifest keeps it disabled;
 * the purchase enables the component.
 */
public class QuickAddWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // NEW_TASK is needed to start an activity from outside an activity, and CLEAR_TASK makes
        // quick add open in a fresh task rather than on top of an existing one.
        Intent intent = new Intent(context, QuickAddActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The intent does not depend on the widget id, so one PendingIntent with request code 0
        // serves every widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntentHelper.getPendingIntentFlags());
        for (int appWidgetId : appWidgetIds) {
            // Each widget id gets its own RemoteViews built from the same layout.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_quick_add);
            views.setOnClickPendingIntent(R.id.quick_add, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
