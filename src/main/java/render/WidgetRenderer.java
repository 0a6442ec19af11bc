package render;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.concurrent.Executor;

import app.calendar.event.DateRange;
import app.widget.WidgetDayTask;
import palette.ThemeProvider;
import widgetconfig.WidgetInstanceConfig;

/**
 * Draws one day-and-week widget through WidgetDayTask (events on the WeekView2 grid, the midnight
 * alarm), or hands it a tapped time, on the main thread after the provider returns.
 */
public class WidgetRenderer {
    public final Executor scope;
    private final Context context;
    private final WidgetRenderParams params;
    private final ThemeProvider themeProvider;

    public WidgetRenderer(Context context, WidgetRenderParams params, ThemeProvider themeProvider) {
        this.context = context;
        this.params = params;
        this.themeProvider = themeProvider;
        Handler handler = new Handler(Looper.getMainLooper());
        this.scope = handler::post;
    }

    public void render() {
        WidgetInstanceConfig config = new WidgetInstanceConfig();
        config.appWidgetId = params.widgetId;
        config.selectedTime = params.eventTime;
        config.rangeStart = params.rangeStart;
        config.rangeEnd = params.rangeEnd;
        config.dateRange = new DateRange((Calendar) params.range.first, (Calendar) params.range.second);
        config.timeZone = params.timezone;
        config.remoteViews = params.views;
        config.alarmIntent = params.midnightPendingIntent;
        config.eventTime = params.eventDuration;
        // A tap on an empty time creates an event, on a day opens it in the app, and on a busy
        // day can list its events.
        config.createIntent = params.eventIntent;
        config.viewIntent = params.dayIntent;
        config.editIntent = params.openCalendarIntent;
        new WidgetDayTask(themeProvider.wrap(context), config).execute((Object[]) new String[0]);
    }
}
