/*
 * Plain mutable holder of one day's colors and three display flags, all three true by default.
 */
package app.calendar;

public class DayColors {
    public int primaryColor;
    public int secondaryColor;
    public int textColor;
    public int accentColor;
    public int borderColor;
    public int backgroundColor;
    public boolean enabled = true;
    public boolean showLabels = true;
    public boolean showBadge = true;

    public DayColors() {}
}
