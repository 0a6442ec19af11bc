package app.calendar;

import display.Displayable;

/**
 * Displayable event that adds an id, start and end days, and a recurrence flag.
 */
public interface CalendarEvent2 extends Displayable {
    long getEventId();

    int getStartDay();

    int getEndDay();

    /**
     * Gets the title to display.
     *
     * @return The title.
     */
    @Override
    public String getTitle();

    /**
     * Gets the display color of the event.
     *
     * @return The display color.
     */
    @Override
    public int getColor();

    public boolean isRecurrent();
}
