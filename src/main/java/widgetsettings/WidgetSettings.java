package widgetsettings;

/** What the day-and-week provider reads of a widget's settings. */
public class WidgetSettings {
    public boolean doubleLine;
    public int dayCount;
    public boolean showWeekNumber;
    public int weekStartDay;
    public int weekNumberMode;
}
