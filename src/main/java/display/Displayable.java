package display;

/**
 * Something drawn in a calendar view or list: a title in a colour.
 */
public interface Displayable {
    String getTitle();

    int getColor();
}
