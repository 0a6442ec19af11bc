package app.calendar2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting helpers.
 */
public abstract class DateHelper {

    /** The instant as an RFC 5545 UTC date-time, e.g. 20261217T090000Z. */
    public static String formatTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
