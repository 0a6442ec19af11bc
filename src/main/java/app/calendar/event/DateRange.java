package app.calendar.event;

import java.util.Calendar;

/**
 * A span of time from a start to an end calendar (the days a day/week grid shows).
 */
public class DateRange {
    private final Calendar start;
    private final Calendar end;

    public DateRange(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
    }

    public long getStartMillis() {
        return start.getTimeInMillis();
    }

    public long getEndMillis() {
        return end.getTimeInMillis();
    }

    public Calendar getStartCalendar() {
        return start;
    }

    public Calendar getEndCalendar() {
        return end;
    }
}
