package com.jalvivex.vera.calendarplus.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.calendar.CalendarEvent2;
import app.calendar.WeekViewSettings;
import app.calendar.event.DateRange;
import app.calendar2.JulianDayUtils;
import app.theme.AppUtils;
import calendar.adapter.DayViewAdapter;
import calendar.view.WeekView2;

/**
 * One page of the day and week views: numDays columns of the hours of the day with the calendar's
 * events, drawn by WeekView2 on a grid taller than the page, which scrolls up and down. A tap on
 * an event opens its details; a long press on the grid asks the LongClickListener for a new event
 * at that hour.
 */
public class DayAndWeekView extends View {

    /** Told of a long press on the grid: a new event for the hour pressed. */
    public interface LongClickListener {
        void onLongClick(long startMillis, long endMillis, boolean allDay);
    }

    private static final long MINUTE_UPDATE = 60 * 1000L;

    private final CalendarController controller;
    private final DayViewAdapter adapter;
    private final int numDays;
    private final Grid renderer = new Grid();
    private final WeekViewSettings config = new WeekViewSettings();
    private final GestureDetector gestures;
    private final OverScroller scroller;
    private ArrayList events = new ArrayList();
    private String timeZone;
    private long firstDayMillis;
    private float hourTextSize;
    private boolean rtl;
    private boolean week = true;
    private boolean initialView;
    private Calendar pendingTime;
    private int scrollOffset;
    /** Bottom of the fixed top band (weekday header and all-day row), from the last draw. */
    private int headerBottom;
    private final int backgroundColor;
    /** The scroll offset of the page scrolled last, which the next page shown takes over. */
    private static int lastScrollOffset;
    private LongClickListener longClickListener;

    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            renderer.setTimeZone(timeZone);
            invalidate();
            postDelayed(this, MINUTE_UPDATE - System.currentTimeMillis() % MINUTE_UPDATE);
        }
    };

    /**
     * @param firstDayMillis the first day shown, or -1 to wait for setDisplayTime
     */
    public DayAndWeekView(Context context, CalendarController controller, DayViewAdapter adapter, int numDays, long firstDayMillis) {
        super(context);
        this.controller = controller;
        this.adapter = adapter;
        this.numDays = numDays;
        this.timeZone = AppUtils.getTimeZoneId(context, null);
        this.scroller = new OverScroller(context);
        this.gestures = new GestureDetector(context, new GestureListener());
        TypedValue background = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        this.backgroundColor = background.data;
        readSettings();
        renderer.setViewSettings(config);
        renderer.setTimeZone(timeZone);
        setDisplayTime(firstDayMillis >= 0 ? firstDayMillis : System.currentTimeMillis());
    }

    /** The day/week options of the settings (first day of the week, hours shown, colours). */
    private void readSettings() {
        SharedPreferences prefs = CalendarUtils.getSharedPreferences(getContext());
        config.numDays = numDays;
        config.weekStartDay = CalendarUtils.getIntPreference(prefs, "firstDayOfWeek", Calendar.SUNDAY);
        // WeekView2 reads these fields as: showClock = only the business hours, eventTextSize
        // and hourHeight = the first and the last hour, monthStartDay = the event text size in sp,
        // showHeaderDates = 24-hour labels, showNowLine = day numbers in the header, weekViewMode
        // = the most all-day rows, eventLimit = which timed events go to the all-day row.
        config.showClock = prefs.getBoolean("preferences_enable_business_hours", false);
        config.eventTextSize = CalendarUtils.getIntPreference(prefs, "preferences_business_start_hour", 7);
        config.hourHeight = CalendarUtils.getIntPreference(prefs, "preferences_business_end_hour", 22);
        config.monthStartDay = CalendarUtils.getIntPreference(prefs, "preferences_day_and_week_event_text_size", 12);
        config.eventLimit = CalendarUtils.getIntPreference(prefs, "preferences_timed_events_as_allday", 0);
        config.showHeaderDates = AppUtils.is24HourFormat(getContext());
        config.showNowLine = true;
        config.weekViewMode = 3;
        // Unset colours follow the app theme: scheme 1 is the dark one.
        config.colorScheme = CalendarUtils.isDarkTheme(getContext()) ? 1 : 0;
        config.primaryBgColor = CalendarUtils.getIntPreference(prefs, "preferences_primary_bg_color", Integer.MIN_VALUE);
        config.secondaryBgColor = CalendarUtils.getIntPreference(prefs, "preferences_past_timeline_bg_color", Integer.MIN_VALUE);
        config.sideColumnBgColor = CalendarUtils.getIntPreference(prefs, "preferences_hour_bg_color", Integer.MIN_VALUE);
        config.weekNumberColor = CalendarUtils.getIntPreference(prefs, "preferences_hour_text_color", Integer.MIN_VALUE);
        config.dayOfWeekTextColor = Integer.MIN_VALUE;
        config.dayOfWeekBgColor = Integer.MIN_VALUE;
        config.displayMode = Integer.MIN_VALUE;
        config.dayBgColor = Integer.MIN_VALUE;
    }

    /** Hour labels scale with the user's font size, and the hour rows with them. */
    public void setHourTextSize(float textSize) {
        hourTextSize = textSize;
        requestLayout();
        invalidate();
    }

    /** Shows numDays days from the day of the given time. */
    public void setDisplayTime(long millis) {
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        start.setTimeInMillis(millis);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        firstDayMillis = start.getTimeInMillis();
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        end.setTimeInMillis(firstDayMillis);
        end.add(Calendar.DAY_OF_MONTH, numDays);
        end.add(Calendar.MILLISECOND, -1);
        if (!week) {
            // Not snapped to weeks: the weekday labels follow the first day shown.
            config.weekStartDay = start.get(Calendar.DAY_OF_WEEK);
        }
        renderer.setDateRange(new DateRange(start, end));
        renderer.setEvents(events);
        invalidate();
    }

    /** The events to show (those outside the shown days are left out). */
    public void setUpEvents(ArrayList events) {
        this.events = events;
        renderer.setEvents(events);
        invalidate();
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        config.weekStartDay = firstDayOfWeek;
        invalidate();
    }

    public void setIsRTL(boolean rtl) {
        this.rtl = rtl;
    }

    /** Pages snapped to weeks (true) or starting on any day (false). */
    public void setWeek(boolean week) {
        this.week = week;
    }

    public void setLongClickListener(LongClickListener listener) {
        this.longClickListener = listener;
    }

    /** Marks the page the pager opens on: its scroll to a time waits until it is laid out. */
    public void setIsInitialView(boolean initialView) {
        this.initialView = initialView;
    }

    /** Draws again with the current settings, time and events. */
    public void refresh() {
        readSettings();
        renderer.setViewSettings(config);
        // The hours shown may have changed: the offset stays within the new grid.
        scrollOffset = clamp(scrollOffset);
        setDisplayTime(firstDayMillis);
    }

    /** After the screen comes back: the settings and the time zone may have changed. */
    public void handleOnResume() {
        timeZone = AppUtils.getTimeZoneId(getContext(), null);
        renderer.setTimeZone(timeZone);
        refresh();
    }

    /** Redraws the now line each minute. */
    public void restartTimeUpdates() {
        removeCallbacks(timeUpdater);
        post(timeUpdater);
    }

    /** The pager moves: a fling or long press under way on this page stops. */
    public void handleScroll() {
        scroller.forceFinished(true);
        cancelLongPress();
    }

    /** This page became the shown one: it takes over the hour the last page was scrolled to. */
    public void handlePageSelected() {
        scrollTo(lastScrollOffset);
    }

    /** -1 when day lies before the shown days, 1 when after them, 0 when shown. */
    public int compareToVisibleTimeRange(Calendar day) {
        Calendar first = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        first.setTimeInMillis(firstDayMillis);
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        local.setTimeInMillis(day.getTimeInMillis());
        int julianDay = JulianDayUtils.getDayNumber(local);
        int firstDay = JulianDayUtils.getDayNumber(first);
        if (julianDay < firstDay) {
            return -1;
        }
        return julianDay >= firstDay + numDays ? 1 : 0;
    }

    /** Goes to a shown day; unless ignoreTime, scrolls to its time of day. */
    public void goTo(Calendar day, boolean smoothScroll, boolean ignoreTime) {
        if (ignoreTime) {
            return;
        }
        int y = getScrollOffsetFor(day);
        if (smoothScroll) {
            scroller.startScroll(0, scrollOffset, 0, clamp(y) - scrollOffset);
            postInvalidateOnAnimation();
        } else {
            scrollTo(y);
        }
    }

    /** Scrolls so that the time's hour is near the top, once the page has its size. */
    public void goToTime(Calendar time) {
        if (getHeight() == 0) {
            pendingTime = time;
            return;
        }
        scrollTo(getScrollOffsetFor(time));
    }

    /** The scroll offset that puts the hour before the time at the top of the hour grid. */
    private int getScrollOffsetFor(Calendar time) {
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        local.setTimeInMillis(time.getTimeInMillis());
        int firstHour = config.showClock ? config.eventTextSize : 0;
        float hours = local.get(Calendar.HOUR_OF_DAY) + local.get(Calendar.MINUTE) / 60f - firstHour - 1;
        return (int) (Math.max(0, hours) * getHourHeight());
    }

    private int getHourHeight() {
        float textSize = hourTextSize > 0 ? hourTextSize : 12 * getResources().getDisplayMetrics().scaledDensity;
        return (int) (textSize * 4);
    }

    private int getGridHeight() {
        int hours = config.showClock ? config.hourHeight - config.eventTextSize : 24;
        return Math.max(getHeight(), headerBottom + hours * getHourHeight());
    }

    private int clamp(int y) {
        return Math.max(0, Math.min(y, getGridHeight() - getHeight()));
    }

    private void scrollTo(int y) {
        scrollOffset = clamp(y);
        lastScrollOffset = scrollOffset;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An offset set before the page had its height is clamped again to it.
        scrollOffset = clamp(scrollOffset);
        if (pendingTime != null && h > 0) {
            Calendar time = pendingTime;
            pendingTime = null;
            if (initialView) {
                goToTime(time);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartTimeUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(timeUpdater);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scroller.computeScrollOffset()) {
            scrollOffset = clamp(scroller.getCurrY());
            lastScrollOffset = scrollOffset;
            postInvalidateOnAnimation();
        }
        renderer.width = getWidth();
        renderer.height = getGridHeight();
        canvas.save();
        canvas.translate(0, -scrollOffset);
        renderer.draw(getContext(), canvas);
        canvas.restore();
        if (renderer.getHeaderBottom() != headerBottom) {
            // The all-day rows changed: the hour rows are laid out again on the next frame.
            headerBottom = renderer.getHeaderBottom();
            invalidate();
        }
        // The weekday header and the all-day row stay at the top while the hours scroll under them.
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), headerBottom);
        canvas.drawColor(backgroundColor);
        renderer.draw(getContext(), canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** The time at a point of the grid, to the hour, or null outside the days. */
    private Calendar getTimeAt(float x, float y) {
        int column = -1;
        for (int i = 0; i < numDays; i++) {
            int left = Math.min(renderer.getDayLeft(i), renderer.getDayRight(i));
            int right = Math.max(renderer.getDayLeft(i), renderer.getDayRight(i));
            if (x >= left && x < right) {
                column = i;
            }
        }
        int hour = y < headerBottom ? -1 : renderer.getHourAt(y + scrollOffset);
        if (column < 0 || hour < 0) {
            return null;
        }
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        time.setTimeInMillis(firstDayMillis);
        time.add(Calendar.DAY_OF_MONTH, column);
        time.set(Calendar.HOUR_OF_DAY, hour);
        return time;
    }

    /** WeekView2 with the hour rows and the event chips it draws told to the view. */
    private final class Grid extends WeekView2 {
        /** The event chips of the last draw, in the grid's coordinates, and their events. */
        private final ArrayList<RectF> chips = new ArrayList<>();
        private final ArrayList<CalendarEvent2> chipEvents = new ArrayList<>();

        @Override
        public void draw(Context context, Canvas canvas) {
            chips.clear();
            chipEvents.clear();
            super.draw(context, canvas);
        }

        @Override
        protected void onEventChipDrawn(RectF rect, CalendarEvent2 event) {
            chips.add(new RectF(rect));
            chipEvents.add(event);
        }

        /** The event whose chip is drawn on top at a point of the grid, or null. */
        CalendarEvent2 getEventAt(float x, float y) {
            for (int i = chips.size() - 1; i >= 0; i--) {
                if (chips.get(i).contains(x, y)) {
                    return chipEvents.get(i);
                }
            }
            return null;
        }

        /** Bottom of the weekday header and the all-day row, as last drawn. */
        int getHeaderBottom() {
            return getAllDayBottom();
        }

        /** The hour of the row at y, or -1 above the hours (the header and the all-day row). */
        int getHourAt(float y) {
            int rowHeight = getRowHeight();
            if (y < getAllDayBottom() || rowHeight <= 0) {
                return -1;
            }
            int firstHour = config.showClock ? config.eventTextSize : 0;
            int lastHour = config.showClock ? config.hourHeight : 24;
            return Math.min(firstHour + (int) ((y - getAllDayBottom()) / rowHeight), lastHour - 1);
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (Math.abs(distanceY) <= Math.abs(distanceX)) {
                return false;
            }
            // Up and down is this page's; sideways stays with the pager.
            getParent().requestDisallowInterceptTouchEvent(true);
            scrollTo(scrollOffset + (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityY) <= Math.abs(velocityX)) {
                return false;
            }
            scroller.fling(0, scrollOffset, 0, (int) -velocityY, 0, 0, 0, Math.max(0, getGridHeight() - getHeight()));
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The top band stays put while the hours below it scroll.
            float y = e.getY() < headerBottom ? e.getY() : e.getY() + scrollOffset;
            CalendarEvent2 event = renderer.getEventAt(e.getX(), y);
            if (event == null) {
                return false;
            }
            controller.sendViewEvent(DayAndWeekView.this, 2L, event.getEventId(), event.getBegin(), event.getEnd(),
                    (int) e.getX(), (int) e.getY(), 0L);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Calendar time = getTimeAt(e.getX(), e.getY());
            if (time != null && longClickListener != null) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // The settings' default duration, as a new event of the month view (1440: all day).
                int minutes = CalendarUtils.getIntPreference(CalendarUtils.getSharedPreferences(getContext()), "default_duration", 60);
                longClickListener.onLongClick(time.getTimeInMillis(), time.getTimeInMillis() + minutes * 60000L, minutes == 1440);
            }
        }
    }
}
