/*
 * Carries the per-update state of one app widget: its manager and RemoteViews, its click and edit
 * intents, time range, size, timezone and grid position. describe renders a subset of these fields
 * as newline-separated name:value lines for debugging, and toString delegates to it.
 */
package app.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;

import app.calendar.weekview.EventTime;

public class WidgetState {
    public PendingIntent pendingClick;
    public Intent editIntent;
    public Intent viewIntent;
    public Intent createIntent;
    public AppWidgetManager appWidgetManager;
    public RemoteViews remoteViews;
    public RemoteViews remoteViewsAlt;

    public long startTimeInMillis;
    public long selectedTimeInMillis;

    public int appWidgetId;
    public int theme;
    public long begin;
    public long end;
    public int deviceWidth;
    public int widgetWidth;
    public int widgetHeight;
    public String timezone;
    public int weekCount;
    public String title;
    public EventTime eventSource;

    /**
     * row and column start at -1, which isDefaultPosition treats as the default position.
     */
    public int row = -1;
    public int column = -1;

    /**
     * Created on the first describe call and cleared on later calls, so repeated calls reuse one
     * buffer.
     */
    private StringBuilder strBuilder;

    public String describe() {
        if (strBuilder == null) {
            strBuilder = new StringBuilder();
        } else {
            strBuilder.setLength(0);
        }

        // Objects such as the manager print through their own toString, and a null field prints as
        // "null".
        strBuilder.append("appWidgetManager:" + appWidgetManager + "\n");
        strBuilder.append("remoteViews:" + remoteViews + "\n");
        strBuilder.append("appWidgetId:" + String.valueOf(appWidgetId) + "\n");
        strBuilder.append("theme:" + String.valueOf(theme) + "\n");
        strBuilder.append("begin:" + String.valueOf(begin) + "\n");
        strBuilder.append("end:" + String.valueOf(end) + "\n");
        strBuilder.append("startTimeInMillis:" + String.valueOf(startTimeInMillis) + "\n");
        strBuilder.append("selectedTimeInMillis:" + String.valueOf(selectedTimeInMillis) + "\n");
        strBuilder.append("deviceWidth:" + String.valueOf(deviceWidth) + "\n");
        strBuilder.append("widgetWidth:" + String.valueOf(widgetWidth) + "\n");
        strBuilder.append("widgetHeight:" + String.valueOf(widgetHeight) + "\n");
        strBuilder.append("weekCount:" + String.valueOf(weekCount) + "\n");
        strBuilder.append("timezone:" + timezone + "\n");
        strBuilder.append("row:" + String.valueOf(row) + "\n");
        strBuilder.append("column:" + String.valueOf(column) + "\n");

        return strBuilder.toString();
    }

    /**
     * True only when both values are -1; a state with row 0 and column -1 is not in the default
     * position.
     */
    public boolean isDefaultPosition() {
        return row == -1 && column == -1;
    }

    @Override
    public String toString() {
        return describe();
    }
}
