package display;

/**
 * An event as lists and grids show it: its time span, all-day flag, title and colour.
 */
public interface Displayable {
    long getBegin();

    long getEnd();

    boolean isAllday();

    String getTitle();

    int getColor();
}
