package app.recurrence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.recurrence2.RecurrenceUtils;

/**
 * An RRULE taken apart into its parts, each kept as the text of the rule (null when the part is
 * absent), with the event's start and end as RFC 5545 date-times (dtStart, dtEnd).
 */
public class EventRecurrence implements Cloneable {

    public String rule;
    public String freq;
    public String interval;
    public String byDay;
    public String byMonthDay;
    public String byMonth;
    public String byYearDay;
    public String count;
    public String until;
    /** The yyyyMMdd date a yearly rule repeats on; null means the start date. */
    public String yearDate;
    public String dtStart;
    public String dtEnd;
    /** 1 for an all-day event, else 0. */
    public int allDay;

    private long startMillis;

    /** The week start written into built rules as WKST; null writes none (RFC 5545: Monday). */
    public static String getWeekStart() {
        return null;
    }

    /** The first occurrence's start; dtStart is derived from it (local time) when not yet set. */
    public void setStartTime(long millis) {
        startMillis = millis;
        if (dtStart == null) {
            dtStart = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(millis));
        }
    }

    public long getStartMillis() {
        return startMillis;
    }

    public boolean isAllDay() {
        return allDay == 1;
    }

    /** The rule lines of the recurrence: here its one RRULE. */
    public String[] getRules() {
        return new String[]{RecurrenceUtils.toRuleString(this, RecurrenceUtils.getFrequencyCode(this))};
    }

    @Override
    public EventRecurrence clone() {
        try {
            return (EventRecurrence) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
