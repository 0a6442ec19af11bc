package eventtime;

import android.content.Context;

import com.android.calendar.CalendarUtils;

import app.calendar.weekview.EventTime;

/**
 * The span of a new event at a tapped time, with the settings' default duration ("default_duration",
 * in minutes; 1440 makes an all-day event).
 */
public class EventTimeRange extends EventTime {

    public void load(Context context, long millis, String timeZone) {
        setStart(millis, CalendarUtils.getPreferences(context).getInt("default_duration", 60), timeZone);
    }

    public long getStart() {
        return getBeginMillis();
    }

    public long getEnd() {
        return getEndMillis();
    }

    public boolean isAllDay() {
        return isAllDayEvent();
    }
}
