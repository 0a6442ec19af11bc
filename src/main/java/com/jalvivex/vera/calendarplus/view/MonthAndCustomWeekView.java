/*
 * Lays out a vertical stack of week rows followed by one WeekDummyView, for either a six-week
 * month page or a shorter custom page. Each row is inflated from a layout whose first child is a
 * WeekView, and the dummy is always the last child, so loops over getChildCount() - 1 touch only
 * week rows. Callers set the time with setTimeInMillis, then refreshWithEvents recomputes each
 * row's start, passes the last row's start to the dummy for out-of-month shading, gives the events
 * to every row and redraws. The time zone sits in a static field shared by all instances and is
 * read again on each of these calls.
 */
package com.jalvivex.vera.calendarplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.calendar2.DateHelper;
import display.Displayable;
import app.settings.CalendarSettings;

public class MonthAndCustomWeekView extends LinearLayout {

    /**
     * Static, so each instance's re-read replaces the zone for all the others.
     */
    private static String timezone;
    private Context context = null;
    private int month;
    private long startTime;
    /**
     * Number of week rows; 6 means full-month mode, which changes how the first week start is
     * found and lets the dummy shade out-of-month days.
     */
    private int weeksPerPage = 6;
    private WeekView.EventHandler eventHandler = null;
    private int firstDayOfWeek = 1;
    private boolean rtl = false;
    /**
     * Used to find the first week of the month
     */
    protected long startTimeInFirstWeek = 0;
    /**
     * Holds the time given to setTimeInMillis; refreshWeeks reads its month.
     */
    private Calendar calendar = null;

    public MonthAndCustomWeekView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public MonthAndCustomWeekView(Context context, int weeks) {
        super(context);

        this.context = context;

        this.weeksPerPage = weeks;

        LinearLayout.LayoutParams layoutParam =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParam);

        this.setOrientation(LinearLayout.VERTICAL);

        // Must run before addWeekViews, which reads rtl, firstDayOfWeek and timezone.
        this.loadSettings();

