package icons;

import android.content.Context;
import android.content.SharedPreferences;

import app.calendar.WeekViewSettings;
import app.widget2.WidgetPrefs;
import com.jalvivex.core.domain.MonthByWeekThemeVO;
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

    /** The month-by-week widget header's icon for an icon number: the app icon stands for each. */
    public static int getIconResource(int iconNumber) {
        return com.jalvivex.widgets.presentation.R.drawable.ic_launcher;
    }

    /** Stores a month-by-week preset: the screen's settings under the preset id's keys. */
    public static void savePreset(Context context, MonthByWeekThemeVO vo, SharedPreferences prefs,
                                  int presetId, boolean weekNameMode, int position) {
        WidgetPrefs.saveMonthConfig(context, vo.toModelSettings(), prefs, presetId, false, 0);
    }
}
