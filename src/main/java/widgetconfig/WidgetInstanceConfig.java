package widgetconfig;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import app.calendar.event.DateRange;
import app.calendar.weekview.EventTime;

/** What WidgetDayTask draws for one day-and-week widget, or the tap it handles. */
public class WidgetInstanceConfig {
    public int appWidgetId;
    /** -1 to draw the widget, else the tapped time. */
    public long selectedTime = -1;
    public long rangeStart;
    public long rangeEnd;
    public DateRange dateRange;
    public String timeZone;
    public RemoteViews remoteViews;
    public RemoteViews partialViews;
    public Intent viewIntent;
    public Intent editIntent;
    public Intent createIntent;
    public EventTime eventTime;
    public PendingIntent alarmIntent;
}
