package container;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import app.theme.AppUtils;
import palette.ThemeProvider;
import qualifier.NamedKey;
import theme.ThemeApplier;
import tz.TimeZoneProvider;

/**
 * The app's dependencies: started with the application context (CalendarPlusApplication), it
 * makes each one once and hands it out by type or by name.
 */
public class DependencyContainer {
    public static final DependencyContainer instance = new DependencyContainer();

    private Context context;
    private final HashMap<Object, Object> values = new HashMap<>();

    public static synchronized void start(Context context) {
        instance.context = context.getApplicationContext();
        instance.values.clear();
    }

    public synchronized Object get(Class<?> type) {
        Object value = values.get(type);
        if (value == null) {
            if (type == SharedPreferences.class) {
                value = AppUtils.getPreferences(context);
            } else if (type == TimeZoneProvider.class) {
                value = new TimeZoneProvider(context);
            } else if (type == ThemeApplier.class) {
                value = new ThemeApplier();
            } else if (type == ThemeProvider.class) {
                value = new ThemeProvider();
            } else {
                throw new IllegalArgumentException("No definition for " + type);
            }
            values.put(type, value);
        }
        return value;
    }

    /** The activities a widget opens, by the names they are asked for. */
    public Object get(NamedKey key) {
        switch (key.name) {
            case "dayAndWeekWidgetConfigureActivity":
                return "com.jalvivex.vera.calendarplus.activities.DayAndWeekWidgetSettingsActivityImpl";
            case "popupEventListActivity":
                return "com.jalvivex.vera.calendarplus.activities.PopupEventListActivity";
            default:
                throw new IllegalArgumentException("No definition for " + key.name);
        }
    }
}
