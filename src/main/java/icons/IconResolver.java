package icons;

import android.content.Context;
import android.content.SharedPreferences;

import app.calendar.WeekViewSettings;
import app.widget2.WidgetPrefs;
import widgetsettings.WidgetSettings;

/** Loads the settings of one day-and-week widget. */
public final class IconResolver {
    public static final IconResolver instance = new IconResolver();

    private IconResolver() {
    }

    public static WidgetSettings resolve(Context context, SharedPreferences preferences, int widgetId) {
        WeekViewSettings stored = WidgetPrefs.loadConfig(context, preferences, widgetId);
        WidgetSettings settings = new WidgetSettings();
        settings.doubleLine = stored.useDoubleLineHeader;
        settings.dayCount = stored.dayNum;
        settings.showWeekNumber = stored.showWeekNumber;
        settings.weekStartDay = stored.startDayOfWeek;
        settings.weekNumberMode = stored.weekNumberStandard;
        return settings;
    }
}
