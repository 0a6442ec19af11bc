package display;

/**
 * Something shown as an event: a title in a colour, over a time span, possibly all day.
 */
public interface Displayable {
    String getTitle();

    int getColor();

    boolean isAllday();

    long getBegin();

    long getEnd();
}
