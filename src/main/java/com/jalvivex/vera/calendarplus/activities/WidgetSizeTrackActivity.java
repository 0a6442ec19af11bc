package com.jalvivex.vera.calendarplus.activities;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the size the home screen gives the widget of the "appWidgetId" extra, in dp. */
public class WidgetSizeTrackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int appWidgetId = getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        Bundle options = AppWidgetManager.getInstance(this).getAppWidgetOptions(appWidgetId);
        TextView text = new TextView(this);
        text.setText(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) + " x "
                + options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        setContentView(text);
    }
}
