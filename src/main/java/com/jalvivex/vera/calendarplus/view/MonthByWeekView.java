/*
 * Handles one week row of a month grid. It holds the week's start millis and timezone and pushes
 * them, together with events, the RTL flag and its size, into a Renderer that does the drawing.
 * Taps on the list of per-day click views map to days by list index. A tap sends the events
 * spanning that day to onDayClick, or calls onEmptyDayClick when there are none. A long press
 * sends the day's millis to onDayLongClick. The week start and end calendars come from lazy
 * holders and are changed in place rather than replaced.
 */
package com.jalvivex.vera.calendarplus.view;

import C4.IndexedFunction;

import J.e_2;

import J4.EventHandler;
import J4.TimeSupplier;

import K4.MonthDataSource;

import T3.Event;
import T3.Settings;
import T3.EventConstants;

import U3.CalendarUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import h6.KoinComponent;

import j$.util.DesugarTimeZone;

import j4.Renderer;
import j4.LoadCallback;
import j4.RenderRefresher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import v5.c_2;
import v5.h_2;

import w5.j_2;

import X3.EventSorter;
import S3.EventSorterImpl;

import i4.TimeZoneHolder;

import g6.Koin;

import a2.LazyFactory;

import J5.Intrinsics;

public final class MonthByWeekView extends View implements MonthDataSource, View.OnClickListener, View.OnLongClickListener, KoinComponent {
    public static final int DEFAULT_VALUE = 0;
    public final Object eventSorterLazy;
    public List<? extends View> clickButtons;
    public EventHandler eventHandler;
    public List<? extends Event> events;
    public boolean isRtl;
    /**
     * One shared instance. getTodayCalendar resets it on each call, and getNow returns the same
     * object, so callers see each other's changes.
     */
    public final Calendar nowCalendar;
    public Renderer renderer;
    public String timezone;
    public final h_2 weekEndTimeLazy;
    public final h_2 weekStartTimeLazy;
    /**
     * Stays 0 until setWeekStartMillis runs; getLastMonth reads it directly.
     */
    public long weekStartMillis = 0;