        this.addWeekViews(this.firstDayOfWeek);
    }

    private void loadSettings() {
        MonthAndCustomWeekView.timezone = CalendarUtils.getTimeZone(this.context, null);

        this.calendar =
                Calendar.getInstance(TimeZone.getTimeZone(MonthAndCustomWeekView.timezone));

        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            this.rtl = true;
        } else {
            this.rtl = false;
        }

        this.firstDayOfWeek =
                CalendarUtils.getSharedPreferences(this.context).getInt("firstDayOfWeek", 1);
    }

    private void addWeekViews(final int firstDayOfWeek) {
        int count = this.weeksPerPage;
        ViewGroup weekView = null;
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Zero height with weight 1 gives every week row an equal share of the height.
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        0, 1);

        for (int i = 0; i < count; i++) {
            weekView = (RelativeLayout) inflater
                    .inflate(R.layout.week_view_responsive2, null, false);
            weekView.setLayoutParams(params);

            WeekView view = getWeekView(weekView);
            // eventHandler is still null during construction; refreshWeeks passes the current
            // handler again on each refresh.
            view.setEventHandler(this.eventHandler);
            view.setIsRTL(this.rtl);
            view.setFirstDayOfWeek(firstDayOfWeek);
            view.setClickButtons(getClickButtons(weekView));
            view.setWeeksPerPage(this.weeksPerPage);
            view.initWeek(this.month, 0);
            view.setClickable(true);
            view.setIndex(i);
            this.addView(weekView);
        }
        // setTimezone creates the dummy's calendar, so it must come before the dummy receives a
        // week start; the row's height is taken from CalendarSettings.selectedDay.
        WeekDummyView dummy = new WeekDummyView(this.context);
        final LinearLayout.LayoutParams params2 =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        CalendarSettings.getInstance().selectedDay);
        dummy.setLayoutParams(params2);
        dummy.setIsRTL(this.rtl);
        dummy.setTimezone(MonthAndCustomWeekView.timezone);
        dummy.setIsFullMonth(this.weeksPerPage == 6 ? true : false);
        this.addView(dummy);

        updateWeekNumberVisibility();
    }

    /**
     * Seven views, in order zero to six, one for each day cell, handed to the WeekView for clicks.
     */
    private List getClickButtons(ViewGroup layout) {
        List buttons = new ArrayList<View>();

        View button;

        button = layout.findViewById(R.id.zero);
        buttons.add(button);

        button = layout.findViewById(R.id.one);
        buttons.add(button);

        button = layout.findViewById(R.id.two);
        buttons.add(button);

        button = layout.findViewById(R.id.three);
        buttons.add(button);

        button = layout.findViewById(R.id.four);
        buttons.add(button);

        button = layout.findViewById(R.id.five);
        buttons.add(button);

        button = layout.findViewById(R.id.six);
        buttons.add(button);

        return buttons;
    }

    private WeekView getWeekView(ViewGroup layout) {
        // Relies on the inflated row having its WeekView as first child; another child order would
        // break the cast.
        WeekView weekView = (WeekView) layout.getChildAt(0);
        return weekView;
    }

    private boolean isSixWeekMode() {
        boolean isSixWeeks = (this.weeksPerPage == 6) ? true : false;

        return isSixWeeks;
    }

    private void updateWeekNumberVisibility() {
        // Minus one skips the dummy; every week row must contain a week_number view.
        int childCount = this.getChildCount() - 1;

        CalendarSettings settings =
                CalendarSettings.getInstance();

        int visibility = View.GONE;
        if (settings.showWeekNumber) {
            visibility = View.VISIBLE;
        }

        for (int i = 0; i < childCount; i++) {
            ViewGroup weekView = (ViewGroup) this.getChildAt(i);

            View weekNumberView = weekView.findViewById(R.id.week_number);
            weekNumberView.setVisibility(visibility);
        }
    }

    private WeekDummyView getDummyView() {
        int index = this.getChildCount() - 1;
        WeekDummyView dummyView = (WeekDummyView) this.getChildAt(index);
        return dummyView;
    }

    /**
     * Finds the start of the first week from startTime, then gives row i that start plus 7 * i
     * days.
     */
    private void refreshWeeks() {
        MonthAndCustomWeekView.timezone = CalendarUtils.getTimeZone(this.getContext(), null);
        int count = this.getChildCount();
        int weekCount = count - 1;

        this.month = this.calendar.get(Calendar.MONTH);

        // The two page modes find the first week start with different DateHelper methods.
        if (this.isSixWeekMode()) {
            this.startTimeInFirstWeek =
                    DateHelper.startOfWeek(this.startTime, this.firstDayOfWeek,
                            MonthAndCustomWeekView.timezone);
        } else {
            this.startTimeInFirstWeek =
                    DateHelper.startOfWeekLocal(this.startTime, this.firstDayOfWeek,
                            MonthAndCustomWeekView.timezone);
        }

        Calendar calendarForWeeks =
                Calendar.getInstance(TimeZone.getTimeZone(MonthAndCustomWeekView.timezone));
        calendarForWeeks.setTimeInMillis(this.startTimeInFirstWeek);

        // Read again on each refresh, so a changed week-start preference reaches every row.
        this.firstDayOfWeek =
                CalendarUtils.getSharedPreferences(this.context).getInt("firstDayOfWeek", 1);

        ViewGroup weekView = null;

        for (int i = 0; i < weekCount; i++) {
            weekView = (ViewGroup) this.getChildAt(i);

            WeekView view = getWeekView(weekView);
            view.setEventHandler(this.eventHandler);
            view.setMonth(this.month);
            view.setFirstDayOfWeek(this.firstDayOfWeek);
            view.setWeekStartTime(calendarForWeeks.getTimeInMillis());

            // count - 2 is the last row's index, so the calendar advances after every row but the
            // last and ends on the last row's start: with 6 rows it moves 5 times.
            if (i < count - 2) {
                calendarForWeeks.set(Calendar.DATE, calendarForWeeks.get(Calendar.DATE) + 7);
            }
        }

        WeekDummyView dummy = this.getDummyView();
        final LinearLayout.LayoutParams params2 =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        CalendarSettings.getInstance().selectedDay);
        dummy.setLayoutParams(params2);
        // The dummy's month must be set before its week start, since that call compares each day's
        // month against it.
        dummy.setMonth(this.month);
        dummy.setLastWeekStartTimeInMillis(calendarForWeeks.getTimeInMillis());

        this.updateWeekNumberVisibility();
    }

    /**
     * setTimeInMillis must have been called first, because refreshWeeks derives month and week
     * starts from it.
     */
    public void refreshWithEvents(List events) {
        this.refreshWeeks();

        this.setEvents(events);

        this.invalidate();
    }

    /**
     * Also passes the invalidation on to each row's WeekView, skipping the dummy.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        int count = this.getChildCount();

        count -= 1;

        ViewGroup weekView;
        WeekView view;

        for (int i = 0; i < count; i++) {
            weekView = (ViewGroup) this.getChildAt(i);

            view = this.getWeekView(weekView);
            view.invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    /**
     * Every week row receives the same full list.
     */
    public void setEvents(List<Displayable> events) {
        int count = this.getChildCount();

        count -= 1;

        ViewGroup weekView;
        WeekView view;

        for (int i = 0; i < count; i++) {
            weekView = (ViewGroup) this.getChildAt(i);

            view = this.getWeekView(weekView);

            view.setMonthDataProvider(events);
        }
    }

    /**
     * Only stores the time and month; the rows are not recomputed until refreshWithEvents runs.
     */
    public void setTimeInMillis(long timeInMillis) {

        MonthAndCustomWeekView.timezone = CalendarUtils.getTimeZone(this.getContext(), null);

        this.calendar.setTimeZone(TimeZone.getTimeZone(MonthAndCustomWeekView.timezone));
        this.calendar.setTimeInMillis(timeInMillis);
        this.startTime = this.calendar.getTimeInMillis();
        this.month = this.calendar.get(Calendar.MONTH);

        this.invalidate();
    }

    public int getMonth() {
        return this.month;
    }

    public long getStartTimeInFirstWeek() {
        return this.startTimeInFirstWeek;
    }

    public long getStartTimeInMillis() {
        return this.startTime;
    }

    public void setEventHandler(WeekView.EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }
}
