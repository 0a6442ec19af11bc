package preview;

import app.calendar.WeekViewSettings;
import app.calendar.event.DateRange;
import calendar.view.WeekView2;
import settings.DayAndWeekWidgetSettings;
import widget.WidgetSettingsStore;

/**
 * The configure screen's live preview: the widget's grid (WeekView2) drawn with the settings as
 * they are being edited, which it reads again on every new range.
 */
public class DayAndWeekCoordinator extends WeekView2 {
    private DayAndWeekWidgetSettings settings;
    private WeekViewSettings viewSettings;

    public void setSettings(DayAndWeekWidgetSettings settings) {
        this.settings = settings;
        applySettings();
    }

    private void applySettings() {
        viewSettings = WidgetSettingsStore.toViewSettings(settings);
        setViewSettings(viewSettings);
    }

    @Override
    public void setDateRange(DateRange dateRange) {
        applySettings();
        super.setDateRange(dateRange);
    }

    public void setThreshold(int minutes) {
        viewSettings.overlappingThreshold = minutes;
    }

    public void setOverlappingDisplayMode(int mode) {
        viewSettings.overlappingEventsDisplay = mode;
    }

    public void invalidateLayout() {
        updateLayoutManager();
    }

    /** Whether the grid was last drawn in the dark night mode. */
    public boolean isDarkTheme() {
        return darkTheme;
    }
}
