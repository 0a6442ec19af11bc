/*
 * Shows a two-line header, a weekday or label line above a date line, whose text depends on the
 * main view mode and the shown time. setTime and setMainView store their value and re-render at
 * once through updateViews, which picks one format helper; each helper clears the shared
 * formatBuilder before writing through formatter. refresh re-reads the time zone, recomputes
 * today's Julian day number for the agenda labels, re-renders, and posts refreshRunnable to fire
 * just after the next midnight. That runnable calls refresh again, so the header rolls over every
 * day until stopRefresh removes the pending callback.
 */
package com.jalvivex.vera.calendarplus.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import app.calendar2.JulianDayUtils;

public class HeaderView extends LinearLayout {

    protected TextView weekdayView;
    protected TextView dateView;
    /**
     * Used by formatAgendaTitle to rebuild the title with its leading word lowercased; it is
     * created on first use and reused after that.
     */
    StringBuilder titleBuilder;
    SharedPreferences prefs = null;
    /**
     * Millis of the shown date, set by setTime; formatCustomRange reads the controller's time
     * instead of this value.
     */
    private long time;
    private int mainView;
    /**
     * Julian day number of the current date in timezone, computed by refresh; agenda titles
     * compare the shown day against it.
     */
    private long today;
    private final Context context;

    private final LayoutInflater inflater;
    /**
     * Backing buffer for formatter; DateUtils.formatDateRange appends to it, so each helper
     * empties it first or the new text would follow the previous result.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    private final boolean enabled = true;
    private final boolean autoRefresh;


    /**
     * Kept across formatCustomRange calls; each call gives it a new zone and time instead of
     * creating a new instance.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;

    private final String[] buttonLabels;
    private String[] customViewTypes = null;

    // Data members for auto refresh
    private Handler handler = null;
    /**
     * Runs refresh, which posts this same runnable again, so a single post keeps the header
     * updating every midnight.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh(context);
        }
    };

    /**
     * Time zone ID read again on each refresh; every calendar and formatter here uses it.
     */
    private String timezone;

    public HeaderView(final Context context,
                      final int mainView,
                      final boolean autoRefresh) {
        super(context);

        prefs = CalendarUtils.getSharedPreferences(context);
        handler = new Handler();

        this.mainView = mainView;
        this.context = context;
        this.autoRefresh = autoRefresh;

        // Get button labels from resources
        buttonLabels =
                context.getResources().
                        getStringArray(R.array.buttons_list);
        this.loadCustomViewTypes();
        // User-chosen index into custom_view_types, default 6; it replaces the fourth button
        // label, so loadCustomViewTypes must run first and the index must fall inside that array.
        int index = CalendarUtils.getIntPreference(this.prefs,
                "preference_customViewTypeIndex",
                6);
        buttonLabels[3] = this.customViewTypes[index];

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        formatBuilder = new StringBuilder(50);
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        this.setLayoutParams(params);

        final View buttonView =
                inflater.inflate(R.layout.actionbar_pulldown_menu_top_button,
                        null, false);

        weekdayView = (TextView) buttonView.findViewById(R.id.top_button_weekday);
        dateView = (TextView) buttonView.findViewById(R.id.top_button_date);

        addView(buttonView);

        // refresh is what sets timezone and today; without auto refresh the owner must call it
        // before time-based text is formatted.
        if (autoRefresh) {
            this.refresh(context);
        }
    }

    /**
     * Starts from the controller's current time, moves back to the configured first day of week
     * when the range is longer than a week, spans customViewType days, and ends one second before
     * the normalized end day.
     */
    private String formatCustomRange() {

        // Length of the custom range in days, default 14; values above 7 are also aligned to the
        // start of the week.
        int customViewType = CalendarUtils.getIntPreference(this.prefs,
                "preference_customViewType",
                14);

        if (this.startCalendar == null) {
            this.startCalendar = Calendar.getInstance(TimeZone.getTimeZone(this.timezone));
        }

        this.startCalendar.setTimeZone(TimeZone.getTimeZone(this.timezone));

        long timeTmp = CalendarController.getInstance(this.getContext()).getTime();

        this.startCalendar.setTimeInMillis(timeTmp);

        if (customViewType > 7) {
            int firstDayOfWeek = this.prefs.getInt("firstDayOfWeek", 1);
            // Days since the week start: Thursday (5) with a Monday start (2) gives 3; Sunday (1)
            // gives -1, which wraps to 6, so the start always moves back within the same week.
            int diff = startCalendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
            if (diff != 0) {
                if (diff < 0) {
                    diff += 7;
                }
                this.startCalendar.set(Calendar.DATE,
                        this.startCalendar.get(Calendar.DATE) - diff);
            }
        }

        long millis = this.startCalendar.getTimeInMillis();

        if (this.endCalendar == null) {
            this.endCalendar = Calendar.getInstance(TimeZone.getTimeZone(this.timezone));
        }

        this.endCalendar.setTimeZone(TimeZone.getTimeZone(this.timezone));
        this.endCalendar.setTimeInMillis(millis);

        // Calendar.set with an overflowing DATE rolls into the next month: the 25th plus 14 in a
        // 31-day month lands on the 8th.
        this.endCalendar.set(Calendar.DATE,
                this.endCalendar.get(Calendar.DATE) + customViewType);

        this.endCalendar = JulianDayUtils.normalizeDay(
                this.endCalendar);

        long millis2 = this.endCalendar.getTimeInMillis();

        // Moving the end back one second makes formatDateRange treat the last included day as the
        // end, not the day after it.
        millis2 -= 1000;
        this.endCalendar.setTimeInMillis(millis2);

        int flags = 0;

        // When the range crosses a month, abbreviated month names keep the text short; the year is
        // never shown.
        if (this.startCalendar.get(Calendar.MONTH) !=
                this.endCalendar.get(Calendar.MONTH)) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR;
        } else {
            flags |= DateUtils.FORMAT_NO_YEAR;
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }


