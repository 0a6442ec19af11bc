/*
 * A plain holder of public fields that WidgetRenderer.render copies one by one into a
 * WidgetInstanceConfig. It does no checking, so any field left unset reaches the config as null or
 * zero.
 */
package render;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import containers.ToolbarContainer;
import widgetsettings.EventParams;

/** What the day-and-week provider hands to its renderer for one widget. */
public class WidgetRenderParams {
    public long eventTime;
    public RemoteViews views;
    public int widgetId;
    public ToolbarContainer range;
    public long rangeStart;
    public long rangeEnd;
    public String timezone;
    public PendingIntent midnightPendingIntent;
    public Intent openCalendarIntent;
    public Intent dayIntent;
    public Intent eventIntent;
    public EventParams eventDuration;
}
