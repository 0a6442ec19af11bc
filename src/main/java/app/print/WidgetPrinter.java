/*
 * Holds the preferences, widget settings and week count that PrintAdapter reads while printing,
 * and either starts a print job through the system PrintManager or returns the adapter for a
 * caller to use. preferences and settings start null and the adapter reads both, so their setters
 * must run before printing.
 */
package app.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import java.util.Calendar;
import java.util.TimeZone;

import app.calendar.WidgetSettings;
import app.calendar2.DateHelper;
import app.theme.AppUtils;

public class WidgetPrinter {

    SharedPreferences preferences;
    WidgetSettings settings;
    /**
     * Defaults to 5; sizes the event window and picks the week-start rule in getAdjustedTime.
     */
    int weeks = 5;
    private String title;

    public WidgetPrinter() {
        preferences = null;
        settings = null;
    }

    public void printWidget(Context context, int widgetId, String title, String jobName,
                            String fileName) {
        this.title = title;

// Get a PrintManager instance
        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter =
                new PrintAdapter(this, context, fileName, title, widgetId);
        // Null attributes leave media and resolution to the print dialog.
        printManager.print(jobName, printAdapter, null);
    }

    /** The adapter that printWidget hands to the print manager, for a caller that prints itself. */
    public PrintDocumentAdapter createAdapter(Context context, String fileName, String title,
                                              int widgetId) {
        this.title = title;
        return new PrintAdapter(this, context, fileName, title, widgetId);
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setSettings(WidgetSettings settings) {
        this.settings = settings.clone();
    }

    public void setWeeks(int weeks) {
        this.weeks = weeks;
    }

    final long getStartTime(Context context, int appWidgetId) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone(AppUtils.getTimeZoneId(context)));

        // Key is the widget id plus ".startTime", e.g. "7.startTime"; the -1 default marks an
        // absent value and falls back to the current time.
        long startTime = preferences.getLong(Integer.toString(appWidgetId) + ".startTime", -1);
        if (startTime == -1) {
            time.setTimeInMillis(System.currentTimeMillis());
        } else {
            time.setTimeInMillis(startTime);
        }

        return time.getTimeInMillis();
    }

    protected long getAdjustedTime(Context context, long goToTime, int startDay, int appWidgetId) {
        long adjustedTime;
        String tz = AppUtils.getTimeZoneId(context);
        // Five or more weeks use startOfWeek, fewer use startOfWeekLocal, both in the app's time
        // zone.
        if (weeks >= 5) {
            adjustedTime = DateHelper.startOfWeek(goToTime, startDay, tz);
        } else {
            adjustedTime = DateHelper.startOfWeekLocal(goToTime, startDay, tz);
        }
        return adjustedTime;
    }
}
