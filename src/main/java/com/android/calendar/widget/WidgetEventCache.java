/*
 * Each load clears the three lists and rebuilds them from the cursor: days and events hold the
 * content, and rows gives the display order, pointing into them by index. A null cursor leaves all
 * three empty. formatDay makes the heading text and reuses load's Time object, which load no
 * longer reads once today is computed.
 */
package com.android.calendar.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.theme.AppUtils;
import com.jalvivex.vera.calendarplus.library.R;

/**
 * The list widget's data model: the instances of one Instances query (columns allDay, begin,
 * end, title, eventLocation, event_id, startDay, endDay, displayColor, selfAttendeeStatus, in
 * that order), as rows of day headings and events. Events that have ended are left out; one that
 * began before today is listed under today.
 */
public class WidgetEventCache {

    /** One row of the list: a day heading (type 0, index into days) or an event (type 1, index into events). */
    public static class EventRow {
        public final int type;
        public final int index;

        EventRow(int type, int index) {
            this.type = type;
            this.index = index;
        }
    }

    /**
     * Visibility fields hold View constants and start as VISIBLE; load hides whereText when it is
     * empty and hides whenText for all-day events.
     */
    public static class EventItem {
        public long eventId;
        public long startMillis;
        public long endMillis;
        public boolean allDay;
        public int selfStatus;
        public int displayColor;
        public int whenVisible = View.VISIBLE;
        public String whenText = "";
        public int whereVisible = View.VISIBLE;
        public String whereText = "";
        public int titleVisible = View.VISIBLE;
        public String titleText = "";
    }

    /**
     * julianDay is the key load compares to decide whether a new heading is needed.
     */
    public static class DayItem {
        public final int julianDay;
        public final String dateText;

        DayItem(int julianDay, String dateText) {
            this.julianDay = julianDay;
            this.dateText = dateText;
        }
    }

    /**
     * rows is in display order; each entry's index is valid only in the list its type names.
     */
    public final List<EventRow> rows = new ArrayList<>();
    public final List<EventItem> events = new ArrayList<>();
    public final List<DayItem> days = new ArrayList<>();

    private final Context context;
    private String timeZone;

    public WidgetEventCache(Context context, String tz) {
        this.context = context;
        this.timeZone = tz;
    }

    public void load(Cursor cursor, String tz) {
        timeZone = tz;
        rows.clear();
        events.clear();
        days.clear();
        if (cursor == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Time time = new Time(tz);
        time.set(now);
        // Today is the Julian day in the requested zone, taken from the zone's GMT offset at the
        // current moment.
        int today = Time.getJulianDay(now, time.gmtoff);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            boolean allDay = cursor.getInt(0) != 0;
            long begin = cursor.getLong(1);
            long end = cursor.getLong(2);
            int endDay = cursor.getInt(7);
            // All-day events are kept through their last day; timed events are kept until their
            // end, so one ending exactly now is dropped.
            if (allDay ? endDay < today : end <= now) {
                continue;
            }
            // Taking the later of the start day and today puts an event that started on an earlier
            // day but is still running under today's heading.
            int day = Math.max(cursor.getInt(6), today);
            // Only the last heading is compared, so rows of one day share a heading only when they
            // come one after another in the cursor.
            if (days.isEmpty() || days.get(days.size() - 1).julianDay != day) {
                days.add(new DayItem(day, formatDay(day, time)));
                rows.add(new EventRow(0, days.size() - 1));
            }
            EventItem item = new EventItem();
            item.allDay = allDay;
            item.startMillis = begin;
            item.endMillis = end;
            // A null or empty title shows the app's no-title label.
            item.titleText = TextUtils.isEmpty(cursor.getString(3))
                    ? context.getString(R.string.no_title_label) : cursor.getString(3);
            item.whereText = cursor.getString(4) == null ? "" : cursor.getString(4);
            item.whereVisible = TextUtils.isEmpty(item.whereText) ? View.GONE : View.VISIBLE;
            item.eventId = cursor.getLong(5);
            item.displayColor = cursor.getInt(8);
            item.selfStatus = cursor.getInt(9);
            if (allDay) {
                item.whenVisible = View.GONE;
            } else {
                int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
                if (AppUtils.is24HourFormat(context)) {
                    flags |= DateUtils.FORMAT_24HOUR;
                }
                // The unclamped start day is compared here, so an event spanning days (say day 10
                // to day 11) shows dates with its times.
                if (cursor.getInt(6) != endDay) {
                    flags |= DateUtils.FORMAT_SHOW_DATE;
                }
                item.whenText = AppUtils.getEventTimeText(context, begin, end, flags);
            }
            events.add(item);
            rows.add(new EventRow(1, events.size() - 1));
        }
    }

    private String formatDay(int julianDay, Time time) {
        // setJulianDay moves the shared Time to the start of that day in its zone and returns the
        // millis used for the heading.
        long millis = time.setJulianDay(julianDay);
        return AppUtils.getEventTimeText(context, millis, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }
}
