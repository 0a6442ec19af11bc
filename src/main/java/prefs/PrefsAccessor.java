package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time zone the app shows times in: the home time zone when the settings turn it on, else
 * the phone's zone.
 */
public class PrefsAccessor {

    private final String prefsName;

    public PrefsAccessor(String prefsName) {
        this.prefsName = prefsName;
    }

    /** The id of the zone the app shows times in. */
    public String getTimeZoneId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs.getBoolean("preferences_home_tz_enabled", false)) {
            return prefs.getString("preferences_home_tz", TimeZone.getDefault().getID());
        }
        return TimeZone.getDefault().getID();
    }

    /** As getTimeZoneId(Context); the zone is read at once, so the callback is never needed. */
    public String getTimeZoneId(Context context, Runnable callback) {
        return getTimeZoneId(context);
    }

    /** The range formatted by DateUtils in the app's zone (UTC for DateUtils.FORMAT_UTC). */
    public String getEventTimeText(Context context, long start, long end, int flags) {
        String tz = (flags & DateUtils.FORMAT_UTC) != 0 ? "UTC" : getTimeZoneId(context);
        StringBuilder sb = new StringBuilder(50);
        return DateUtils.formatDateRange(context, new Formatter(sb, Locale.getDefault()), start, end, flags, tz)
                .toString();
    }
}
