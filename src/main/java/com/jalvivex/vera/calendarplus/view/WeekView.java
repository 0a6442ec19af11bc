/*
 * Draws one week row of a calendar grid and turns taps on its days into EventHandler calls. The
 * owner sets the week's start, month, page events and display options through the setters. onDraw
 * then walks the seven days: getDay derives each day from weekStartTime, getColumnLeft places it
 * (mirrored when RTL), getEventsForDay filters the shared event list, and drawDayEvents stacks
 * chips below the day number. The tap path uses the same getDay and getEventsForDay, so a tap
 * reports the events the row draws for that day, including those counted in "+N". The text sizes
 * and the CalendarSettings instance are static, so every row shares them.
 */
package com.jalvivex.vera.calendarplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.calendar.CalendarEvent2;
import app.calendar2.ColorPalette;
import app.calendar2.JulianDayUtils;
import app.settings.CalendarSettings;
import display.Displayable;
import drawing.DrawingUtils;

/**
 * One week row of the month and custom-week grid: day numbers, the week number, and each day's
 * events as coloured chips, with "+N" when a day has more than fit. The seven click buttons laid
 * over the row (setClickButtons, day 0 to 6) report taps and long presses to the EventHandler.
 */
public class WeekView extends View {

    /** Receives the taps on the days of the grid. */
    public interface EventHandler {
        /** A day with events was tapped; events are that day's. */
        void onDayEventsTapped(Calendar day, List events);

        /** A day was long-pressed; time is the start of that day. */
        void onDayLongTapped(long time);

        /** A day without events was tapped. */
        void onEmptyDayTapped(Calendar day);

        long getCellHeight();
    }

    /** Text sizes in pixels, set from the settings' sp values. */
    private static float dateTextSize = 13;
    /**
     * Both sizes are static, so one setter call changes every row drawn afterwards; until a setter
     * runs, the defaults 13 and 11 are used as pixels.
     */
    private static float eventTextSize = 11;

    /**
     * Read on every draw; each colour field equal to Integer.MIN_VALUE counts as unset, and onDraw
     * replaces it with a light or dark theme default.
     */
    private static final CalendarSettings settings = CalendarSettings.getInstance();

