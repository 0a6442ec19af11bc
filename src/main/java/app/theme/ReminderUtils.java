/*
 * Builds readable reminder text from a count of minutes and keeps parallel choice lists, minute
 * values and their labels, in step. formatDuration splits minutes into weeks, days, hours and
 * minutes using plural string resources. appendUnitText places each larger unit before or after
 * the text built so far. addSortedReminder and getLabel format through formatDuration, and
 * filterAllowedMethods prunes a method list along with its labels. Callers must keep each pair of
 * lists the same length, because every change is made at the same index in both.
 */
package app.theme;

import android.content.Context;
import android.content.res.Resources;
import android.provider.CalendarContract;

import com.jalvivex.calendar.common.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ReminderUtils {
    /**
     * Returns without change when minutes is already present. Otherwise inserts the value before
     * the first larger one, so an ascending list stays ascending. With [10, 30] and 15, both lists
     * get the new entry at index 1; when no larger value exists, the entry goes at the end.
     */
    public static void addSortedReminder(Context context, ArrayList<Integer> list, ArrayList<String> arrayList, int minutes, boolean appendAtEnd) {
        if (list.indexOf(Integer.valueOf(minutes)) != -1) {
            return;
        }
        String label = formatDuration(context, minutes, appendAtEnd);
        int size = list.size();
        for (int i2 = 0; i2 < size; i2++) {
            if (minutes < list.get(i2).intValue()) {
                list.add(i2, Integer.valueOf(minutes));
                arrayList.add(i2, label);
                return;
            }
        }
        list.add(Integer.valueOf(minutes));
        arrayList.add(size, label);
    }

    /**
     * Formats count into unitFormat and adds a trailing space. With appendAtEnd the text goes
     * after a space at the end; otherwise it goes at the front, so each later, larger unit ends up
     * leading.
     */
    private static void appendUnitText(StringBuilder builder, String unitFormat, int count, boolean appendAtEnd) {
        StringBuilder units = new StringBuilder();
        units.append(String.format(unitFormat, Integer.valueOf(count)));
        units.append(" ");
        if (appendAtEnd) {
            builder.append(" ");
            builder.append(units);
        } else {
            builder.insert(0, units);
        }
    }

    public static String formatDuration(Context context, int minutes, boolean appendAtEnd) {
        Resources resources = context.getResources();
        StringBuilder builder = new StringBuilder();
        // Each part wraps at the next unit. For 1530 minutes: 30 minutes; 1530/60 = 25, mod 24 = 1
        // hour; 1530/1440 = 1 day; 0 weeks. Weeks are never capped, and zero parts are left out,
        // so 0 minutes yields an empty string.
        int remaining = minutes % 60;
        if (remaining != 0) {
            builder.append(String.format(resources.getQuantityString(R.plurals.Nminutes, remaining), Integer.valueOf(remaining)));
        }
        int hours = (minutes / 60) % 24;
        if (hours > 0) {
            appendUnitText(builder, resources.getQuantityString(R.plurals.Nhours, hours), hours, appendAtEnd);
        }
        int days = (minutes / 1440) % 7;
        if (days > 0) {
            appendUnitText(builder, resources.getQuantityString(R.plurals.Ndays, days), days, appendAtEnd);
        }
        int weeks = minutes / 10080;
        if (weeks > 0) {
            appendUnitText(builder, resources.getQuantityString(R.plurals.Nweeks, weeks), weeks, appendAtEnd);
        }
        // trim drops the space that appendUnitText leaves at either end.
        return builder.toString().trim();
    }

    /** The position of minutes in the list of choices, or -1 when it is not one of them. */
    public static int indexOfMinutes(List<Integer> list, int minutes) {
        return list.indexOf(minutes);
    }

    /**
     * The label of a default reminder: "10 minutes before"; for an all-day event, whose reminders
     * count back from the start of its day, "On the day at 09:00" or "1 day before at 09:00". An
     * e-mail reminder says so.
     */
    public static String getLabel(Context context, int minutes, int method, boolean allDay) {
        Resources resources = context.getResources();
        String label;
        if (allDay) {
            // Rounds up to whole days before the start of the day. For 900: 1 day, and 1440 - 900
            // = 540 gives "09:00". For -540: the result rounds up to 0 days, also gives 540, and
            // takes the on-the-day branch.
            int days = (int) Math.ceil(minutes / 1440.0);
            int minuteOfDay = days * 1440 - minutes;
            String time = String.format(java.util.Locale.getDefault(), "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
            label = days <= 0 ? resources.getString(R.string.reminder_on_the_day, time)
                    : resources.getString(R.string.reminder_days_before_at, formatDuration(context, days * 1440, false), time);
        } else {
            label = minutes == 0 ? resources.getString(R.string.reminder_at_time)
                    : resources.getString(R.string.reminder_before, formatDuration(context, minutes, false));
        }
        return method == CalendarContract.Reminders.METHOD_EMAIL ? resources.getString(R.string.reminder_by_email, label) : label;
    }

    /**
     * Keeps only the methods (and their labels, a parallel list) that allowedMethods names: the
     * calendar's comma-separated list of CalendarContract.Reminders methods ("0,1,2").
     */
    public static void filterAllowedMethods(ArrayList<Integer> methods, ArrayList<String> labels, String allowedMethods) {
        java.util.List<String> allowed = java.util.Arrays.asList(allowedMethods.split(","));
        // Walks backward so that removing index i doesn't shift entries still to be checked;
        // labels lose the same index.
        for (int i = methods.size() - 1; i >= 0; i--) {
            if (!allowed.contains(String.valueOf(methods.get(i)))) {
                methods.remove(i);
                labels.remove(i);
            }
        }
    }
}
