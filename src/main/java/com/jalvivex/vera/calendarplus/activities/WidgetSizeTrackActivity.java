/*
 * Fixes one widget's size, given by EXTRA_APPWIDGET_ID. It reads the widget's current width and
 * height through WidgetSizes, saves them under that widget's own keys, and sends an update
 * broadcast for that widget alone. It shows no interface and finishes in every case.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.theme.AppUtils;
import app.theme.WidgetSizes;

/**
 * Fixes a widget's size: stores the size the home screen gives the widget (extra
 * EXTRA_APPWIDGET_ID) as its explicit size, asks it to redraw at that size, and closes.
 */
public class WidgetSizeTrackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        // An unknown or missing id (INVALID_APPWIDGET_ID by default) gives no provider info, so
        // nothing is stored or sent.
        if (info != null) {
            SharedPreferences prefs = AppUtils.getPreferences(this);
            int width = WidgetSizes.getWidgetWidth(this, prefs, appWidgetId);
            int height = WidgetSizes.getWidgetHeight(this, prefs, appWidgetId);
            // The keys carry the id, so widget 42 uses appwidget42_explicit_width and
            // appwidget42_explicit_height.
            prefs.edit().putInt(String.format("appwidget%d_explicit_width", appWidgetId), width)
                    .putInt(String.format("appwidget%d_explicit_height", appWidgetId), height).apply();
            // setComponent sends the broadcast to the widget's own provider only, with a
            // one-element id array so that only this widget redraws.
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        }
        finish();
    }
}
