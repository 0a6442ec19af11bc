/*
 * Adapts the agenda list for a home-screen widget: it colors rows by the widget's scheme and
 * theme, and opens an event editor when a time slot is tapped. The event length comes from a
 * per-widget preference read once in the constructor. The color scheme and compact-date flag are
 * set afterwards through their setters.
 */
package calendar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.calendar.CalendarUtils;
import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.library.R;
import app.calendar.weekview.EventTime;
import app.calendar2.ColorPalette;
import display.Displayable;

import java.util.List;

public class WidgetAgendaAdapter extends AgendaListAdapter {
    /**
     * Stays 0 until setColorScheme is called, so rows render with scheme 0 before that.
     */
    private int colorScheme;
    private boolean showAllDay = false;
    private boolean darkTheme;
    private int eventDuration;

    public WidgetAgendaAdapter(Context context, int resource, List<?> objects, boolean header,
                               int julianDay, int widgetId) {
        super(context, resource, objects, header, julianDay);

        darkTheme = context.getResources().getBoolean(R.bool.dark);

        // read duration
        SharedPreferences prefs = CalendarUtils.getPreferences(context);
        // The key includes the widget id, so widget 7 reads "appwidget7_event_duration". An unset
        // duration defaults to 60.
        eventDuration = prefs.getInt(String.format("appwidget%d_event_duration", widgetId), 60);
    }

    @Override
    protected int getEventColor(Displayable ev) {
        return ColorPalette.resolveColor(colorScheme, darkTheme, ev.getColor());
    }

    @Override
    protected boolean shouldUseCompactDate() {
        // Compact dates follow the widget's all-day setting, not the 24-hour preference.
        return showAllDay;
    }

    /**
     * EventTime derives the begin, end and all-day values from the tapped time, the widget's
     * duration and timeZone. FLAG_ACTIVITY_NEW_TASK is set on both intents because a widget's
     * context is not an Activity. The external path sends ACTION_INSERT with the event MIME type
     * to any calendar app. Otherwise EditEventActivity is opened directly.
     */
    @Override
    protected void createEventAt(long millis) {
        EventTime eventRange = new EventTime();

        eventRange.setStart(millis, eventDuration, timeZone);
        long startTime = eventRange.getBeginMillis();
        long endTime = eventRange.getEndMillis();
        boolean allDay = eventRange.isAllDayEvent();

        SharedPreferences prefs = CalendarUtils.getPreferences(context);
        boolean useExternalEditor = prefs.getBoolean("preferences_enable_external_editor", false);
        if (useExternalEditor) {
            Intent launchIntent = new Intent(Intent.ACTION_INSERT);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("beginTime", startTime);
            launchIntent.putExtra("endTime", endTime);
            launchIntent.putExtra("allDay", allDay);
            launchIntent.setType("vnd.android.cursor.item/event");
            context.startActivity(launchIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, EditEventActivity.class);
            intent.putExtra("beginTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("allDay", allDay);
            intent.putExtra("app_launched", true);
            context.startActivity(intent);
        }
    }

    public void setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setShowAllDay(boolean show) {
        this.showAllDay = show;
    }
}
