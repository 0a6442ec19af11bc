package timezone;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

/** Names a time zone for the settings, with its offset from GMT at a given time. */
public class TimeZoneFormatter {

    public TimeZoneFormatter(Context context) {
    }

    /**
     * "(GMT+1:00) Central European Standard Time" for Europe/Berlin in winter; the offset and the
     * daylight or standard name are those at timeMillis.
     */
    public CharSequence formatDisplayName(Context context, String tzId, long timeMillis, boolean grayGmt) {
        TimeZone tz = TimeZone.getTimeZone(tzId);
        int offset = tz.getOffset(timeMillis) / 60000;
        boolean daylight = tz.inDaylightTime(new java.util.Date(timeMillis));
        return String.format(Locale.getDefault(), "(GMT%s%d:%02d) %s", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60, tz.getDisplayName(daylight, TimeZone.LONG));
    }
}
