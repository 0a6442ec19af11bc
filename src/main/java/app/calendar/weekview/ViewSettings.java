/*
 * Holds an item's selection, dimming, colour index and style; reset restores every field to the
 * value a new instance starts with.
 */
package app.calendar.weekview;

public class ViewSettings {

    public boolean isSelected = false;
    public int colorIndex = 0;
    public int style = 1;
    public boolean isDimmed;

    public void reset() {
        isDimmed = isSelected = false;
        colorIndex = 0;
        style = 1;
    }
}
