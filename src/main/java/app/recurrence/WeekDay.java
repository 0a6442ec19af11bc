package app.recurrence;

/** One weekday: its RRULE code (MO...) and its short and long names. */
public class WeekDay {
    public String code;
    public String shortLabel;
    public String label;
}