    public MonthByWeekView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Calendar calendar = Calendar.getInstance();
        Intrinsics.d("getInstance(...)", calendar);
        this.nowCalendar = calendar;
        this.eventSorterLazy = LazyFactory.lazy(new IndexedFunction(8, this));
        TimeSupplier supplier = new TimeSupplier(this, 0);
        this.weekStartTimeLazy = new h_2(supplier);
        TimeSupplier supplier2 = new TimeSupplier(this, 1);
        this.weekEndTimeLazy = new h_2(supplier2);
    }

    private final EventSorter getEventSorter() {
        return (EventSorter) ((c_2) this.eventSorterLazy).getValue();
    }

    private final Calendar getTodayCalendar() {
        TimeZone timeZone = DesugarTimeZone.getTimeZone(this.timezone);
        Calendar calendar = this.nowCalendar;
        calendar.setTimeZone(timeZone);
        // Resets to the current instant in the view's timezone on every call.
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }

    private final Calendar getWeekEndTimeCalendar() {
        Object value = this.weekEndTimeLazy.getValue();
        Intrinsics.d("getValue(...)", value);
        return (Calendar) value;
    }

    private final Calendar getWeekStartTimeCalendar() {
        Object value = this.weekStartTimeLazy.getValue();
        Intrinsics.d("getValue(...)", value);
        return (Calendar) value;
    }

    public final void scheduleLoad() {
        Renderer renderer = this.renderer;
        if (renderer != null) {
            RenderRefresher refresher = renderer.refresher;
            if (refresher != null) {
                Settings settings = renderer.settings;
                // Mode 2 is used when the renderer has no settings.
                refresher.mode = settings != null ? settings.getMode() : 2;
                // The refresher's callback is the lock, so replacing the animator, registering the
                // callback and setting started happen as one step relative to other holders of
                // that lock.
                synchronized (refresher.callback) {
                    // Stop a running animation before starting a new one
                    e_2 current = refresher.animator;
                    if (current != null) {
                        current.k();
                        current.c();
                    }
                    e_2 animator = refresher.createAnimator();
                    animator.m(600L);
                    refresher.callback.animator = animator;
                    LoadCallback callback = refresher.callback;
                    // The list is created when it is null, before the callback is appended.
                    if (animator.B == null) {
                        animator.B = new ArrayList<>();
                    }
                    animator.B.add(callback);
                    animator.o();
                    refresher.animator = animator;
                    refresher.started = true;
                }
            }
        }
    }

    /**
     * Returns the view's position in clickButtons, or -1 when the list is null or does not contain
     * the view.
     */
    public final int indexOfClickButton(View view) {
        List<? extends View> list = this.clickButtons;
        if (list != null) {
            int i = 0;
            for (Object obj : list) {
                int i2 = i + 1;
                if (i < 0) {
                    j_2.N();
                    throw null;
                }
                if (Intrinsics.areEqual((View) obj, view)) {
                    return i;
                }
                i = i2;
            }
        }
        return -1;
    }

    public final void setWeekStartMillis(long j) {
        this.weekStartMillis = j;
        getWeekStartTimeCalendar().setTimeInMillis(j);
        Renderer renderer = this.renderer;
        if (renderer != null) {
            renderer.weekStartMillis = j;
            renderer.getWeekStartCalendar().setTimeInMillis(renderer.weekStartMillis);
            renderer.getWeekEndCalendar().setTimeInMillis(renderer.weekStartMillis);
            Calendar weekEndCalendar = renderer.getWeekEndCalendar();
            // Field 5 is Calendar.DATE. Adding 7 calendar days keeps the end at the same local
            // time of day, even across a daylight-saving change.
            weekEndCalendar.add(5, 7);
            renderer.weekEndMillis = renderer.getWeekEndCalendar().getTimeInMillis();
            renderer.firstJulianDay = CalendarUtils.getJulianDay(renderer.getFirstDayCalendar());
            renderer.weekInfo = renderer.computeWeekInfo();
            // All of the renderer's week fields are updated before refresh, so the redraw sees a
            // consistent week.
            renderer.refresh();
        }
    }

    @Override // K4.MonthDataSource
    public int getFirstJulianDay() {
        return CalendarUtils.getJulianDay(getWeekStartTimeCalendar());
    }

    @Override // K4.MonthDataSource
    public int getFirstMonth() {
        Calendar weekStartTimeCalendar = getWeekStartTimeCalendar();
        Intrinsics.e("<this>", weekStartTimeCalendar);
        // Field 2 is Calendar.MONTH, which is zero-based (0 is January).
        return weekStartTimeCalendar.get(2);
    }

    @Override // h6.KoinComponent
    public Koin getKoin() {
        return LazyFactory.getKoin();
    }

    @Override // K4.MonthDataSource
    public int getLastMonth() {
        // Last second of the week
        getWeekEndTimeCalendar().setTimeInMillis((this.weekStartMillis + 604800000) - 1000);
        Calendar weekEndTimeCalendar = getWeekEndTimeCalendar();
        Intrinsics.e("<this>", weekEndTimeCalendar);
        return weekEndTimeCalendar.get(2);
    }

    public final Calendar getNow() {
        return this.nowCalendar;
    }

    public final Renderer getRenderer() {
        return this.renderer;
    }

    public final String getTimezone() {
        return this.timezone;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        EventHandler eventHandler = this.eventHandler;
        if (eventHandler != null) {
            int iIndexOfClickButton = indexOfClickButton(view);
            // The tapped cell's day is the week's first Julian day plus its index, for example
            // 2460000 + 3 = 2460003.
            int firstJulianDay = getFirstJulianDay() + iIndexOfClickButton;
            Calendar calendarTimeZone = Calendar.getInstance();
            Intrinsics.d("getInstance(...)", calendarTimeZone);
            CalendarUtils.setJulianDay(calendarTimeZone, firstJulianDay, this.timezone);
            CalendarUtils.normalize(calendarTimeZone);
            // The Julian day is read back after normalising, so event filtering uses the
            // calendar's own day.
            int julianDay = CalendarUtils.getJulianDay(calendarTimeZone);
            List list = null;
            if (this.events != null) {
                for (Event event : this.events) {
                    // The bounds are inclusive: an event spanning days 10 to 12 matches taps on
                    // 10, 11 and 12.
                    if (event.getStartDay() <= julianDay && event.getEndDay() >= julianDay) {
                        // The list is created only on the first match. With no matches it stays
                        // null.
                        if (list == null) {
                            list = new ArrayList();
                        }
                        list.add(event);
                    }
                }
            }
            List<? extends Event> sortedEvents = ((EventSorterImpl) getEventSorter()).sort(EventConstants.SORT_FIELD, EventConstants.SORT_ORDER, list);
            // A null result from the sorter falls through to the empty-day path below.
            if (sortedEvents != null) {
                eventHandler.onDayClick(calendarTimeZone, sortedEvents);
                return;
            }
            Calendar calendarTimeZone2 = Calendar.getInstance(DesugarTimeZone.getTimeZone(this.timezone));
            Intrinsics.checkNotNull(calendarTimeZone2);
            // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. A tap on today passes the
            // current time. Any other day keeps the tapped date and takes the current hour (field
            // 11, HOUR_OF_DAY).
            if (calendarTimeZone.get(1) == calendarTimeZone2.get(1) && calendarTimeZone.get(2) == calendarTimeZone2.get(2) && calendarTimeZone.get(5) == calendarTimeZone2.get(5)) {
                calendarTimeZone = calendarTimeZone2;
            } else {
                calendarTimeZone.set(11, CalendarUtils.getHourOfDay(calendarTimeZone2));
            }
            eventHandler.onEmptyDayClick(calendarTimeZone);
        }
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.e("canvas", canvas);
        super.onDraw(canvas);
        Renderer renderer = this.renderer;
        if (renderer != null) {
            renderer.draw(canvas);
        }
    }

    @Override // android.view.View
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // The renderer's size is updated only when layout bounds changed. The width is right minus
        // left, so 0 to 1080 gives 1080.
        if (z) {
            Renderer renderer = this.renderer;
            if (renderer != null) {
                renderer.getTimeZoneHolder().width = i3 - i;
                renderer.height = i4 - i2;
            }
        }
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        EventHandler eventHandler = this.eventHandler;
        if (eventHandler != null) {
            int iIndexOfClickButton = indexOfClickButton(view);
            int firstJulianDay = getFirstJulianDay() + iIndexOfClickButton;
            Calendar calendarTimeZone = Calendar.getInstance();
            Intrinsics.d("getInstance(...)", calendarTimeZone);
            CalendarUtils.setJulianDay(calendarTimeZone, firstJulianDay, this.timezone);
            CalendarUtils.normalize(calendarTimeZone);
            eventHandler.onDayLongClick(calendarTimeZone.getTimeInMillis());
        }
        // Always consumes the long press, even when no handler is set.
        return true;
    }

    @Override // android.view.View
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        Renderer renderer = this.renderer;
        if (renderer != null) {
            // Gives the renderer the same width and height that onLayout would derive from the new
            // bounds.
            renderer.getTimeZoneHolder().width = i;
            renderer.height = i2;
        }
    }

    /**
     * Each view gets this view as both its click and its long-click listener. Replacing the list
     * does not unregister views from an earlier list.
     */
    public final void setClickButtons(List<? extends View> list) {
        this.clickButtons = list;
        if (list != null) {
            for (View view : list) {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }
        }
    }

    public final void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * The list is kept here for tap lookups and also handed to the renderer for drawing.
     */
    public final void setEvents(List<? extends Event> list) {
        this.events = list;
        Renderer renderer = this.renderer;
        if (renderer != null) {
            renderer.setEvents(list);
        }
    }

    public final void setIsRTL(boolean z) {
        this.isRtl = z;
        Renderer renderer = this.renderer;
        if (renderer != null) {
            renderer.isRtl = z;
            renderer.getTimeZoneHolder().isRtl = z;
        }
    }

    public final void setMonth(int i) {
        Renderer renderer = this.renderer;
        if (renderer != null) {
            // Only the renderer stores the month; the call has no effect while no renderer is set.
            renderer.month = i;
        }
    }

    /**
     * Stores the flag only. Unlike setIsRTL, it does not forward the flag to the renderer.
     */
    public final void setRTL(boolean z) {
        this.isRtl = z;
    }

    public final void setRenderer(Renderer renderer) {
        // Existing state is not copied into the new renderer, so it should be set before
        // setWeekStartMillis, setEvents and the other forwarding setters.
        this.renderer = renderer;
    }

    public final void setTimezone(String str) {
        // Only stores the id. Calendars already created keep their old zone until updateTimezone
        // runs.
        this.timezone = str;
    }

    /**
     * Calendar.setTimeZone keeps each calendar's instant and recomputes its fields, so every
     * calendar here and in the renderer shows the same moments in the new zone.
     */
    public final void updateTimezone(String str) {
        Intrinsics.e("tz", str);
        this.timezone = str;
        TimeZone timeZone = DesugarTimeZone.getTimeZone(str);
        getTodayCalendar().setTimeZone(timeZone);
        getWeekStartTimeCalendar().setTimeZone(timeZone);
        getWeekEndTimeCalendar().setTimeZone(timeZone);
        Renderer renderer = this.renderer;
        if (renderer != null) {
            TimeZone rendererTimeZone = DesugarTimeZone.getTimeZone(str);
            renderer.timezone = str;
            TimeZoneHolder holder = renderer.getTimeZoneHolder();
            holder.timezone = str;
            renderer.getWeekStartCalendar().setTimeZone(rendererTimeZone);
            renderer.getWeekEndCalendar().setTimeZone(rendererTimeZone);
            renderer.getTempCalendar().setTimeZone(rendererTimeZone);
            renderer.getRangeStartCalendar().setTimeZone(rendererTimeZone);
            renderer.getRangeEndCalendar().setTimeZone(rendererTimeZone);
        }
    }
}
