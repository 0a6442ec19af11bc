package widgetsettings;

import app.calendar.weekview.EventTime;

/** The time of a new event created from a tap on the widget. */
public class EventParams extends EventTime {
    public void set(int minutes, long startMillis, String timezone) {
        setStart(startMillis, minutes, timezone);
    }
}