        this.formatBuilder.setLength(0);
        return DateUtils.formatDateRange(this.getContext(), this.formatter, millis,
                millis2, flags, this.timezone).toString();
    }

    /**
     * Wraps the weekday in a Today, Yesterday or Tomorrow string when the shown day is within one
     * day of today, otherwise shows the weekday alone, then lowercases from the second character
     * up to the first comma.
     */
    private String formatAgendaTitle() {

        final String title;
        final Calendar calendar = Calendar.getInstance(TimeZone
                .getTimeZone(timezone));
        calendar.setTimeInMillis(time);

        final long day = JulianDayUtils.getDayNumber(calendar);
        formatBuilder.setLength(0);
        if (day == today) {
            title = context.getString(R.string.agenda_today, DateUtils
                    .formatDateRange(context, formatter, time, time,
                            DateUtils.FORMAT_SHOW_WEEKDAY, timezone).toString());
        } else if (day == today - 1) {
            title = context.getString(R.string.agenda_yesterday, DateUtils
                    .formatDateRange(context, formatter, time, time,
                            DateUtils.FORMAT_SHOW_WEEKDAY, timezone).toString());
        } else if (day == today + 1) {
            title = context.getString(R.string.agenda_tomorrow, DateUtils
                    .formatDateRange(context, formatter, time, time,
                            DateUtils.FORMAT_SHOW_WEEKDAY, timezone).toString());
        } else {
            title = DateUtils.formatDateRange(context, formatter, time, time,
                    DateUtils.FORMAT_SHOW_WEEKDAY, timezone).toString();
        }

        // A title with no comma is returned exactly as formatted.
        int index = title.indexOf(",");

        if (index == -1) {
            return title;
        }

        if (titleBuilder == null) {
            titleBuilder = new StringBuilder();
        }
        titleBuilder.setLength(0);
        // Keeps the first character, lowercases up to and including the comma, and keeps the rest:
        // "TODAY, Monday" becomes "Today, Monday".
        titleBuilder.append(title.substring(0, 1));
        titleBuilder.append(title.substring(1, index + 1).toLowerCase());
        titleBuilder.append(title.substring(index + 1));

        return titleBuilder.toString();
    }

    private String formatFullDate() {
        formatBuilder.setLength(0);
        return DateUtils.formatDateRange(context, formatter, time, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH, timezone).toString();
    }

    /**
     * Month and year without the day, used for mode 5.
     */
    private String formatDateWithYear() {
        formatBuilder.setLength(0);
        return DateUtils
                .formatDateRange(
                        context,
                        formatter,
                        time,
                        time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_NO_MONTH_DAY, timezone)
                .toString();
    }

    /**
     * Uses the same week alignment as formatCustomRange, but starts from time and always spans
     * seven days. The end is set to 00:00:00 of the day after the week, minus one second, so a
     * Monday start ends on Sunday at 23:59:59.
     */
    private String formatWeekRange() {

        Calendar startCalendar = Calendar.getInstance(
                TimeZone.getTimeZone(this.timezone));
        startCalendar.setTimeInMillis(this.time);

        int firstDayOfWeek = this.prefs.getInt("firstDayOfWeek", 1);
        int diff = startCalendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
        if (diff != 0) {
            if (diff < 0) {
                diff += 7;
            }
            startCalendar.set(Calendar.DATE,
                    startCalendar.get(Calendar.DATE) - diff);
        }

        long millis = startCalendar.getTimeInMillis();

        Calendar endCalendar = Calendar.getInstance(
                TimeZone.getTimeZone(this.timezone));
        endCalendar.setTimeInMillis(millis);

        endCalendar.set(Calendar.DATE,
                endCalendar.get(Calendar.DATE) + 7);
        endCalendar.set(Calendar.HOUR_OF_DAY, 0);
        endCalendar.set(Calendar.MINUTE, 0);
        endCalendar.set(Calendar.SECOND, 0);

        long millis2 = endCalendar.getTimeInMillis();

        millis2 -= 1000;
        endCalendar.setTimeInMillis(millis2);

        int flags = 0;

        if (startCalendar.get(Calendar.MONTH) !=
                endCalendar.get(Calendar.MONTH)) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR;
        } else {
            flags |= DateUtils.FORMAT_NO_YEAR;
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }


        formatBuilder.setLength(0);
        return DateUtils.formatDateRange(this.getContext(), this.formatter, millis,
                millis2, flags, this.timezone).toString();
    }

    private String formatWeekNumber() {
        // The number is rendered through the weekN plural so the wording matches the count.
        int weekNumber = CalendarUtils.getWeekNumberFromTime(this.time, this.context);
        String weekNumberText = this.context.getResources().
                getQuantityString(R.plurals.weekN, weekNumber, weekNumber);
        return weekNumberText;
    }

    private String formatYear() {
        Calendar calendar = Calendar.getInstance(TimeZone
                .getTimeZone(timezone));
        calendar.setTimeInMillis(time);
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    private void loadCustomViewTypes() {
        if (this.customViewTypes == null) {
            this.customViewTypes = this.context.getResources().
                    getStringArray(R.array.custom_view_types);
        }
    }

    /**
     * Cancelling first leaves only one pending refresh when refresh is called more than once.
     */
    private void scheduleMidnightRefresh() {

        // First cancel any previously running refresh timer
        handler.removeCallbacks(refreshRunnable);

        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance(
                TimeZone.getTimeZone(this.timezone));
        midnight.setTimeInMillis(now);

        // Seconds left until midnight plus one, ignoring milliseconds: at 23:59:30 this is 86400 -
        // 82800 - 3540 - 30 + 1 = 31 s, so refresh runs just after the date changes.
        long delay =
                ((24 * 3600) - midnight.get(Calendar.HOUR_OF_DAY) * 3600 -
                        midnight.get(Calendar.MINUTE) * 60 -
                        midnight.get(Calendar.SECOND) + 1) * 1000;

        handler.postDelayed(refreshRunnable, delay);
    }

    /**
     * Modes 1 and 2 show the agenda title and full date, 3 the week range with an optional week
     * number, 4 the custom range, 5 month and year, and 7 the year; any other value leaves both
     * views unchanged.
     */
    protected void updateViews() {
        switch (this.mainView) {
            case 1:
            case 2:
                weekdayView.setVisibility(View.VISIBLE);
                weekdayView.setText(formatAgendaTitle());
                dateView.setText(formatFullDate());
                break;
            case 3:
                if (CalendarUtils.getShowWeekNumber(this.context)) {
                    weekdayView.setVisibility(View.VISIBLE);
                    weekdayView.setText(this.formatWeekNumber());
                } else {
                    // GONE rather than INVISIBLE, so the date line takes the freed space.
                    weekdayView.setVisibility(View.GONE);
                }
                dateView.setText(this.formatWeekRange());
                break;
            case 5:
                weekdayView.setVisibility(View.GONE);
                dateView.setText(formatDateWithYear());
                break;
            case 4:
                weekdayView.setVisibility(View.GONE);
                dateView.setText(this.formatCustomRange());
                break;
            case 7:
                weekdayView.setVisibility(View.GONE);
                dateView.setText(this.formatYear());
                break;
        }
    }

    public void stopRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Order matters: timezone and today must be set before updateViews formats with them, and the
     * next midnight is scheduled last.
     */
    public void refresh(Context context) {

        this.timezone = CalendarUtils.getTimeZone(context, this.refreshRunnable);

        final Calendar calendar = Calendar.getInstance(TimeZone
                .getTimeZone(timezone));
        calendar.setTimeInMillis(System.currentTimeMillis());
        today = JulianDayUtils.getDayNumber(calendar);

        updateViews();

        scheduleMidnightRefresh();
    }

    public void setMainView(int view) {
        mainView = view;

        updateViews();
    }

    /**
     * Every time change re-renders at once, so callers don't need to invalidate.
     */
    public void setTime(long time) {
        this.time = time;

        updateViews();
    }

    public int getMainView() {
        return this.mainView;
    }
}
