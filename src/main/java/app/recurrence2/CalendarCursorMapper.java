package app.recurrence2;

/**
 * Values the app gives new events it writes to the calendar provider.
 */
public class CalendarCursorMapper {

    /** The type of an event the user creates: a plain event. */
    public static int defaultEventType = 0;
}
