package T3;

import app.calendar.weekview.EventTime;

/**
 * The times a new event gets when a month-by-week widget's day is tapped: the EventTime of the
 * month widgets, set from the widget's event duration.
 */
public class EventParams extends EventTime {

    public void configure(int minutes, long startTime, String timeZone) {
        setStart(startTime, minutes, timeZone);
    }
}