    /**
     * May be null; the tap listeners check it when the tap happens, so it can be set before or
     * after setClickButtons.
     */
    private EventHandler eventHandler;
    /**
     * When true, columns run right to left and the week-number strip sits at the right edge.
     */
    private boolean rtl;
    /**
     * Only passed to the Calendar that getDay builds; the day count from weekStartTime decides
     * which weekday column 0 shows, not this value.
     */
    private int firstDayOfWeek = Calendar.SUNDAY;
    /**
     * Only the value 6 dims days outside month; any other count draws every day as in-month.
     */
    private int weeksPerPage = 6;
    /**
     * Compared with Calendar.MONTH, so it uses the same zero-based months (0 is January).
     */
    private int month;
    private int index;
    /**
     * Start of column 0 in milliseconds; getDay adds whole calendar days to it, so each column
     * keeps this instant's local time of day.
     */
    private long weekStartTime;
    /**
     * The page list is held as given; null yields no events for any day. Items are CalendarEvent2
     * or other Displayable objects.
     */
    private List events;
    /**
     * Both paints are reused for every text and fill, so each drawing step sets size, alignment
     * and colour before it draws.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused chip bounds, set again for each event.
     */
    private final RectF rect = new RectF();

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Converts sp to pixels with the display's scaled density; for example 13 sp at a scaled
     * density of 2 gives 26 px.
     */
    public static void setDateTextSize(Context context, int sp) {
        dateTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static void setEventTextSize(Context context, int sp) {
        eventTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setIsRTL(boolean rtl) {
        this.rtl = rtl;
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public void setWeeksPerPage(int weeksPerPage) {
        this.weeksPerPage = weeksPerPage;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setWeekStartTime(long weekStartTime) {
        this.weekStartTime = weekStartTime;
    }

    /** Sets the month and the week's start together, before the first refresh. */
    public void initWeek(int month, long weekStartTime) {
        this.month = month;
        this.weekStartTime = weekStartTime;
    }

    /** The page's events (Displayables; CalendarEvent2 ones are placed by their Julian days). */
    public void setMonthDataProvider(List events) {
        this.events = events;
    }

    /** Button i taps day i of the week, and a long press on it long-taps that day. */
    public void setClickButtons(List buttons) {
        for (int i = 0; i < buttons.size(); i++) {
            // A final copy of the loop index for the listeners to capture; button i always maps to
            // getDay(i), so a list longer than seven would reach days past this week.
            final int day = i;
            View button = (View) buttons.get(i);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayTapped(day);
                }
            });
            button.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (eventHandler != null) {
                        eventHandler.onDayLongTapped(getDay(day).getTimeInMillis());
                    }
                    // Returning true consumes the long press, so no click follows it, even when no
                    // handler is set.
                    return true;
                }
            });
        }
    }

    private void onDayTapped(int day) {
        // Without a handler the tap is dropped before any event filtering runs.
        if (eventHandler == null) {
            return;
        }
        Calendar date = getDay(day);
        // The full list for the day, including events that the row hid behind "+N".
        List dayEvents = getEventsForDay(JulianDayUtils.getDayNumber(date), date);
        if (dayEvents.isEmpty()) {
            eventHandler.onEmptyDayTapped(date);
        } else {
            eventHandler.onDayEventsTapped(date, dayEvents);
        }
    }

    /** Midnight of day i (0 to 6) of this week, in the app's time zone. */
    public Calendar getDay(int i) {
        // A new Calendar per call, in the app's time zone looked up each time, so callers may
        // change the result freely.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtils.getTimeZone(getContext(), null)));
        day.setFirstDayOfWeek(firstDayOfWeek);
        day.setTimeInMillis(weekStartTime);
        // Adding DAY_OF_MONTH rather than 24 hours keeps the local time across a daylight-saving
        // change; midnight Sunday plus 3 gives midnight Wednesday even if one of those days is 23
        // hours long.
        day.add(Calendar.DAY_OF_MONTH, i);
        return day;
    }

    /** The events that fall on the given Julian day, in the page's order. */
    public List getEventsForDay(int julianDay, Calendar day) {
        List result = new ArrayList();
        if (events == null) {
            return result;
        }
        // The day spans [dayStart, dayEnd), found by adding one calendar day, so it is 23 or 25
        // hours long on a daylight-saving change.
        long dayStart = day.getTimeInMillis();
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = next.getTimeInMillis();
        for (Object item : events) {
            if (item instanceof CalendarEvent2) {
                CalendarEvent2 event = (CalendarEvent2) item;
                // Julian-day ranges are inclusive at both ends: an event with start day 100 and
                // end day 102 appears on days 100, 101 and 102.
                if (event.getStartDay() <= julianDay && event.getEndDay() >= julianDay) {
                    result.add(item);
                }
            } else {
                // Every other item must be a Displayable; anything else fails this cast.
                Displayable event = (Displayable) item;
                // Overlap by instants: the event must begin before the day ends, and either end
                // after it starts or begin inside it. The second clause keeps a zero-length event
                // at exactly dayStart. An event from 22:00 the day before until midnight ends
                // exactly at dayStart and is left out.
                if (event.getBegin() < dayEnd && (event.getEnd() > dayStart || event.getBegin() >= dayStart)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Left x of a day column after the week-number strip. Width 707 with no strip gives cellWidth
     * 101, so column 2 starts at 202 in LTR, while in RTL column 0 starts at 606 at the right.
     */
    private float getColumnLeft(int column) {
        int weekNumberWidth = DrawingUtils.getWeekNumberWidth(settings.showWeekNumber);
        float cellWidth = (getWidth() - weekNumberWidth) / 7f;
        if (rtl) {
            return getWidth() - weekNumberWidth - (column + 1) * cellWidth;
        }
        return weekNumberWidth + column * cellWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int weekNumberWidth = DrawingUtils.getWeekNumberWidth(settings.showWeekNumber);
        float cellWidth = (getWidth() - weekNumberWidth) / 7f;
        // Two density-independent pixels, used as the gap around numbers, chips and the today
        // circle.
        float padding = 2 * getResources().getDisplayMetrics().density;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtils.getTimeZone(getContext(), null)));
        // Today's Julian day, computed once per draw and compared with each column's day.
        int today = JulianDayUtils.getDayNumber(now);
        // Unset colours follow the app theme, light or dark.
        boolean dark = CalendarUtils.isDarkTheme(getContext());

        if (settings.showWeekNumber) {
            // In RTL the strip is at the right edge, so the cells from getColumnLeft end where it
            // begins.
            float left = rtl ? getWidth() - weekNumberWidth : 0;
            fillPaint.setColor(settings.weekNumberBGColor == Integer.MIN_VALUE ? (dark ? 0xFF303030 : 0xFFEEEEEE) : settings.weekNumberBGColor);
            canvas.drawRect(left, 0, left + weekNumberWidth, getHeight(), fillPaint);
            textPaint.setTextSize(eventTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(settings.weekNumberTextColor == Integer.MIN_VALUE ? Color.GRAY : settings.weekNumberTextColor);
            // Week number of the first column's day; ascent is negative, so the baseline padding -
            // ascent puts the text's top padding pixels below the row's top.
            canvas.drawText(Integer.toString(JulianDayUtils.getWeekNumber(getDay(0))), left + weekNumberWidth / 2f,
                    padding - textPaint.ascent(), textPaint);
        }

        for (int i = 0; i < 7; i++) {
            Calendar day = getDay(i);
            int julianDay = JulianDayUtils.getDayNumber(day);
            float left = getColumnLeft(i);
            // Month 4 with a day in April, on a 6-week page, draws that day with the secondary
            // background and a half-alpha number.
            boolean inMonth = weeksPerPage != 6 || day.get(Calendar.MONTH) == month;

            int background = inMonth ? settings.primaryMonthColor : settings.secondaryMonthColor;
            if (background == Integer.MIN_VALUE) {
                background = inMonth ? (dark ? 0xFF212121 : Color.WHITE) : (dark ? 0xFF303030 : 0xFFF2F2F2);
            }
            fillPaint.setColor(background);
            canvas.drawRect(left, 0, left + cellWidth, getHeight(), fillPaint);

            // day number; today inside a filled circle
            textPaint.setTextSize(dateTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(false);
            float numberHeight = textPaint.descent() - textPaint.ascent();
            float numberY = padding - textPaint.ascent();
            int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
            // The Saturday or Sunday colour applies only when set; an unset weekend colour falls
            // through to the weekday colour and then to a theme gray.
            int dateColor = dayOfWeek == Calendar.SATURDAY && settings.saturdayColor != Integer.MIN_VALUE ? settings.saturdayColor
                    : dayOfWeek == Calendar.SUNDAY && settings.sundayColor != Integer.MIN_VALUE ? settings.sundayColor
                    : settings.weekdayColor != Integer.MIN_VALUE ? settings.weekdayColor : dark ? Color.LTGRAY : Color.DKGRAY;
            if (!inMonth) {
                dateColor = ColorPalette.withAlpha(dateColor, 0x80);
            }
            // The circle is centred on the number's box, with radius half its height plus padding.
            // The highlight text colour replaces the dimmed colour, so today stays undimmed even
            // outside the month.
            if (julianDay == today) {
                fillPaint.setColor(settings.todayHighlightColor == Integer.MIN_VALUE ? 0xFF4285F4 : settings.todayHighlightColor);
                canvas.drawCircle(left + cellWidth / 2f, padding + numberHeight / 2f, numberHeight / 2f + padding, fillPaint);
                dateColor = settings.todayHighlightTextColor == Integer.MIN_VALUE ? Color.WHITE : settings.todayHighlightTextColor;
                textPaint.setFakeBoldText(true);
            }
            textPaint.setColor(dateColor);
            canvas.drawText(Integer.toString(day.get(Calendar.DAY_OF_MONTH)), left + cellWidth / 2f, numberY, textPaint);
            // Reset so the chips drawn next are not bold.
            textPaint.setFakeBoldText(false);

            // Chips start below the number box and the padding above and below it.
            drawDayEvents(canvas, getEventsForDay(julianDay, day), left, cellWidth,
                    2 * padding + numberHeight, padding);
        }

        if (settings.showVerticalLine) {
            fillPaint.setColor(settings.gridLineColor == Integer.MIN_VALUE ? (dark ? 0xFF424242 : 0xFFDDDDDD) : settings.gridLineColor);
            // Eight lines bound seven cells; in RTL, column -1 yields the grid's right edge (width
            // minus strip) and column 6 yields x 0.
            for (int i = 0; i <= 7; i++) {
                float x = rtl ? getColumnLeft(i - 1) : getColumnLeft(i);
                canvas.drawLine(x, 0, x, getHeight(), fillPaint);
            }
        }
        fillPaint.setColor(settings.gridLineColor == Integer.MIN_VALUE ? (dark ? 0xFF424242 : 0xFFDDDDDD) : settings.gridLineColor);
        // A line along the top edge, drawn in every case, separates this row from the one above.
        canvas.drawLine(0, 0, getWidth(), 0, fillPaint);
    }

    /** One chip per event, as many as fit below the day number; the rest counted as "+N". */
    private void drawDayEvents(Canvas canvas, List dayEvents, float left, float cellWidth, float top,
                               float padding) {
        textPaint.setTextSize(eventTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Each chip row is one text line tall plus padding.
        float lineHeight = textPaint.descent() - textPaint.ascent() + padding;
        int rows = (int) ((getHeight() - top) / lineHeight);
        // When events overflow, one row is given up for the "+N" label. Height 120, top 30 and
        // lineHeight 20 give 4 rows, so 6 events show 3 chips and "+3", while 4 events show all 4.
        int shown = dayEvents.size() <= rows ? dayEvents.size() : Math.max(rows - 1, 0);
        for (int i = 0; i < shown; i++) {
            Displayable event = (Displayable) dayEvents.get(i);
            float y = top + i * lineHeight;
            int color = ColorPalette.getVariant(event.getColor());
            // The chip is inset half a padding on the left, right and bottom, leaving gaps between
            // chips and cell edges.
            rect.set(left + padding / 2, y, left + cellWidth - padding / 2, y + lineHeight - padding / 2);
            // All-day events, and timed events when the setting is on, get a filled chip with
            // white text; other timed events are drawn as text in the event colour on the cell
            // background.
            if (event.isAllday() || settings.drawTimedEventsWithRectangles) {
                fillPaint.setColor(color);
                if (settings.drawRoundedRects) {
                    canvas.drawRoundRect(rect, padding, padding, fillPaint);
                } else {
                    canvas.drawRect(rect, fillPaint);
                }
                textPaint.setColor(Color.WHITE);
            } else {
                textPaint.setColor(color);
            }
            String title = TextUtils.isEmpty(event.getTitle()) ? getContext().getString(R.string.no_title_label) : event.getTitle();
            if (settings.showEventStartHour && !event.isAllday()) {
                // "Show start time": a timed event's start before its title.
                title = CalendarUtils.formatDateRange(getContext(), event.getBegin(), event.getBegin(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL) + " " + title;
            }
            // Trimmed with an ellipsis to the cell width less padding on both sides.
            CharSequence text = TextUtils.ellipsize(title, textPaint, cellWidth - 2 * padding, TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), left + padding, y - textPaint.ascent(), textPaint);
        }
        // The count goes in the row that the first hidden chip would have taken.
        if (shown < dayEvents.size()) {
            textPaint.setColor(Color.GRAY);
            canvas.drawText("+" + (dayEvents.size() - shown), left + padding,
                    top + shown * lineHeight - textPaint.ascent(), textPaint);
        }
    }
}
