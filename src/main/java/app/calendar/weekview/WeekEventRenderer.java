/*
 * Paints one week row of a calendar grid onto a Canvas: event chips, "+N" overflow counts, an
 * optional lunar date label and a today marker. drawWeekView is the entry point: layoutEvents
 * splits allEvents into allDayEvents (all-day or multi-day events) and timedEvents (single-day
 * events wholly inside the week) and counts events per Julian day, then drawAll paints each layer
 * in a fixed order. Chips are placed in per-day row maps (occupancyByDay) that resetOccupancy
 * clears at the start of drawAllDayEvents; stackCounts and overflowCounts are cleared there too.
 * Multi-day chips therefore claim rows before single-day chips fill the gaps. Column x positions
 * come from the EventClickListener given to setListener, which must be set before drawing. Sizes
 * and preferences come from the MonthView settings, and the static caches and spacing values are
 * shared by every instance.
 */
package app.calendar.weekview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.jalvivex.calendar.common.R;

import app.calendar.CalendarEvent2;
import app.calendar.WidgetSettings;
import app.calendar.event.EventRecord;
import app.calendar2.ColorPalette;
import app.calendar2.JulianDayUtils;
import app.theme.AppUtils;
import app.theme.DensityHelper;
import app.theme.SdkVersion;
import app.theme.TextBoundsUtils;
import app.theme.ThemeColors;
import app.widget2.CornerPathDrawer;
import calendar.view.MonthView;
import comparator.EventComparator;
import dimens.ResourceDimens;
import listener.EventClickListener;
import lunar.LunarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WeekEventRenderer {
    /**
     * Single-day events that lie wholly inside [rangeStart, rangeEnd]. collectAllDayEvents fills
     * this list through addAllDayEvent and drawTimedEvents draws it; it is null when no event
     * qualifies.
     */
    public List timedEvents;
    /**
     * Process-wide set of Julian days, keyed by day, whose lunar day is 1. drawWeekNumbers fills
     * it, and drawOverflowCounts skips these days when lunar dates are shown.
     */
    private static HashMap sHolidays;
    /**
     * Process-wide cache of lunar "month.day" labels keyed by Julian day, so LunarDate is
     * consulted once per day.
     */
    private static HashMap sDayLabels;
    /**
     * Layout cache indexed by an event's position in timedEvents. drawTimedEvents replaces it on
     * every call, so an index is only valid within one draw.
     */
    protected StaticLayout[] allDayLayouts = null;
    /**
     * Layout cache indexed by an event's position in allDayEvents. drawAllDayEvents recreates it
     * on every call.
     */
    protected StaticLayout[] timedLayouts = null;
    /**
     * Inclusive millisecond window for the week. collectDayEvents and addAllDayEvent filter events
     * against it, and setWeekRange sets it to seven calendar days from the start.
     */
    protected long rangeStart;
    protected long rangeEnd;
    protected Context context;
    private long weekEndMillis;
    /**
     * Reused result object passed back into measureEventLayout, which resets it. Each chip
     * therefore overwrites the previous chip's measurement.
     */
    private ViewSettings lastLayoutResult = null;
    private int lastLayoutHeight;
    /**
     * Number of chip rows that fit in one cell, computed by computeMaxRows in resetOccupancy. It
     * stays -1 until the first reset.
     */
    private int rowCount = -1;
    /**
     * Index of this week row on the page. isLastRow compares it with rowsPerPage - 1 to decide
     * whether headerHeight must be subtracted from the usable height.
     */
    protected int rowPosition;
    protected int gridTop;
    public int eventTextColor = -1;
    /**
     * Integer.MIN_VALUE means unset. When set and rectangles are off for timed events,
     * drawTimedEvent uses it as text color and draws a thin bar in the event color.
     */
    public int colorUnset = Integer.MIN_VALUE;
    public float cornerRadius = 2.0f;
    public boolean useAlpha = false;
    /**
     * Shared static buffer and Formatter. getEventLayout clears formatBuilder before each use
     * because the Formatter appends to it and DateUtils.formatDateRange returns that accumulated
     * text.
     */
    protected static StringBuilder formatBuilder = new StringBuilder(50);
    protected static Formatter dateFormatter = new Formatter(formatBuilder, Locale.getDefault());
    protected TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected TextPaint dateTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected TextPaint borderPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    /**
     * Maps each of the seven Julian days from firstJulianDay to a SparseBooleanArray of row index
     * to "taken". A day outside the week has no entry, which callers read as "stop" or "skip".
     */
    private HashMap occupancyByDay;
    protected int viewWidth;
    protected int viewHeight;
    public List allDayEvents;
    protected int leftMargin = -1;
    /**
     * Y of the date text baseline. Chips start at baselineY + innerPadding, and the today markers
     * derive their tops from it.
     */
    protected int baselineY = -1;
    protected int lineHeight = -1;
    /**
     * Julian day number of the week's first column. A column index is always computed as julianDay
     * - firstJulianDay.
     */
    protected int firstJulianDay;
    /**
     * When non-null this supplies cell size, line height, preferences and RTL direction. Otherwise
     * the view fields and defaultPreferences are used.
     */
    protected MonthView settings = null;
    protected Calendar firstDayCalendar = null;
    protected Calendar tmpBeginCalendar;
    protected Calendar tmpEndCalendar;
    protected Calendar todayCalendar = null;
    protected int todayJulianDay;
    /**
     * Theme accent color that getTextColor returns when todayHighlightColor is unset
     * (Integer.MIN_VALUE).
     */
    private int defaultColor;
    private int fallbackColor = 0x9933B5E5;

    private float dateTextSize = -1;
    private float contentTextSize = -1;

    private float scaleFactor = 1.0f;

    private long startMillis;
    private int maxRowsOverride = -1;
    private int rightMargin;
    /**
     * Visual column of today among the shown days, or -1 when today is outside the week or falls
     * on a hidden day. Every today marker returns early on -1.
     */
    private int todayColumn = -1;
    private boolean highlightToday;
    private static BitmapDrawable todayHighlight;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint circlePaint = null;
    private Rect tmpRect = new Rect();
    private RectF tmpRectF = new RectF();
    protected List allEvents = null;
    /**
     * Pixel spacings held in dp until loadDimensions multiplies them once by the display density.
     * Being static, they are shared by all instances.
     */
    private static int spacingSmall = 4;
    private static int spacingTiny = 2;
    private static int spacingLarge = 16;
    protected Calendar nowCalendar = null;
    private static int sDefaultHeight = -1;
    private static int innerGap = -1;
    protected Calendar endTimeCalendar = null;
    protected int startDay;
    private int headerHeight;
    protected int rowsPerPage = 6;
    private static float scaledDensity = -1f;
    private static float density;
    private static int innerPadding = -1;
    /**
     * Static 2dp indent applied to chip text. loadDimensions sets it.
     */
    private static int textStartPadding;

    /**
     * Per-column count of chips that did not fit in the cell. Indices run 0..6 relative to
     * firstJulianDay, and drawOverflowCounts paints them as "+N".
     */
    private int[] overflowCounts = new int[7];
    /**
     * Per-column count of chips actually placed. getRowsForDay compares it with the day's event
     * count to let the last chip grow.
     */
    private int[] stackCounts = new int[7];
    protected String timeZoneId = null;
    /**
     * Julian day to number of events touching that day, built by countEventDays. A missing key
     * reads as 0.
     */
    private SparseIntArray dayEventCounts = new SparseIntArray();
    /**
     * Cache of getMaxRowsFor results by Julian day. 0 means "not cached" because stored values are
     * at least 1; resetOccupancy clears it.
     */
    private SparseIntArray maxStackCache = new SparseIntArray();
    /**
     * Reused chip geometry. drawAllDayEvent and drawTimedEvent set it up again for every chip.
     */
    private ChipRect chipBounds = new ChipRect();
    protected EventClickListener clickListener;

    protected WidgetSettings defaultPreferences = null;
    /**
     * Stroke width for outlined and declined chips: 1 pixel scaled by density in the constructor,
     * truncated to int.
     */
    private int lineThickness = 1;
    private float densityFactor = 0;
    private Resources resources = null;
    private static String untitledText;
    private EventComparator layoutHelper = new EventComparator();
    private Rect sourceRect = null;
    private Rect textBounds = null;
    private Rect cellBounds = null;
    String currentTitle = null;
    private boolean defaultRtl = false;
    protected int daysPerWeek = 7;
    private Calendar scratchCalendar = Calendar.getInstance();

    /**
     * The order of steps matters. settings must be assigned before computeTodayColumn (it reads
     * preferences and day count) and before setWeekRange, whose resetOccupancy calls
     * computeMaxRows and reads settings.getTextHeight() directly.
     */
    public WeekEventRenderer(Context context, long millis, int top, int gridTop, MonthView settings, float defaultSize,
            float smallSize) {
        this.context = context;
        // densityFactor starts at 0 on a new instance. At a density of 2.75 the 1-pixel line
        // becomes (int)2.75 = 2.
        if (densityFactor == 0f) {
            densityFactor = this.context.getResources().getDisplayMetrics().density;
            if (densityFactor != -1f) {
                lineThickness = (int) (lineThickness * densityFactor);
            }
        }

        // Every Calendar in this class is created in this app-configured zone, so day numbers and
        // hours follow that zone rather than the device default.
        timeZoneId = AppUtils.getTimeZoneId(this.context);
        firstDayCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        firstDayCalendar.setTimeInMillis(millis);
        startMillis = millis;
        dateTextSize = defaultSize;
        contentTextSize = smallSize;
        // Ratio of the requested date size to the resource date size; for example, 36 px over a 24
        // px dimension gives 1.5.
        scaleFactor = defaultSize / context.getResources().getDimensionPixelSize(R.dimen.calendar_date_size);
        this.settings = settings;

        baselineY = top;
        this.gridTop = gridTop;
        firstJulianDay = JulianDayUtils.getDayNumber(firstDayCalendar);
        nowCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        nowCalendar.setTimeInMillis(System.currentTimeMillis());
        // Today's Julian day is fixed at construction. isPastEvent and computeTodayColumn compare
        // against it, so the renderer does not follow a date change while it lives.
        todayJulianDay = JulianDayUtils.getDayNumber(nowCalendar);
        todayColumn = computeTodayColumn();

        defaultColor = ThemeColors.getAccentColorPrimary(this.context);

        // loadDimensions sets a provisional range with a fixed WEEK_IN_MILLIS end. setWeekRange
        // then replaces it with calendar-day arithmetic, which can differ by an hour across a
        // daylight-saving change.
        loadDimensions();

        setWeekRange(millis);
    }

    /**
     * Returns the longest prefix of sb whose measured width stays within width. It measures
     * growing prefixes with eventTextPaint: if three characters measure 48 px and four measure 55
     * px against a width of 50, the first three are returned. An empty builder yields an empty
     * string.
     */
    private CharSequence truncateToWidth(int width, StringBuilder sb) {
        int pos = sb.length();
        char[] cArr = sb.toString().toCharArray();
        for(int i=0; i<pos; i++) {
            if(eventTextPaint.measureText(cArr, 0, i+1) > width) {
                return sb.subSequence(0, i);
            }
        }
        return sb.toString();
    }

    /**
     * Created lazily and shared by every instance. Entries are only added, never removed.
     */
    public static HashMap getHolidays() {
        if (sHolidays == null) {
            sHolidays = new HashMap();
        }
        return sHolidays;
    }

    private static HashMap getDayLabels() {
        if (sDayLabels == null) {
            sDayLabels = new HashMap();
        }
        return sDayLabels;
    }

    /**
     * When past-event dimming is on and the event is over, the color is resolved with option 0 and
     * alpha, then darkened. Otherwise the user's highlight option and the useAlpha flag apply.
     */
    private int getEventColor(EventRecord event) {
        if (isPastEvent(event)) {
            return ColorPalette.getDarkerTone(ColorPalette.resolveColor(0,
                    true,
                    event.getColor()));
        }
        return ColorPalette.resolveColor(getViewPreferences().eventColorHighlightOption, useAlpha, event.getColor());
    }

    /**
     * Counts how many day columns the event covers from startIndex, a Julian day. For all-day
     * events it uses getEndDay() + 1; with start 100 and end day 102 it returns 3. It returns 0
     * when that end lies before the first column, and 1 when begin equals end.
     */
    private int getSpanDays(int startIndex, EventRecord event) {
        int spanningDays;

        if (event.isAllday()) {
            int endDay = event.getEndDay() + 1;
            spanningDays = endDay - startIndex;
            if (endDay < firstJulianDay) {
                return 0;
            }

            if (event.getBegin() == event.getEnd()) {
                return 1;
            }

            return spanningDays;
        }

        if (endTimeCalendar == null) {
            endTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }

        // endTimeCalendar is shared with getEndSpan and is moved to the begin time below, so its
        // zone and time are set afresh on each call.
        endTimeCalendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        endTimeCalendar.setTimeInMillis(event.getEnd());

        int endDayOfYear = JulianDayUtils.getDayNumber(endTimeCalendar);
        // Timed case: with start day 100 and an end at day 101 10:30, this gives 1 here and 2
        // after the increment below. An end at 101 00:00 stays 1.
        spanningDays = endDayOfYear - startIndex;

        // an event ending exactly at midnight does not occupy its end day
        if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) == 0 && endTimeCalendar
                .get(Calendar.MINUTE) == 0) {
            return spanningDays;
        }

        spanningDays++;

        // With visible hours on, the end day is dropped when the event ends at or before the
        // visible start. For example, with startHour 8 an end at 07:00 turns 2 into 1.
        if (getViewPreferences().showVisibleHoursOnly) {

            if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) < getViewPreferences().startHour) {
                spanningDays--;
            } else if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) ==
                    getViewPreferences().startHour) {
                if (endTimeCalendar.get(Calendar.MINUTE) <= getViewPreferences().startMinute) {
                    spanningDays--;
                }
            }

            // The first day is dropped when the event begins at or after the visible end. This is
            // applied only when the begin day is inside the week; a clamped earlier start keeps
            // its count.
            endTimeCalendar.setTimeInMillis(event.getBegin());
            int beginDayOfYear = JulianDayUtils.getDayNumber(endTimeCalendar);
            int limitHour = getViewPreferences().getVisibleEndHour();

            if (beginDayOfYear >= firstJulianDay) {
                if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) > limitHour ||
                        (endTimeCalendar.get(Calendar.HOUR_OF_DAY) == limitHour &&
                                endTimeCalendar.get(Calendar.MINUTE) >= getViewPreferences().endMinute)) {
                    spanningDays--;
                }
            }

        }

        return spanningDays;
    }

    /**
     * SparseIntArray.get already returns 0 for a missing key, so the result is the stored count or
     * 0.
     */
    private int getDayCount(int day) {
        return dayEventCounts.get(day) == 0 ? 0 : dayEventCounts.get(day);
    }

    /**
     * Returns the cached layout at index unless it is missing, its width differs from r, or b2
     * forces a rebuild. It returns null for an index outside the array or a negative width. The
     * paint p is cast to TextPaint, so callers must pass one; every call here passes
     * eventTextPaint.
     */
    private StaticLayout getEventLayout(StaticLayout[] layouts, int index, EventRecord event,
                                        Paint p, Rect r, boolean b1, boolean b2) {
        if (index < 0 || index >= layouts.length || r.width() < 0) {
            return null;
        }

        StaticLayout layout = layouts[index];
        if (layout == null || r.width() != layout.getWidth() || b2) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            if (!event.isAllday()) {
                // A value of 1 prefixes timed events with their abbreviated start time followed by
                // a space. All-day events never get this prefix.
                if (getViewPreferences().showEventStartHour == 1) {
                    formatBuilder.setLength(0);
                    sb.append(DateUtils.formatDateRange(context, dateFormatter, event
                            .getBegin(), event.getBegin(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL, this.timeZoneId)).append(" ");
                }
            }

            if (!TextUtils.isEmpty(event.getTitle())) {
                sb.append(event.getTitle());
            } else {
                sb.append(untitledText);
            }

            CharSequence ellipsized = sb.toString();
            // b1 cuts the text so its first line fits r.width() exactly. Callers pass their
            // single-row edge flag here, so one-row chips show a clean prefix instead of wrapped
            // text.
            if (b1) {
                ellipsized = truncateToWidth(r.width(), sb);
            }
            // ALIGN_OPPOSITE right-aligns the text in right-to-left mode, so titles hug the
            // leading edge of the chip.
            Layout.Alignment alignment = isRtl() ?
                    Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
            // Both branches build the same layout: include-pad on, spacing multiplier 1.0, no
            // ellipsizing. The builder is used when SdkVersion reports it is available.
            if (SdkVersion.supportsLayoutBuilder()) {
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(ellipsized, 0, ellipsized.length(),
                        (TextPaint) p, r.width());
                layout = builder.setIncludePad(true).setAlignment(alignment).build();
            } else {
                layout = new StaticLayout(ellipsized, 0, ellipsized.length(),
                        (TextPaint) p, r.width(), alignment, 1.0f,
                        0.0f, true, null, r.width());
            }

            layouts[index] = layout;
        }

        return layout;
    }

    /**
     * Like getSpanDays but without trimming for visible hours. drawAllDayEvent uses it only to
     * tell whether a timed event runs past the week. The all-day branch takes the Julian day of
     * the end instant at a zero GMT offset.
     */
    private int getEndSpan(int startIndex, EventRecord event) {
        int spanningDays;

        if (event.isAllday()) {
            int endDay = Time.getJulianDay(event.getEnd(), 0);
            spanningDays = endDay - startIndex;
            if (endDay < firstJulianDay) {
                return 0;
            }

            if (event.getBegin() == event.getEnd()) {
                return 1;
            }

            return spanningDays;
        }

        if (endTimeCalendar == null) {
            endTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }

        endTimeCalendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        endTimeCalendar.setTimeInMillis(event.getEnd());

        int endDayOfYear = JulianDayUtils.getDayNumber(endTimeCalendar);
        spanningDays = endDayOfYear - startIndex;
        // For example, an end at day 101 00:00 from start 100 gives (101 - 100) + 1 - 1 = 1,
        // because a midnight end does not occupy its end day.
        spanningDays++;

        if (endTimeCalendar.get(Calendar.HOUR_OF_DAY) == 0 &&
                endTimeCalendar.get(Calendar.MINUTE) == 0) {
            spanningDays--;
        }

        return spanningDays;
    }

    /**
     * The 2dp width of the colour bar drawn beside uncoloured timed chips, computed once and kept
     * in a static field.
     */
    private int getInnerGap() {
        if (innerGap == -1) {
            innerGap = dpToPx(context, 2);
        }

        return innerGap;
    }

    /**
     * Inclusive on both ends: days 100..102 each gain one event.
     */
    private void incrementDayRange(int startDay, int endDay) {
        int day;

        for (day = startDay; day <= endDay; day++) {
            int count = getDayCount(day);
            dayEventCounts.put(day, count + 1);
        }
    }

    /**
     * Counts a multi-day timed event only on days where part of it is visible. The first day is
     * skipped when the event begins at or after the visible end hour. The last day is skipped when
     * it ends before startHour, or exactly on the hour of startHour (minute 0). With startHour 8,
     * an end at 08:00 is skipped but 08:30 counts. A midnight end is treated as hour 24, so it is
     * never skipped. Middle days always count.
     */
    private void incrementTimedRange(int startDay, int endDay, Calendar beginCal,
            Calendar endCal) {
        int limitEndHour;
        int day;
        for (day = startDay; day <= endDay; day++) {
            if (day == startDay) {
                if ((beginCal.get(Calendar.HOUR_OF_DAY) >= getViewPreferences().getVisibleEndHour())) {
                    continue;
                }
            } else if (day == endDay) {
                limitEndHour = endCal.get(Calendar.HOUR_OF_DAY);
                if (limitEndHour == 0 && endCal.get(Calendar.MINUTE) == 0) {
                    limitEndHour = 24;
                }

                if (limitEndHour < getViewPreferences().startHour ||
                        (limitEndHour == getViewPreferences().startHour &&
                                endCal.get(Calendar.MINUTE) == 0)) {
                    continue;
                }
            }

            int count = getDayCount(day);
            dayEventCounts.put(day, count + 1);
        }
    }

    /**
     * Adds one to array[startIndex..endIndex], clamping only the end to the array. For example,
     * start 5 and end 8 on a seven-slot array touch slots 5 and 6. A null array is ignored.
     */
    private void incrementCounts(int[] array, int startIndex, int endIndex) {
        int i;
        if (array == null) {
            return;
        }

        endIndex = endIndex > array.length - 1 ? array.length - 1 : endIndex;

        for (i = startIndex; i <= endIndex; i++) {
            array[i]++;
        }
    }

    /**
     * Keeps only single-day events (spansMultipleDays false) that lie wholly inside [rangeStart,
     * rangeEnd]. Anything else is left to collectDayEvents or dropped.
     */
    private void addAllDayEvent(EventRecord event) {
        if (spansMultipleDays(event)) {
            return;
        }

        if (event.getBegin() < rangeStart || event.getEnd() > rangeEnd) {
            return;
        }

        if (timedEvents == null) {
            timedEvents = new ArrayList();
        }

        timedEvents.add(event);
    }

    /**
     * Builds fresh row maps for the seven days from firstJulianDay with rowCount false rows each.
     * It also recomputes rowCount, clears the max-row cache and replaces both count arrays. It
     * runs at the start of every drawAllDayEvents, so each frame begins empty.
     */
    private void resetOccupancy() {
        occupancyByDay = new HashMap();
        rowCount = computeMaxRows();
        maxStackCache.clear();

        SparseBooleanArray dayRows;
        int day = firstJulianDay;
        for (int i = 0; i < 7; i++) {
            dayRows = new SparseBooleanArray();
            for (int j = 0; j < rowCount; j++) {
                dayRows.put(j, false);
            }

            occupancyByDay.put(day, dayRows);
            day++;
        }

        overflowCounts = new int[7];
        stackCounts = new int[7];
    }

    private void setupDatePaint() {
        dateTextPaint.setFakeBoldText(true);
        dateTextPaint.setDither(true);
        dateTextPaint.setTextSize(dateTextSize);
        // The weekday color is drawn at alpha 200 of 255.
        dateTextPaint.setColor(ColorPalette.withAlpha(getViewPreferences().weekdayColor, 200));
    }

    /**
     * Rounds half up: 5dp at density 2.625 is 13.125 + 0.5, truncated to 13 px.
     */
    public static int dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    private void setupBorderPaint() {
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.0f);
        borderPaint.setColor(0xFFE8E8E8);
    }

    /**
     * Returns false whenever dimming is off. All-day events compare their end day with the day
     * fixed at construction, while timed events compare their end instant with the current clock.
     */
    private boolean isPastEvent(CalendarEvent2 event) {
        if (!getViewPreferences().dimPastEvents) {
            return false;
        }

        if (event.isAllday()) {
            return event.getEndDay() < todayJulianDay;
        }

        return event.getEnd() < System.currentTimeMillis();
    }

    /**
     * Decides whether an event goes to allDayEvents. All-day events and events spanning more than
     * one day boundary always do, and same-day events never do. An event crossing exactly one
     * midnight counts as single-day under visible-hour limits if either day shows nothing of it.
     * With startHour 8, an event from 22:00 to 07:00 ends before 8, so it returns false and is
     * drawn as a single-day chip.
     */
    private boolean spansMultipleDays(EventRecord event) {
        if (event.isAllday()) {
            return true;
        }

        int dayDifference = event.getEndDay() - event.getStartDay();
        if (dayDifference == 0) {
            return false;
        }

        if (dayDifference > 1) {
            return true;
        }

        if (!usesHourLimits()) {
            return true;
        }

        // tmpEndCalendar and tmpBeginCalendar are created lazily in the app time zone and reused
        // on later calls.
        if (tmpEndCalendar == null) {
            tmpEndCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }

        tmpEndCalendar.setTimeInMillis(event.getEnd());
        if (tmpEndCalendar.get(Calendar.HOUR_OF_DAY) < getViewPreferences().startHour) {
            return false;
        }

        if (tmpEndCalendar.get(Calendar.HOUR_OF_DAY) == getViewPreferences().startHour) {
            if (tmpEndCalendar.get(Calendar.MINUTE) <= getViewPreferences().startMinute) {
                return false;
            }
        }

        if (tmpBeginCalendar == null) {
            tmpBeginCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }

        tmpBeginCalendar.setTimeInMillis(event.getBegin());
        if (tmpBeginCalendar.get(Calendar.HOUR_OF_DAY) > getViewPreferences().getVisibleEndHour()) {
            return false;
        }

        if (tmpBeginCalendar.get(Calendar.HOUR_OF_DAY) == getViewPreferences().getVisibleEndHour()) {
            if (tmpBeginCalendar.get(Calendar.MINUTE) >= getViewPreferences().endMinute) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the days after the first (day + 1 .. day + spanningDays - 1); the caller has already
     * tested the first day. It stops at the first day with no row map, which lies beyond the week,
     * and treats the rest as free.
     */
    private boolean isRangeFree(int row, int spanningDays, int day) {
        boolean rangeFree = true;
        SparseBooleanArray dayRows;

        for (int i = 1; i < spanningDays; i++) {
            dayRows = (SparseBooleanArray)occupancyByDay.get(day + i);
            if (dayRows == null) {
                break;
            }

            if (dayRows.get(row)) {
                rangeFree = false;
                break;
            }
        }

        return rangeFree;
    }

    /**
     * Draws a stroke rectangle around today's whole cell, starting a text margin above the date
     * text. The right edge is pulled in by one pixel and the bottom by the stroke width, so the
     * outline stays inside the cell.
     */
    private void drawTodayBorder(Canvas canvas) {
        dateTextPaint.setTextSize(dateTextSize);
        int x = clickListener.getColumnX(todayColumn);

        if(cellBounds == null) {
            cellBounds = new Rect();
        }

        int y = baselineY - (int)(dateTextPaint.ascent() * -1f + 0.5f) - this.getTextMargin();
        cellBounds.left = x;
        // In the last visual column (6 in LTR, 0 in RTL), the right edge runs to the view width
        // minus rightMargin, less the grid's left offset in RTL, instead of one cell width.
        if (this.isEdgeColumn(todayColumn, true)) {
            cellBounds.right = this.clickListener.getWidth() - rightMargin;
            if (isRtl()) {
                cellBounds.right -= this.clickListener.getGridLeft();
            }
        } else {
            cellBounds.right = cellBounds.left + this.getCellWidth();
        }

        cellBounds.right = cellBounds.right - 1;
        cellBounds.top = y;
        int strokeWidth = DensityHelper.dpToPx(context, 2);
        cellBounds.bottom = cellBounds.top +
                getCellHeight() - strokeWidth;
        fillPaint.setColor(getTextColor());
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(cellBounds, fillPaint);
    }

    /**
     * Hour limits apply only when visible-hours mode is on and at least one of the four limit
     * fields is non-zero. All zeros means the whole day is shown.
     */
    private boolean usesHourLimits() {
        WidgetSettings prefs = getViewPreferences();
        if (!prefs.showVisibleHoursOnly) {
            return false;
        }

        if (prefs.startHour == 0 && prefs.startMinute == 0 &&
                prefs.endHour == 0 && prefs.endMinute == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws layout inside rect, clipped to the rect's width and topMargin, which is the measured
     * text height. rect is rewritten to local clip coordinates, so callers must not reuse it
     * afterwards. Nothing is drawn for a null layout or a height of 0 or less.
     */
    private void drawLayoutClipped(StaticLayout layout, Rect rect, int topMargin,
                                   Canvas canvas, boolean clip, boolean firstEvent) {
        if (layout == null) {
            return;
        }

        if (topMargin <= 0) {
            return;
        }

        int textViewWidth = rect.right - rect.left;
        canvas.save();

        int topSpace = 0;
        // A single line is offset only by its layout padding. Multiple lines with clip set are
        // centered by half the difference between rect height and text height; a 60 px chip with
        // 40 px of text starts 10 px down.
        if (layout.getLineCount() == 1) {
            topSpace = layout.getTopPadding() + layout.getBottomPadding();
        } else {
            int remainingHeight = rect.height() - topMargin;
            if (remainingHeight > 0) {
                if (clip) {
                    topSpace = (rect.height() - topMargin) / 2;
                }
            } else {
                if (clip) {
                    topSpace = (topMargin - rect.height()) / 2;
                }
            }
        }

        if (isRtl()) {
            if (firstEvent) {
                canvas.translate(rect.left,
                        rect.top + topSpace);
            } else {
                canvas.translate(rect.left,
                        rect.top + topSpace);
            }
        } else {
            // In LTR, a false firstEvent indents the text by textStartPadding and narrows the clip
            // by the same amount, so the indent does not push text past the chip edge.
            if (firstEvent) {
                canvas.translate(rect.left,
                        rect.top + topSpace);
            } else {
                canvas.translate(rect.left + textStartPadding,
                        rect.top + topSpace);
                textViewWidth = textViewWidth - textStartPadding;
            }
        }

        rect.left = 0;
        rect.top = 0;
        rect.right = textViewWidth;
        rect.bottom = topMargin;

        canvas.clipRect(rect);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws a continuation chip's text offset by its layout padding and clipped like
     * drawLayoutClipped. In LTR, bPadding set skips the textStartPadding indent.
     */
    private void drawLayoutPadded(StaticLayout layout, Rect rect, int topMargin, boolean bPadding,
                                  boolean eventStartVisible, Canvas canvas) {
        if (layout == null) {
            return;
        }

        if (topMargin <= 0) {
            return;
        }

        int textViewWidth = rect.right - rect.left;
        canvas.save();
        int mid = layout.getTopPadding() + layout.getBottomPadding();
        if (isRtl()) {
            canvas.translate(rect.left,
                    rect.top + mid);
        } else {
            if (bPadding) {
                canvas.translate(rect.left,
                        rect.top + mid);
            }
            else {
                canvas.translate(rect.left + textStartPadding,
                        rect.top + mid);

            }
        }

        rect.left = 0;
        rect.top = 0;
        rect.right = textViewWidth;
        rect.bottom = topMargin;

        canvas.clipRect(rect);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Fills a circle around today's day-of-month number. The radius is 0.6 × the text height: for
     * a text height of 40 the radius is 24, and a 30 px wide number gives left = (48 - 30) / 2 = 9
     * and top = (48 - 40) / 2 = 4. The circle is centered at (x - 9 + 24, y - 4 + 24). Offsets are
     * clamped at 0 for wide text.
     */
    private void drawTodayCircle(Canvas canvas) {
        if (dateTextSize == 0f) {
            return;
        }

        dateTextPaint.setFakeBoldText(true);
        dateTextPaint.setTextSize(dateTextSize);

        if (todayCalendar == null) {
            todayCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }
        todayCalendar.setTimeInMillis(System.currentTimeMillis());

        if (textBounds == null) {
            textBounds = new Rect();
        }
        textBounds = TextBoundsUtils.getTextBounds(dateTextPaint, String.valueOf(todayCalendar.get(Calendar.DAY_OF_MONTH)), textBounds);
        int x;
        if (isRtl()) {
            // In RTL the number sits at the right of the cell, so its x is taken from the previous
            // column's position minus the margin and the glyph width.
            x = clickListener.getColumnX(todayColumn - 1) - getTextMargin() - textBounds.width() + textBounds.left;
        } else {
            x = clickListener.getColumnX(todayColumn) + getTextMargin() + textBounds.left;
        }

        if(cellBounds == null) {
            cellBounds = new Rect();
        }
        int textHeight = (int)(dateTextPaint.descent() - dateTextPaint.ascent() + 0.5f);
        int y = baselineY - (int)(dateTextPaint.ascent() * -1f + 0.5f);

        int margin = (int) (0.6 * textHeight);
        float left = (margin * 2 - textBounds.width()) / 2;
        if (left < 0) {
            left = 0;
        }

        float top = (margin * 2 - textHeight) / 2;
        if (top < 0) {
            top = 0;
        }

        // draw circle around today
        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setDither(true);
            circlePaint.setFakeBoldText(true);
            circlePaint.setAntiAlias(true);
            circlePaint.setTextAlign(Paint.Align.CENTER);
            circlePaint.setStyle(Paint.Style.FILL);
        }

        circlePaint.setColor(getTextColor());
        canvas.drawCircle(x - left + margin, y - top + margin, margin, circlePaint);
    }

    /**
     * Fills a bar across today's cell from 2dp below gridTop, one text height plus 2dp tall. Its
     * horizontal edges follow the same first-column and last-column rules as drawTodayColumn.
     */
    private void drawTodayRect(Canvas canvas) {
        if (dateTextSize <= 0f) {
            return;
        }

        dateTextPaint.setTextSize(dateTextSize);

        if (todayCalendar == null) {
            todayCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }
        todayCalendar.setTimeInMillis(System.currentTimeMillis());
        int x = clickListener.getColumnX(todayColumn);

        if(cellBounds == null) {
            cellBounds = new Rect();
        }

        int marginTop = gridTop;
        int textHeight = (int)(dateTextPaint.descent() - dateTextPaint.ascent() + 0.5f);
        cellBounds.left = x;
        cellBounds.top = marginTop + dpToPx(context, 2);

        if (isRtl()) {
            if (todayColumn == 0) {
                if (getViewPreferences().firstColumnFullWidth) {
                    cellBounds.right = cellBounds.left + getCellWidth();
                } else {
                    cellBounds.right = clickListener.getWidth() - rightMargin;
                }
            } else if (todayColumn == 6) {
                cellBounds.left += rightMargin;
                cellBounds.right = cellBounds.left +
                        getCellWidth() - rightMargin;
            } else {
                cellBounds.right = cellBounds.left + getCellWidth();
            }
        } else {
            if (todayColumn == 0) {
                if (getViewPreferences().firstColumnFullWidth) {
                    cellBounds.right = cellBounds.left +
                            getCellWidth();
                } else {
                    cellBounds.left -= rightMargin;
                    cellBounds.right = cellBounds.left + getCellWidth() - rightMargin;
                }
            } else if (todayColumn == 6) {
                cellBounds.right = clickListener.getWidth() - rightMargin;
            } else {
                cellBounds.right = cellBounds.left + getCellWidth();
            }
        }

        cellBounds.bottom = cellBounds.top + textHeight +
                dpToPx(context, 2);

        fillPaint.setColor(getTextColor());
        canvas.drawRect(cellBounds, fillPaint);
    }

    /**
     * Stretches the highlight bitmap behind today's number. Its width comes from the measured
     * bounds of "27" × 1.61, starting a third of that width left of x. For a 30 px "27" it spans
     * from x - 10 and is 48 px wide and (int)(48 × 0.8787878788) = 42 px tall.
     */
    private void drawTodayHighlight(Canvas canvas) {
        // not visible
        if (dateTextSize == 0f) {
            return;
        }

        // Draw highlight
        int x = 0;
        // The drawable is loaded once into a static field and its bitmap is reused by all
        // instances.
        if (todayHighlight == null) {
            todayHighlight = (BitmapDrawable) context.getResources().getDrawable(
                    R.drawable.today_highlight);
        }

        dateTextPaint.setTextSize(dateTextSize);

        // Compute x bounds
        if (isRtl()) {
            if (todayCalendar == null) {
                todayCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            }

            todayCalendar.setTimeInMillis(System.currentTimeMillis());
            int daySize = (int) dateTextPaint.measureText(String.valueOf(todayCalendar
                    .get(Calendar.DAY_OF_MONTH)));
            x = clickListener.getColumnX(todayColumn) - getTextMargin() - daySize;
            x = x + getCellWidth();
        } else {
            x = clickListener.getColumnX(todayColumn);
            x = x + getTextMargin();
        }

        // The source rectangle covers the whole bitmap at its intrinsic size and is computed only
        // once.
        if (sourceRect == null) {
            sourceRect = new Rect(0, 0, todayHighlight.getIntrinsicWidth(),
                    todayHighlight.getIntrinsicHeight());
        }

        firstDayCalendar.setTimeInMillis(System.currentTimeMillis());

        if (textBounds == null) {
            textBounds = new Rect();
        }
        textBounds = TextBoundsUtils.getTextBounds(dateTextPaint, "27", textBounds);

        if(cellBounds == null) {
            cellBounds = new Rect();
        }
        int y = baselineY - (int)(dateTextPaint.ascent() * -1f + 0.5f) -
                DensityHelper.dpToPx(context, 2);
        cellBounds.left = x - textBounds.width() / 3;
        cellBounds.right = cellBounds.left + (int) (textBounds.width() * 1.61);
        cellBounds.top = y;
        cellBounds.bottom = cellBounds.top + (int) (cellBounds.width() * 0.8787878788);
        canvas.drawBitmap(todayHighlight.getBitmap(), sourceRect, cellBounds, eventTextPaint);
    }

    public static void setUntitledText(String txt) {
        untitledText = txt;
    }

    /**
     * Fills dayEventCounts, which must be cleared beforehand because it only increments. With
     * visible-hours mode on, timed events are counted only on days where part of them is visible.
     * Example with startHour 8 and visible end 20: 06:00-08:00 is skipped, 19:00-21:00 counts, and
     * a 20:30 start is skipped by the begin check.
     */
    private void countEventDays() {
        boolean usesHours = getViewPreferences().showVisibleHoursOnly;

        if (allDayEvents != null) {
            int eventCount = allDayEvents.size();
            for (int i = 0; i < eventCount; i++) {
                EventRecord event = (EventRecord) allDayEvents.get(i);
                int startDay = event.getStartDay();
                int endDay = event.getEndDay();
                if (event.isAllday()) {
                    incrementDayRange(startDay, endDay);
                } else {
                    if (!usesHours) {
                        incrementDayRange(startDay, endDay);
                    } else {
                        // New Calendars are allocated per multi-day timed event here; the loop
                        // over timedEvents below shares one pair instead.
                        Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                        Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                        startCalendar.setTimeInMillis(event.getBegin());
                        endCalendar.setTimeInMillis(event.getEnd());
                        incrementTimedRange(startDay, endDay, startCalendar, endCalendar);
                    }
                }
            }
        }

        if (timedEvents != null) {
            int eventCount = timedEvents.size();
            if (usesHours) {
                Calendar tmpStart = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                Calendar tmpEnd = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));

                for (int i = 0; i < eventCount; i++) {
                    EventRecord event = (EventRecord) timedEvents.get(i);
                    int startDay = event.getStartDay();
                    int endDay = event.getEndDay();

                    tmpStart.setTimeInMillis(event.getBegin());
                    tmpEnd.setTimeInMillis(event.getEnd());

                    if (startDay == endDay) {
                        if ((tmpStart.get(Calendar.HOUR_OF_DAY) < getViewPreferences().getVisibleEndHour())) {
                            int endHour = tmpEnd.get(Calendar.HOUR_OF_DAY);
                            // A midnight end becomes hour 24 so that an event ending at 00:00 is
                            // not mistaken for one ending before startHour.
                            if (endHour == 0 && tmpEnd.get(Calendar.MINUTE) == 0) {
                                endHour = 24;
                            }
                            if (endHour < getViewPreferences().startHour
                                    || (endHour == getViewPreferences().startHour &&
                                    tmpEnd.get(Calendar.MINUTE) == 0)) {
                                continue;
                            } else {
                                int count = getDayCount(startDay);
                                dayEventCounts.put(startDay, count + 1);
                            }
                        }
                    } else {
                        incrementTimedRange(startDay, endDay, tmpStart, tmpEnd);
                    }
                }
            } else {
                for (int i = 0; i < eventCount; i++) {
                    EventRecord event = (EventRecord) timedEvents.get(i);
                    incrementDayRange(event.getStartDay(), event.getEndDay());
                }
            }
        }
    }

    /**
     * column is a visual column index and julianDay a Julian day. A lone event may use every row
     * (rowCount / 1). When the day has fewer events than rows and all of them are already stacked,
     * the last one may take what remains: rowCount 6 with 3 events gives 6 - 2 = 4. Otherwise the
     * even share from getMaxRowsFor applies.
     */
    public int getRowsForDay(int column, int julianDay) {
        // If there is only one event, it will spread.
        if (dayEventCounts.get(julianDay) == 1) {
            return getMaxRowsFor(julianDay);
        } else if (dayEventCounts.get(julianDay) < rowCount
                && stackCounts[column] == dayEventCounts.get(julianDay)) {
            // all events of the day are stacked, so the last one may spread
            return rowCount - (dayEventCounts.get(julianDay) -1);
        } else {
            return getMaxRowsFor(julianDay);
        }
    }

    /**
     * Calendar.set on DATE with an out-of-range value rolls into the next month, so Jan 30 plus 6
     * gives Feb 5. weekEndMillis is start + 6 days and rangeEnd is start + 7 calendar days.
     * firstJulianDay is not changed here, so the occupancy maps keep the constructor's week.
     */
    public void setWeekRange(long startMillis) {
        maxRowsOverride = -1;
        this.startMillis = startMillis;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        calendar.setTimeInMillis(this.startMillis);
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 6);

        weekEndMillis = calendar.getTimeInMillis();
        rangeStart = this.startMillis;
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        rangeEnd = calendar.getTimeInMillis();
        resetOccupancy();
    }

    /**
     * Evenly shares rowCount among the day's events with a minimum of 1. Five rows and two events
     * give 2; seven events give 0, clamped to 1. A day with no events returns 1 without caching.
     */
    public int getMaxRowsFor(int julianDay) {
        if (maxStackCache.get(julianDay) != 0) {
            return maxStackCache.get(julianDay);
        }

        if (dayEventCounts.get(julianDay) == 0) {
            return 1;
        }

        int rows = rowCount / dayEventCounts.get(julianDay);
        rows = rows < 1 ? 1 : rows;
        maxStackCache.put(julianDay, rows);

        return maxStackCache.get(julianDay);
    }

    public int getCellHeight() {
        if (settings != null) {
            return settings.getCellHeight();
        } else {
            return viewHeight;
        }
    }

    public int getCellWidth() {
        if (settings != null) {
            return settings.getCellWidth();
        } else {
            return viewWidth / getWeekDayCount();
        }
    }

    public int getFirstJulianDay() {
        return firstJulianDay;
    }

    public int getTextMargin() {
        return dpToPx(context, 5);
    }

    /**
     * Usable height is cell height plus extra padding minus the date text height and day padding;
     * on the page's last row headerHeight is removed too. The integer division truncates before
     * the double cast. Cell 120, extra 2, text 20, padding 6 gives 96, and rows of 16 + 2 give 96
     * / 18 = 5.
     */
    protected int computeMaxRows() {
        int dayPadding = MonthView.getDayPadding(context);
        int availableHeight = getCellHeight() + ResourceDimens.getExtraBottomPadding(context) -
                (settings.getTextHeight() + dayPadding);
        int rowHeight = getLineHeight() + ResourceDimens.getExtraBottomPadding(context);
        int maxRows = (int) (double) ((isLastRow() ? availableHeight - headerHeight :
                availableHeight) / rowHeight);

        return maxRows;
    }

    /**
     * Without settings, it lays out a fixed sample string at a seventh of the view width and uses
     * the bottom of its first line as the row height.
     */
    public int getLineHeight() {
        if (settings != null) {
            return settings.getLineHeight();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("갈날달랄말발살알잘찰칼탈팔할");
            StaticLayout layout = new StaticLayout(builder, 0,
                    builder.length(), eventTextPaint,
                    viewWidth / 7,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true,
                    null, viewWidth / 7);
            return layout.getLineBottom(0);
        }
    }

    public int getWeekDayCount() {
        if (settings != null) {
            return settings.dayCount;
        } else {
            return this.daysPerWeek;
        }
    }

    /**
     * Fills rect with the tight bounds of text and returns that same rect.
     */
    public Rect measureText(Paint p, String text, Rect rect) {
        p.getTextBounds(text, 0, text.length(), rect);

        return rect;
    }

    public WidgetSettings getViewPreferences() {
        if (settings != null) {
            return settings.settings;
        } else {
            return defaultPreferences;
        }
    }

    /**
     * Integer.MIN_VALUE marks an unset highlight color, so the accent color captured at
     * construction is used.
     */
    public int getTextColor() {
        return getViewPreferences().todayHighlightColor == Integer.MIN_VALUE ?
                defaultColor : getViewPreferences().todayHighlightColor;
    }

    /**
     * The first loop handles a full seven-day week, where today's index is its column, and returns
     * -1 when today's column is hidden. Otherwise the second loop walks the week day by day,
     * skipping hidden Saturday or Sunday without advancing col. For example, in a Saturday-start
     * week with Saturday hidden, Sunday is column 0 and Monday column 1. It returns -1 when today
     * is not in the week.
     */
    protected int computeTodayColumn() {
        int col = 0;
        int day = firstJulianDay;

        for (int c = 0; c < 7; c++, day++) {
            if (todayJulianDay == day) {
                if (getWeekDayCount() == 7) {
                    return c;
                }
                if (isHiddenDay(c)) {
                    return -1;
                }
            }
        }

        Calendar calendar = JulianDayUtils.toCalendar(firstJulianDay, timeZoneId);
        Calendar todayCalendar = JulianDayUtils.toCalendar(todayJulianDay,
                timeZoneId);
        int year = todayCalendar.get(Calendar.YEAR);
        int month = todayCalendar.get(Calendar.MONTH);
        int day_of_month = todayCalendar.get(Calendar.DAY_OF_MONTH);

        col = 0;
        for (int c = 0; c < 7; c++) {
            int weekDay = AppUtils.toZeroBasedDay(calendar.get(Calendar.DAY_OF_WEEK));
            if (!getViewPreferences().showSaturday && weekDay == 6) {
                calendar.set(
                        Calendar.DAY_OF_MONTH,
                        calendar
                                .get(Calendar.DAY_OF_MONTH) + 1);
            } else if (!getViewPreferences().showSunday && weekDay == 0) {
                calendar.set(
                        Calendar.DAY_OF_MONTH,
                        calendar
                                .get(Calendar.DAY_OF_MONTH) + 1);
            } else {
                if (calendar.get(Calendar.YEAR) == year &&
                        calendar.get(Calendar.MONTH) == month &&
                        calendar.get(Calendar.DAY_OF_MONTH) == day_of_month) {
                    return col;
                }

                col++;
                calendar.set(
                        Calendar.DAY_OF_MONTH,
                        calendar
                                .get(Calendar.DAY_OF_MONTH) + 1);
            }
        }

        // does not have today
        return -1;
    }

    /**
     * The static density values are read once per process, and the spacing values are multiplied
     * once under the density == 0 guard. Compound assignment truncates: 4 × 2.625 becomes 10.
     */
    public void loadDimensions() {
        // scaledDensity
        if (scaledDensity == -1) {
            scaledDensity =  context.getResources().getDisplayMetrics().scaledDensity;
        }

        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
            if (density != 1.0f) {
                spacingSmall *= density;
                spacingTiny *= density;
                spacingLarge *= density;
            }
        }

        // Only runs when -1 was passed as the content size; both sizes then come from resources.
        if (contentTextSize == -1f) {
            contentTextSize = context.getResources().getDimensionPixelSize(
                    R.dimen.calendar_content_size);
            dateTextSize = context.getResources().getDimensionPixelSize(
                    R.dimen.calendar_date_size);
        }

        if (innerPadding == -1) {
            innerPadding = dpToPx(context, 3);
        }

        // Corner radius is read from resources on each call, replacing the field's 2.0 default.
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.chip_corner_radius);

        eventTextPaint.setTextSize(contentTextSize);
        eventTextPaint.setUnderlineText(false);
        eventTextPaint.setColor(Color.BLACK);

        leftMargin = getTextMargin();

        int textPadding = dpToPx(context, 2);
        textStartPadding = textPadding;

        lineHeight = getLineHeight();

        rangeStart = startMillis;
        // 518400000 ms equals 6 × 86,400,000, six 24-hour days, while rangeEnd uses
        // WEEK_IN_MILLIS.
        weekEndMillis = startMillis + 518400000L;

        rangeEnd = startMillis + DateUtils.WEEK_IN_MILLIS;

        setupDatePaint();
        setupBorderPaint();
    }

    /**
     * Sums descent minus ascent for the first lineCount lines, which excludes the layout's extra
     * top and bottom padding. lineCount is expected not to exceed layout.getLineCount().
     */
    protected int getLayoutHeight(StaticLayout layout, int lineCount) {
        int height = 0;

        for (int i = 0; i < lineCount; i++) {
            height += (layout.getLineDescent(i) - layout.getLineAscent(i));
        }

        return height;
    }

    /**
     * Places and draws one chip from allDayEvents. It finds a row free on every day of its span,
     * marks those rows taken, and draws the background and text. When the chip would fall below
     * the cell, it adds one to overflowCounts for each spanned column instead. x, date and rect
     * are not read here.
     */
    public void drawAllDayEvent(Canvas canvas, int idx, EventRecord event, String date, int x, int y, Rect rect) {
        int startDay = event.getStartDay();
        boolean hasPrevious = false;

        // Retrieve occupied rows for the first day of event.
        if (startDay < firstJulianDay) {
            startDay = firstJulianDay;
            hasPrevious = true;
        }

        SparseBooleanArray dayRow = (SparseBooleanArray) occupancyByDay.get(startDay);

        // No row map means the start lies after the week, so nothing is drawn.
        if (dayRow == null) {
            return;
        }

        int spanningDays = getSpanDays(startDay, event);
        int endSpanningDays = spanningDays;

        // endSpanningDays ignores visible-hour trimming. It is used only to test whether the event
        // really runs past the week's last column.
        if (!event.isAllday()) {
            if (usesHourLimits()) {
                endSpanningDays = getEndSpan(startDay, event);
            }
        }

        if (spanningDays <= 0) {
            return;
        }

        boolean hasNext = false;
        int startOffset = 0;

        // Under hour limits, a timed event that begins at or after the visible end shows nothing
        // on its first day. It is moved to the next day, and startOffset keeps the overflow test
        // below based on the original start.
        if (usesHourLimits() && !event.isAllday()) {
            // an event starting after the visible hours begins on the next day
            if (!hasPrevious) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                calendar.setTimeInMillis(event.getBegin());
                int startHour = calendar.get(Calendar.HOUR_OF_DAY);
                int limitHour = getViewPreferences().getVisibleEndHour();
                if ((startHour > limitHour) ||
                        (startHour == limitHour &&
                                calendar.get(Calendar.MINUTE) >= getViewPreferences().endMinute)) {
                    startOffset = 1;
                    startDay++;
                    dayRow = (SparseBooleanArray) occupancyByDay.get(startDay);
                    if (dayRow == null) {
                        return;
                    }
                }
            }
        }

        // Check if this day range is hidden days or not.
        int startIndex = startDay - firstJulianDay;
        // A one-day chip on a hidden column is not drawn.
        if (isHiddenDay(startIndex) && spanningDays == 1) {
            return;
        }

        int max = rowCount + 1;

        // Start index 5 with 4 end-span days gives 9 > 7, so the chip gets a continuation edge on
        // its trailing side.
        if (startIndex - startOffset + endSpanningDays > 7) {
            hasNext = true;
        }

        if (!getViewPreferences().highlightMultiweekEvents) {
            hasNext = false;
            hasPrevious = false;
        }

        int event_top = y;
        int event_position = max;
        int i = 0;
        // If no row is free on every spanned day, event_position stays at rowCount + 1. That
        // places event_top below the cell, so the overflow test below counts the event.
        for (; i < rowCount; i++) {
            if (!dayRow.get(i)) {
                if (isRangeFree(i, spanningDays, startDay)) {
                    event_position = i;
                    break;
                }
            }
        }

        // Each row is lineHeight plus extra padding tall. With y 30, row 2, lineHeight 16 and
        // padding 2, the chip top is 30 + 2 × 18 = 66.
        event_top += event_position *
                (lineHeight + ResourceDimens.getExtraBottomPadding(context));
        int event_bottom = gridTop + getCellHeight();
        int startIdx = startIndex;
        int endIdx;

        // endIdx is the column after the last spanned day, whose x is the chip's far edge. In RTL
        // a multi-day span stops one earlier because the right edge is read from startIdx - 1.
        if (isRtl()) {
            if (spanningDays != 1) {
                endIdx = startIdx + spanningDays - 1;
            } else {
                endIdx = startIdx + spanningDays;
            }
        } else {
            endIdx = startIndex + spanningDays;
        }

        if (isHiddenSpan(startIdx, endIdx)) {
            return;
        }

        if (!isRtl()) {
            startIdx = fromVisualColumn(startIdx);
            endIdx = toVisualColumn(endIdx);
        } else {
            // Right-to-left one-day chips in a week with hidden weekend days are remapped to a
            // fixed pair of adjacent columns. Which pair depends on the first day of the week and
            // which weekend day is hidden.
            if (spanningDays == 1) {
                if (getWeekDayCount() == 7) {
                    if (endIdx > getWeekDayCount() - 1) {
                        endIdx = getWeekDayCount() - 2;
                        startIdx = getWeekDayCount() - 1;
                    }
                } else if (getViewPreferences().startDayOfWeek == Calendar.MONDAY) {
                    if (getViewPreferences().isSaturdayHidden()) {
                        if (startIdx == 6) {
                            endIdx = 4;
                            startIdx = 5;
                        }
                    } else if (getViewPreferences().isSundayHidden()) {
                        if (startIdx == 5) {
                            endIdx = 4;
                            startIdx = 5;
                        }
                    } else if (getViewPreferences().isWeekendHidden()) {
                        if (startIdx == 4) {
                            endIdx = 3;
                            startIdx = 4;
                        }
                    }
                } else if (getViewPreferences().startDayOfWeek == Calendar.SATURDAY) {
                    if (getViewPreferences().isSaturdayHidden() || getViewPreferences().isSundayHidden()
                            || getViewPreferences().isWeekendHidden()) {
                        if (startIdx == 6) {
                            endIdx = 5;
                            startIdx = 6;
                        }
                    }
                } else if (getViewPreferences().startDayOfWeek == Calendar.SUNDAY) {
                    if (getViewPreferences().isSaturdayHidden()) {
                        if (startIdx == 5) {
                            endIdx = 4;
                            startIdx = 5;
                        }
                    } else if (!getViewPreferences().isSundayHidden()) {
                        if (getViewPreferences().isWeekendHidden() && startIdx == 5) {
                            endIdx = 4;
                            startIdx = 5;
                        }
                    } else if (startIdx == 6) {
                        endIdx = 5;
                        startIdx = 6;
                    }
                }
            } else {
                startIdx = toVisualColumn(startIndex);
                endIdx = fromVisualColumn(endIdx);
            }
        }

        int left;
        int right;

        if (isRtl()) {
            if (spanningDays == 1) {
                left = clickListener.getColumnX(startIdx);
                right = clickListener.getColumnX(endIdx);
            } else {
                left = clickListener.getColumnX(endIdx);
                right = clickListener.getColumnX(startIdx - 1);
            }
        } else {
            left = clickListener.getColumnX(startIdx);
            right = clickListener.getColumnX(endIdx);
        }

        // Column x values may run in either direction in RTL, so the width is taken as an absolute
        // difference.
        int width = Math.abs(right - left);

        // Chips in the first cell are shifted right and narrowed by rightMargin. In LTR this is
        // skipped when firstColumnFullWidth is set.
        if (isLeftOfCell(left)) {
            if (!isRtl() && !getViewPreferences().firstColumnFullWidth) {
                left += rightMargin;
                width = width - rightMargin;
            } else if (isRtl()) {
                left += rightMargin;
                width = width - rightMargin;
            }
        }

        // Chips reaching into the last column are clamped to the view's right edge minus
        // rightMargin, less the grid's left offset in RTL.
        if (exceedsWidth(left + width)) {
            width = clickListener.getWidth() - left - rightMargin;
            if (isRtl()) {
                width = width - clickListener.getGridLeft();
            }
        }

        // Interior chips lose one pixel so neighbouring chips leave a visible gap.
        if (!isLeftOfCell(left) && !exceedsWidth(left + width)) {
            width = width - 1;
        }

        tmpRect.set(left, event_top, left + width, event_bottom);

        chipBounds.setup(cornerRadius, textStartPadding, getViewPreferences().drawWithRoundedRects);
        chipBounds.hasNext = hasNext;
        chipBounds.hasPrevious = hasPrevious;
        chipBounds.margin = getLineHeight() / 2;
        chipBounds.setBaseRect(tmpRect);

        StaticLayout layout;
        // With rounded rectangles the chip is inset by cornerRadius on both sides and stays inset
        // for the background drawn below. The textStartPadding shift is undone straight after the
        // layout is built.
        if (getViewPreferences().drawWithRoundedRects) {
            tmpRect.left += cornerRadius;
            tmpRect.right -= cornerRadius;
            tmpRect.left += textStartPadding; // edge
            layout = getEventLayout(this.timedLayouts, idx, event, eventTextPaint,
                    ChipRect.insetLeft(chipBounds.getCellRect(), textStartPadding), false, false);
            tmpRect.left -= textStartPadding;
        } else {
            tmpRect.left += textStartPadding; // edge
            layout = getEventLayout(this.timedLayouts, idx, event, eventTextPaint,
                    ChipRect.insetLeft(chipBounds.getCellRect(), textStartPadding),
                    false, false);
            tmpRect.left -= textStartPadding;
        }

        // This first layout is only for measuring how many lines fit; the text is laid out again
        // before drawing.
        ViewSettings es = measureEventLayout(layout, event_top,
                                             event_position, lastLayoutResult);
        lastLayoutResult = es;

        if (lastLayoutResult == null) {
            return;
        }

        // A chip continuing into another week is forced to a single line.
        if (hasNext || hasPrevious) {
            lastLayoutResult.style = 1;
            lastLayoutResult.isSelected = true;
        }

        int bottomBoundary = gridTop + getCellHeight();
        if (isLastRow()) {
            bottomBoundary -= headerHeight;
        }

        // colorIndex holds the bottom Y reached by the measured text. If it lies below the cell
        // bottom, less headerHeight on the page's last row, every spanned column gets an overflow
        // count and the chip is skipped.
        if (lastLayoutResult.colorIndex - ResourceDimens.getExtraBottomPadding(context) >
                bottomBoundary) {
            incrementCounts(overflowCounts, startIndex,
                    spanningDays + startIndex - 1);

            return;
        }

        incrementCounts(stackCounts, startIndex,
                startIndex + spanningDays - 1);

        int sliceHeight;

        sliceHeight = lastLayoutResult.style;

        int busyTime = 0;
        int tmpDay = startDay;

        // check whether the needed rows are already taken on any day of the span
        for (int dayIndex = 0; dayIndex < spanningDays; dayIndex++, tmpDay++) {
            dayRow = (SparseBooleanArray) occupancyByDay.get(tmpDay);

            if (dayRow == null) {
                continue;
            }

            for (int rowIndex = event_position; rowIndex < event_position + sliceHeight; rowIndex++) {
                if (dayRow.get(rowIndex)) {
                    dayIndex = spanningDays;
                    busyTime = 1;

                    break;
                }
            }
        }

        // If any wanted row is taken, the chip collapses to one row and is marked as clipped.
        if (busyTime == 1) {
            sliceHeight = 1;
            lastLayoutResult.style = 1;
            lastLayoutResult.isDimmed = true;
        } else if (getViewPreferences().wordwrapOption != 0) {
            int maxRows = getRowsForDay(startIdx, startDay);

            if (getViewPreferences().wordwrapOption >= 1 &&
                    getViewPreferences().wordwrapOption < 5) {
                maxRows = getViewPreferences().wordwrapOption;
            }

            if (sliceHeight > maxRows) {
                sliceHeight = maxRows; // reset height
                lastLayoutResult.style = sliceHeight;
                lastLayoutResult.isDimmed = true;
            }
        }

        // Hidden columns keep their rows free, so chips on visible days are not blocked by space
        // nobody sees.
        for (int dayIndex = 0, tmpDay2 = startDay; dayIndex < spanningDays; dayIndex++, tmpDay2++) {
            if (isHiddenDay(tmpDay2 - firstJulianDay)) {
                continue;
            }

            dayRow = (SparseBooleanArray) occupancyByDay.get(tmpDay2);

            if (dayRow == null) {
                continue;
            }

            for (int rowIndex = event_position; rowIndex < event_position + sliceHeight; rowIndex++) {
                if (!dayRow.get(rowIndex)) {
                    dayRow.put(rowIndex, true);
                }
            }
        }

        fillPaint.setColor(getEventColor(event));
        // Declined events are drawn as an outline of lineThickness instead of a filled chip.
        if (event.isDeclined()) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(lineThickness);
        } else {
            fillPaint.setStyle(Paint.Style.FILL);
        }

        // The bottom is rows × (lineHeight + padding) minus one padding: 3 rows at 16 + 2 give 54
        // - 2 = 52 px. A single-row or colliding chip is exactly one lineHeight tall.
        event_bottom = event_top + lastLayoutResult.style * (lineHeight + ResourceDimens
                .getExtraBottomPadding(context)) - ResourceDimens.getExtraBottomPadding(context);
        lastLayoutHeight = getLayoutHeight(layout, lastLayoutResult.style);
        boolean edgeEvent = lastLayoutResult.isSelected;
        if (busyTime == 1 || sliceHeight == 1) {
            event_bottom = event_top + lineHeight;
            edgeEvent = true;
        }

        tmpRect.bottom = event_bottom;

        drawEventBackground(canvas, tmpRectF, tmpRect, fillPaint, hasPrevious, hasNext, cornerRadius);

        chipBounds.isRightEdge = isRtl();
        chipBounds.setBottom(event_bottom);

        // text color
        if (isPastEvent(event)) {
            eventTextPaint.setColor(0x77000000);
        } else if (getViewPreferences().adjustAlldayTextColor && ColorPalette.shouldTintText(fillPaint
               .getColor(), eventTextColor)) {
            eventTextPaint.setColor(0xFF1E1B16);
        } else {
            eventTextPaint.setColor(eventTextColor);
        }

        // check if the event is declined or not
        if (event.isDeclined()) {
            eventTextPaint.setColor(getEventColor(event));
            eventTextPaint.setStrikeThruText(true);
        } else {
            eventTextPaint.setStrikeThruText(false);
        }

        // The layout is rebuilt (b2 true) at the final chip width. Edge events are cut to fit one
        // line, and only trailing-continuation or plain chips are inset by textStartPadding.
        if (hasPrevious && hasNext) {
            layout = getEventLayout(this.timedLayouts, idx, event, eventTextPaint,
                    chipBounds.getCellRect(), edgeEvent, true);
        } else if (hasPrevious) {
            layout = getEventLayout(this.timedLayouts, idx, event, eventTextPaint,
                    chipBounds.getCellRect(), edgeEvent, true);
        } else if (hasNext) {
            layout = getEventLayout(this.timedLayouts, idx, event, eventTextPaint, 
                    ChipRect.insetLeft(chipBounds.getCellRect(), textStartPadding),
                    edgeEvent, true);
        } else {
            layout = getEventLayout(this.timedLayouts, idx, event, eventTextPaint, 
                    ChipRect.insetLeft(chipBounds.getCellRect(), textStartPadding),
                    edgeEvent, true);
        }

        // Plain chips get centered, clipped text. Continuation chips use padded placement; the
        // indent is skipped when the chip continues from an earlier week.
        if (!hasPrevious && !hasNext) {
            drawLayoutClipped(layout, chipBounds.getCellRect(), lastLayoutHeight, canvas,
                    true, false);
        } else if (hasPrevious && hasNext) {
            drawLayoutPadded(layout, chipBounds.getCellRect(), lastLayoutHeight, true, true,
                    canvas);
        } else if (hasPrevious) {
            drawLayoutPadded(layout, chipBounds.getCellRect(), lastLayoutHeight, true, false,
                    canvas);
        } else if (hasNext) {
            drawLayoutPadded(layout, chipBounds.getCellRect(), lastLayoutHeight, false, true,
                    canvas);
        }
    }

    /**
     * With the default of six rows per page, row index 5 is the last and loses headerHeight from
     * its usable height.
     */
    public boolean isLastRow() {
        return rowPosition == rowsPerPage - 1;
    }

    /**
     * resetOccupancy runs before any early return, so drawTimedEvents, which does not reset,
     * always starts from maps cleared in this frame.
     */
    public void drawAllDayEvents(Canvas canvas) {
        resetOccupancy();
        if (allDayEvents == null) {
            return;
        }

        if (contentTextSize <= 0f) {
            return;
        }

        Rect eventBounds = new Rect();
        eventTextPaint.setColor(eventTextColor);
        EventRecord event;

        int count = allDayEvents.size();
        timedLayouts = new StaticLayout[count];
        for (int i = 0; i < count; i++) {
            event = (EventRecord) allDayEvents.get(i);
            currentTitle = event.getTitle();
            if (TextUtils.isEmpty(currentTitle)) {
                currentTitle = untitledText;
            }

            eventBounds = measureText(eventTextPaint, currentTitle, eventBounds);
            drawAllDayEvent(canvas, i, event, currentTitle, leftMargin, baselineY + innerPadding,
                    eventBounds);
        }
    }

    /**
     * True for any x inside the first cell's width, which is how the first column is detected in
     * both directions.
     */
    protected boolean isLeftOfCell(int left) {
        return left < getCellWidth();
    }

    /**
     * Draws a lunar "month.day" label in one column, chosen by getHeaderOffset, at 70% of the date
     * size. It is drawn only when showLunarDate is on. Lunar month 3 day 15 yields "3.15". Days
     * whose lunar day is 1 are recorded in the holiday map.
     */
    public void drawWeekNumbers(Canvas canvas) {
        if (getViewPreferences().showLunarDate) {
            dateTextPaint.setTextSize((float)(dateTextSize * 0.7));
            int xOffset = getHeaderOffset();
            int julianDay = firstJulianDay + xOffset;
            int startX = 0;
            if (isRtl()) {
                startX = clickListener.getColumnX(0) + leftMargin;
            } else {
                startX = clickListener.getColumnX(1) - leftMargin;
            }

            String holiday;
            holiday = (String) getDayLabels().get(julianDay);

            // The Julian day is converted in UTC so the solar date handed to LunarDate does not
            // depend on the local offset. Calendar.MONTH is zero-based, hence the + 1.
            Calendar calendar = JulianDayUtils.toCalendar(julianDay, "UTC");
            if (holiday == null) {
                LunarDate lunarDate = LunarDate.getInstance();

                lunarDate.setSolarDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));

                holiday = String.valueOf(lunarDate.getMonth());
                holiday += ".";
                holiday += String.valueOf(lunarDate.getDay());
                getDayLabels().put(julianDay, holiday);

                if (lunarDate.getDay() == 1) {
                    getHolidays().put(julianDay, Boolean.TRUE);
                }
            }

            // In LTR the label is right-aligned against column 1's x minus the margin; in RTL it
            // starts at column 0's x plus the margin.
            if (holiday != null) {
                if (isRtl()) {
                    canvas.drawText(holiday, startX,
                            baselineY, dateTextPaint);
                } else {
                    Rect textBounds = new Rect();
                    canvas.drawText(holiday, startX -
                            measureText(dateTextPaint, holiday,
                                    textBounds).width(), baselineY, dateTextPaint);
                }
            }
        }
    }

    /**
     * leftEdge and rightEdge receive hasPrevious and hasNext. Chips without continuations are a
     * plain or rounded rectangle. Continuations are drawn by CornerPathDrawer with a 2dp inset, or
     * 5dp when arrow edges are on in rounded mode; square mode always passes the arrow flag and
     * 5dp.
     */
    protected void drawEventBackground(Canvas canvas, RectF rectF, Rect rect,
                                       Paint paint, boolean leftEdge, boolean rightEdge, float cornerRadius) {
        if (getViewPreferences().drawWithRoundedRects) {
            rectF.left = rect.left;
            rectF.right = rect.right;
            rectF.top = rect.top;
            rectF.bottom = rect.bottom;

            if (!(rightEdge || leftEdge)) {
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            } else {
                int distance = 0;
                if (!getViewPreferences().useArrowEdge) {
                    distance = DensityHelper.dpToPx(context, 2);
                } else {
                    distance = DensityHelper.dpToPx(context, 5);
                }

                CornerPathDrawer cornerPath = new CornerPathDrawer(rect.left, rect
                        .top, rect.right, rect.bottom, distance, cornerRadius, true,
                        getViewPreferences().useArrowEdge, isRtl());
                cornerPath.startActive = leftEdge;
                cornerPath.endActive = rightEdge;
                cornerPath.draw(canvas, paint);
            }
        } else {
            if (!(rightEdge || leftEdge)) {
                canvas.drawRect(rect, paint);
            } else {
                int distance = DensityHelper.dpToPx(context, 5);
                CornerPathDrawer cornerPath = new CornerPathDrawer(rect.left, rect
                        .top, rect.right, rect.bottom, distance, cornerRadius,
                        false, true, isRtl());
                cornerPath.startActive = leftEdge;
                cornerPath.endActive = rightEdge;
                cornerPath.draw(canvas, paint);
            }
        }
    }

    public boolean isRtl() {
        if (settings != null) {
            return settings.isRtl();
        } else {
            return defaultRtl;
        }
    }

    /**
     * With end set, this tests for the last visual column: 6 in LTR, 0 in RTL.
     */
    protected boolean isEdgeColumn(int column, boolean end) {
        if (isRtl()) {
            return column == 0;
        } else {
            if (end) {
                return column == 6;
            } else {
                return column > 6;
            }
        }
    }

    /**
     * True when x passes the start of the last column. With 100 px cells, seven days and a grid
     * offset of 40, the LTR limit is 640.
     */
    protected boolean exceedsWidth(int startX) {
        if (isRtl()) {
            return startX > getCellWidth() * (getWeekDayCount() - 1);
        } else {
            return startX > getCellWidth() * (getWeekDayCount() - 1) +
                    clickListener.getGridLeft();
        }
    }

    public void setHighlightToday(boolean bShow) {
        highlightToday = bShow;
    }

    public void setRightMargin(int value) {
        rightMargin = value;
    }

    public void setRowIndex(int idx) {
        rowPosition = idx;
    }

    public void setListener(EventClickListener listener) {
        clickListener = listener;
    }

    /**
     * Layer order matters. The today column is filled first so chips paint over it. Multi-day
     * chips claim rows before single-day chips. Overflow counts are read only after both chip
     * passes, and the today indicator goes on top of everything.
     */
    public void drawAll(Canvas canvas) {
        drawTodayColumn(canvas);
        drawAllDayEvents(canvas);

        drawTimedEvents(canvas);
        drawOverflowCounts(canvas);
        drawWeekNumbers(canvas);
        drawTodayIndicator(canvas);
    }

    /**
     * Draws "+N" at 70% of the date size for each column with overflowing chips; 3 hidden chips
     * give "+3". The text is right-aligned to the column's trailing edge minus leftMargin in LTR.
     * With lunar dates on, the label column, hidden columns and lunar first days are skipped so
     * the texts do not overlap.
     */
    public void drawOverflowCounts(Canvas canvas) {
        dateTextPaint.setTextSize((float)(dateTextSize * 0.7));
        StringBuilder builder = new StringBuilder();
        int day = firstJulianDay;
        int xOffset;

        for (int c = 0; c < 7; c++, day++) {
            if (getViewPreferences().showLunarDate) {
                if (c == getHeaderOffset()) {
                    continue;
                }
                if (isHiddenDay(c)) {
                    continue;
                }
                if (getHolidays().get(day) != null) {
                    continue;
                }
            }

            int overflowCount = overflowCounts[c];
            if (overflowCount > 0) {
                builder.setLength(0);
                if (isRtl()) {
                    xOffset = clickListener.getColumnX(c) -
                            leftMargin;
                } else {
                    xOffset = clickListener.getColumnX(c + 1) -
                            leftMargin;
                }

                builder.append("+");
                builder.append(overflowCount);

                Rect measureText = new Rect();
                measureText = TextBoundsUtils.getTextBounds(dateTextPaint, builder.toString(), measureText);
                if (isRtl()) {
                    canvas.drawText(builder.toString(), xOffset + measureText.width(), baselineY,
                            dateTextPaint);
                } else {
                    canvas.drawText(builder.toString(), xOffset - measureText.width(), baselineY,
                            dateTextPaint);
                }
            }
        }
    }

    public void setMaxRowsOverride(int value) {
        maxRowsOverride = value;
    }

    /**
     * Places and draws one chip from timedEvents in a single column, filling the first free row
     * left after the multi-day pass. It needs the occupancy maps from resetOccupancy. date and
     * rect are not read here.
     */
    public void drawTimedEvent(Canvas canvas, EventRecord event, int idx, String date, int x, int y, Rect rect) {
        if (occupancyByDay == null) {
            return;
        }

        int startDay = event.getStartDay();

        if (usesHourLimits()) {
            Calendar beginCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            beginCalendar.setTimeInMillis(event.getBegin());
            Calendar eventCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            eventCalendar.setTimeInMillis(event.getEnd());
            // Under hour limits, a same-day event is dropped when it ends at or before the visible
            // start or begins at or after the visible end.
            if (JulianDayUtils.getDayNumber(beginCalendar) ==
                    JulianDayUtils.getDayNumber(eventCalendar)) {
                if (eventCalendar.get(Calendar.HOUR_OF_DAY) < getViewPreferences().startHour) {
                    return;
                }

                if (eventCalendar.get(Calendar.HOUR_OF_DAY) == getViewPreferences().startHour) {
                    if (eventCalendar.get(Calendar.MINUTE) <= getViewPreferences().startMinute) {
                        return;
                    }
                }

                int limitHour = getViewPreferences().getVisibleEndHour();
                if (beginCalendar.get(Calendar.HOUR_OF_DAY) > limitHour) {
                    return;
                }

                if (beginCalendar.get(Calendar.HOUR_OF_DAY) == limitHour) {
                    if (beginCalendar.get(Calendar.MINUTE) >= getViewPreferences().endMinute) {
                        return;
                    }
                }
            } else {
                boolean hasNext = false;
                int limitHour = getViewPreferences().getVisibleEndHour();
                // An event crossing midnight that begins after the visible end is drawn on its
                // next day, unless it also ends at or before the visible start there.
                if ((beginCalendar.get(Calendar.HOUR_OF_DAY) >
                        limitHour) || (beginCalendar.get(Calendar.HOUR_OF_DAY) == limitHour &&
                        beginCalendar.get(Calendar.MINUTE) >= getViewPreferences().endMinute)) {
                    hasNext = true;
                    startDay++;
                }

                if (hasNext) {
                    if (eventCalendar.get(Calendar.HOUR_OF_DAY) < getViewPreferences().startHour) {
                        return;
                    }
                    if (eventCalendar.get(Calendar.HOUR_OF_DAY) ==
                            getViewPreferences().startHour) {
                        if (eventCalendar.get(Calendar.MINUTE) <= getViewPreferences().startMinute) {
                            return;
                        }
                    }
                }
            }
        }

        SparseBooleanArray dayRow = (SparseBooleanArray) occupancyByDay.get(startDay);
        if (dayRow == null) {
            return;
        }

        int max = rowCount + 1;
        int event_position = max;
        // Only the start day is searched, because this chip never spans columns. With no free row,
        // event_position stays at rowCount + 1 and the overflow test below catches it.
        for (int i = 0; i < rowCount; i++) {
            if (!dayRow.get(i)) {
                event_position = i;
                break;
            }
        }

        int event_top = y;
        event_top += event_position *
                (lineHeight + ResourceDimens.getExtraBottomPadding(context));
        int event_bottom = gridTop + getCellHeight();
        int startIndex = startDay - firstJulianDay;
        if (isHiddenDay(startIndex)) {
            return;
        }

        int startIdx = startIndex;
        // For a Monday-start RTL week with Saturday hidden and Sunday shown, column 6 is drawn at
        // column 5's position.
        if (isRtl() && getViewPreferences().startDayOfWeek == Calendar.MONDAY &&
                !getViewPreferences().showSaturday && getViewPreferences().showSunday) {
            if (startIdx == 6) {
                startIdx--;
            }
        }

        int left = clickListener.getColumnX(startIdx);
        int width = getCellWidth();

        // The first cell is shifted and narrowed by rightMargin; other cells lose one pixel for a
        // gap, or are clamped at the view edge in the last column.
        if (isLeftOfCell(left)) {
            if (!isRtl() && !getViewPreferences().firstColumnFullWidth) {
                left += rightMargin;
                width = width - rightMargin;
            } else if (isRtl()) {
                left += rightMargin;
                width = width - rightMargin;
            }
        } else {
            if (!exceedsWidth(left + width)) {
                width = width - 1;
            } else {
                width = clickListener.getWidth() - left - rightMargin;
                if (isRtl()) {
                    width = width - clickListener.getGridLeft();
                }
            }
        }

        tmpRect.set(left, event_top, left + width, event_bottom);

        chipBounds.setup(cornerRadius, textStartPadding, getViewPreferences().drawWithRoundedRects);
        chipBounds.isRightEdge = isRtl();
        chipBounds.setBaseRect(tmpRect);

        if (getViewPreferences().drawWithRoundedRects) {
            tmpRect.left += cornerRadius;
            tmpRect.right -= cornerRadius;
        }

        boolean hasLegacyColor = false;

        // hasLegacyColor is true only when timed chips are not filled and colorUnset is set, that
        // is, when a colour bar is drawn beside the text. It is passed to setEdgeGap and, as
        // firstEvent, to drawLayoutClipped, where it turns off the textStartPadding indent.
        if (getViewPreferences().drawNonalldayEventsWithRects) {
            hasLegacyColor = false;
        } else {
            hasLegacyColor = colorUnset != Integer.MIN_VALUE;
        }

        chipBounds.setEdgeGap(hasLegacyColor);
        StaticLayout layout = getEventLayout(this.allDayLayouts, idx, event, eventTextPaint,
                ChipRect.insetLeft(chipBounds.getCellRect(), textStartPadding), false, false);

        ViewSettings es = measureEventLayout(layout, event_top,
                                             event_position, lastLayoutResult);
        lastLayoutResult = es;

        if (lastLayoutResult == null) {
            return;
        }

        int bottomBoundary = gridTop + getCellHeight();

        if (isLastRow()) {
            bottomBoundary -= headerHeight;
        }

        // Same overflow rule as the multi-day pass, but only this chip's single column is counted.
        if (lastLayoutResult.colorIndex -
                ResourceDimens.getExtraBottomPadding(context) > bottomBoundary) {
            incrementCounts(overflowCounts, startIndex, startIndex);
            return;
        }

        incrementCounts(stackCounts, startIndex, startIndex);

        int sliceHeight;
        sliceHeight = lastLayoutResult.style;

        SparseBooleanArray wideDayRow;
        wideDayRow = (SparseBooleanArray) occupancyByDay.get(startDay);

        int busyTime = 0;
        for (int row = event_position; row < event_position +
                sliceHeight; row++) {
            if (wideDayRow.get(row)) {
                busyTime = 1;
                break;
            }
        }

        // If a wanted row is taken the chip shrinks to one row. Otherwise a multi-row chip is
        // capped by wordwrapOption: values 1..4 literally, other non-zero values by getRowsForDay.
        if (busyTime == 1) {
            sliceHeight = 1;
        } else if (sliceHeight > 1) {
            if (getViewPreferences().wordwrapOption != 0) {
                int maxRows = getRowsForDay(startIdx, startDay);

                if (getViewPreferences().wordwrapOption >= 1 &&
                        getViewPreferences().wordwrapOption < 5) {
                    maxRows = getViewPreferences().wordwrapOption;
                }

                if (sliceHeight > maxRows) {
                    sliceHeight = maxRows;
                    lastLayoutResult.style = sliceHeight;
                    lastLayoutResult.isDimmed = true;
                }
            }
        }

        for (int row = event_position; row < event_position +
                sliceHeight; row++) {
            if (!wideDayRow.get(row)) {
                wideDayRow.put(row, true);
            }
        }

        boolean edgeEvent = lastLayoutResult.isSelected;
        if (busyTime == 1 || sliceHeight == 1) {
            edgeEvent = true;
        }

        // Single-line, colliding or single-row chips are forced to exactly one row before the
        // bottom edge is computed.
        if (edgeEvent) {
            sliceHeight = 1;
            lastLayoutResult.style = sliceHeight;
        }

        event_bottom = event_top + lastLayoutResult.style * (lineHeight +
                ResourceDimens.getExtraBottomPadding(context)) - ResourceDimens.getExtraBottomPadding(context);
        lastLayoutHeight = getLayoutHeight(layout, lastLayoutResult.style);

        tmpRect.bottom = event_bottom;
        chipBounds.setBottom(event_bottom);

        boolean declined = event.isDeclined();
        boolean outline = event.isOutline();
        // Three looks: an outline stroked in the event color, a filled rectangle, or bare text.
        // Bare text uses the event color, or colorUnset plus a 2dp colour bar on the leading edge.
        if (outline) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(lineThickness);
            fillPaint.setColor(getEventColor(event));
            if (getViewPreferences().drawWithRoundedRects) {
                tmpRectF.set(tmpRect);
                canvas.drawRoundRect(tmpRectF, cornerRadius, cornerRadius, fillPaint);
            } else {
                canvas.drawRect(tmpRect, fillPaint);
            }

            if (isPastEvent(event)) {
                eventTextPaint.setColor(0x77000000);
            } else if (getViewPreferences().adjustAlldayTextColor && ColorPalette.shouldTintText(fillPaint
                    .getColor(), eventTextColor)) {
                eventTextPaint.setColor(0xFF1E1B16);
            } else {
                eventTextPaint.setColor(eventTextColor);
            }
        }  else if (getViewPreferences().drawNonalldayEventsWithRects) {
            fillPaint.setColor(getEventColor(event));
            fillPaint.setStyle(Paint.Style.FILL);

            if (getViewPreferences().drawWithRoundedRects) {
                tmpRectF.set(tmpRect);
                canvas.drawRoundRect(tmpRectF, cornerRadius, cornerRadius, fillPaint);
            } else {
                canvas.drawRect(tmpRect, fillPaint);
            }

            if (isPastEvent(event)) {
                eventTextPaint.setColor(0x77000000);
            } else if (getViewPreferences().adjustAlldayTextColor && ColorPalette.shouldTintText(fillPaint
               .getColor(), eventTextColor)) {

                eventTextPaint.setColor(0xFF1E1B16);
            } else {
               eventTextPaint.setColor(eventTextColor);
            }
        } else {
            if (colorUnset == Integer.MIN_VALUE) {
                eventTextPaint.setColor(getEventColor(event));
            } else {
                eventTextPaint.setColor(colorUnset);
                fillPaint.setStyle(Paint.Style.FILL);

                if (getViewPreferences().drawWithRoundedRects) {
                   left += cornerRadius;
                }

                // In RTL the bar sits just left of the previous column's x; in LTR it starts at
                // the chip's left edge. Its height is the measured text height, not the chip
                // height.
                if (isRtl()) {
                    int barLeft = clickListener.getColumnX(startIdx - 1) - 1;
                    tmpRect.set(barLeft - getInnerGap(), event_top,
                            barLeft, event_top + lastLayoutHeight);
                } else {
                    tmpRect.set(left, event_top,
                            left + getInnerGap(), event_top + lastLayoutHeight);
                }

                fillPaint.setColor(getEventColor(event));
                canvas.drawRect(tmpRect, fillPaint);

                // keep the original draw rect
                tmpRect.set(left, event_top, left + width - 1,
                        tmpRect.bottom);
            }
        }

        // strikethru text
        if (outline) {
            if (declined) {
                eventTextPaint.setStrikeThruText(true);
            } else {
               eventTextPaint.setStrikeThruText(false);
            }

            eventTextPaint.setColor(getEventColor(event));
        } else {
           eventTextPaint.setStrikeThruText(false);
        }

        // draw text
        layout = getEventLayout(this.allDayLayouts, idx, event, eventTextPaint,
                ChipRect.insetLeft(chipBounds.getCellRect(), textStartPadding), edgeEvent, true);

        drawLayoutClipped(layout, chipBounds.getCellRect(), lastLayoutHeight, canvas,
                getViewPreferences().drawNonalldayEventsWithRects, hasLegacyColor);
    }


    /**
     * Must run after drawAllDayEvents in the same frame: it reuses that pass's occupancy maps and
     * count arrays without resetting them.
     */
    public void drawTimedEvents(Canvas canvas) {
        if (timedEvents == null) {
            return;
        }

        if (contentTextSize <= 0f) {
            return;
        }

        Rect eventBounds = new Rect();
        EventRecord event;
        int count = timedEvents.size();
        allDayLayouts = new StaticLayout[count];
        for (int i = 0; i < count; i++) {
            event = (EventRecord) timedEvents.get(i);
            currentTitle = event.getTitle();

            if (TextUtils.isEmpty(currentTitle)) {
                currentTitle = untitledText;
            }

            eventBounds = measureText(eventTextPaint, currentTitle, eventBounds);
            drawTimedEvent(canvas, event, i, currentTitle, leftMargin, baselineY + innerPadding,
                    eventBounds);
        }
    }

    /**
     * day is stored in startDay and is not read again by the code here. The rows are then laid out
     * from scratch and drawn.
     */
    public void drawWeekView(int day, List events, Canvas canvas) {
       startDay = day;
       allEvents = events;
       layoutEvents();
       drawAll(canvas);
    }

    /**
     * Types 0..3 select the bitmap, border, circle or bar marker. Type 4 is painted earlier by
     * drawTodayColumn, and any other value draws nothing.
     */
    public void drawTodayIndicator(Canvas canvas) {
        if (todayColumn == -1) {
            return;
        }

        switch (getViewPreferences().todayHighlightType) {
            case 0:
                drawTodayHighlight(canvas);
                break;
            case 1:
                drawTodayBorder(canvas);
                break;
            case 2:
                drawTodayCircle(canvas);
                break;
            case 3:
                drawTodayRect(canvas);
                break;
        }
    }

    public void setHeaderHeight(int height) {
        headerHeight = height;
    }

    /**
     * Type 4 fills today's whole cell height with the today color. It runs first in drawAll so
     * chips and text paint over it.
     */
    protected void drawTodayColumn(Canvas canvas) {
        if (todayColumn == -1) {
            return;
        }

        if (getViewPreferences().todayHighlightType != 4) {
            return;
        }

        dateTextPaint.setTextSize(dateTextSize);
        int x = clickListener.getColumnX(todayColumn);
        if (cellBounds == null) {
            cellBounds = new Rect();
        }

        int marginTop = gridTop;
        cellBounds.left = x;
        cellBounds.top = marginTop + dpToPx(context, 1);

        if (isRtl()) {
            if (todayColumn == 0) {
                if (getViewPreferences().firstColumnFullWidth) {
                    cellBounds.right = cellBounds.left + getCellWidth();
                } else {
                    cellBounds.right = clickListener.getWidth() - rightMargin;
                }
            } else if (todayColumn == 6) {
                cellBounds.left += rightMargin;
                cellBounds.right = cellBounds.left +
                        getCellWidth() - rightMargin;
            } else {
                cellBounds.right = cellBounds.left + getCellWidth();
            }
        } else {
            if (todayColumn == 0) {
                if (getViewPreferences().firstColumnFullWidth) {
                    cellBounds.right = cellBounds.left +
                            getCellWidth();
                } else {
                    cellBounds.left -= rightMargin;
                    cellBounds.right = cellBounds.left + getCellWidth() - rightMargin;
                }
            } else if (todayColumn == 6) {
                cellBounds.right = clickListener.getWidth() - rightMargin;
            } else {
                cellBounds.right = cellBounds.left + getCellWidth();
            }
        }

        cellBounds.bottom = cellBounds.top + this.getCellHeight();
        fillPaint.setColor(getTextColor());
        canvas.drawRect(cellBounds, fillPaint);
    }

    public void setRowsPerPage(int value) {
        rowsPerPage = value;
    }

    /**
     * Walks the layout's lines from y and stops at the first line that would pass the cell bottom,
     * reach rowCount rows, or reach the wordwrap limit. colorIndex receives the bottom Y reached,
     * style the rows used, isSelected whether it is one line, and isDimmed whether text was cut.
     * With y 40, 16 px lines and a bottom of 80, the third line would end at 88, so style is 2 and
     * colorIndex is 72.
     */
    protected ViewSettings measureEventLayout(StaticLayout layout, int y, int eventPosition,
                                              ViewSettings settings) {
        if (layout == null) {
            return null;
        }

        // determine the dimension with styles to be applied.
        StaticLayout eventLayout = layout;
        ViewSettings result = settings;
        if (result == null) {
            result = new ViewSettings();
        }

        result.reset();
        boolean clipRow = false;

        int layoutLineCount = eventLayout.getLineCount();
        int remainingHeight = gridTop + getCellHeight();
        boolean unlimitedSize = getViewPreferences().wordwrapOption == 0;
        if (isLastRow()) {
            remainingHeight -= headerHeight;
        }

        int lastY = y;
        for (int lineCount = 0; lineCount < layoutLineCount; lineCount++) {
            // This local lineHeight shadows the field only inside the loop; the check after the
            // loop uses the field.
            int lineHeight = eventLayout.getLineDescent(lineCount) -
                    eventLayout.getLineAscent(lineCount);
            int nextY = lastY + lineHeight;
            if (nextY > remainingHeight ||
                    eventPosition + lineCount >= rowCount ||
                    (!unlimitedSize && (lineCount == getViewPreferences().wordwrapOption))) {
                result.colorIndex = lastY;

                // re-adjust row size.
                if (lineCount <= 1) {
                    result.isSelected = true;
                    result.style = 1;
                } else {
                    result.isSelected = false;
                    result.style = lineCount;
                }

                result.isDimmed = true;
                clipRow = true;
                break;
            }
            lastY = nextY;
        }

        if (!clipRow) {
            result.isSelected = layoutLineCount > 1 ? false : true;
            result.style = layoutLineCount;
        }

        result.colorIndex = lastY;
        // The bottom is at least one row below y. If even the first line overflowed, colorIndex
        // becomes y + lineHeight, which the caller's overflow test can then catch.
        if (lastY <= y + lineHeight) {
            result.colorIndex = y + lineHeight;
        }

        return result;
    }

    /**
     * column is relative to firstJulianDay. When all seven days are shown nothing is hidden.
     * Otherwise the hidden columns depend on the first day of the week: a Monday start with the
     * whole weekend hidden hides columns 5 and 6. Unknown start days hide nothing.
     */
    public boolean isHiddenDay(int column) {
        boolean hasHidden = false;

        if (getViewPreferences().showsSevenDays()) {
            return false;
        }

        switch (getViewPreferences().startDayOfWeek) {
            case Calendar.SATURDAY:
                if (getViewPreferences().isWeekendHidden()) {
                    if (column <= 1) {
                        return true;
                    }
                }
                else if (getViewPreferences().isSundayHidden()) {
                    if (column == 1) {
                        return true;
                    }
                }
                else if (getViewPreferences().isSaturdayHidden()) {
                    if (column == 0) {
                        return true;
                    }
                }
                break;

            case Calendar.SUNDAY:
                if (getViewPreferences().isWeekendHidden()) {
                    if (column == 0 || column == 6) {
                        return true;
                    }
                }
                else if (getViewPreferences().isSundayHidden()) {
                    if (column == 0) {
                        return true;
                    }
                }
                else if (getViewPreferences().isSaturdayHidden()) {
                    if (column == 6) {
                        return true;
                    }
                }
                break;

            case Calendar.MONDAY:
                if (getViewPreferences().isWeekendHidden()) {
                    if (column >= 5) {
                        return true;
                    }
                }
                else if (getViewPreferences().isSundayHidden()) {
                    if (column == 6) {
                        return true;
                    }
                }
                else if (getViewPreferences().isSaturdayHidden()) {
                    if (column == 5) {
                        return true;
                    }
                }
                break;

            default:
                break;
        }

        return hasHidden;
    }

    /**
     * Maps a column edge index before it is passed to getColumnX when weekend days are hidden. For
     * a Monday start with Saturday hidden, index 6 becomes 5. The daysPerWeek field, not
     * getWeekDayCount, decides whether any mapping happens.
     */
    public int toVisualColumn(int column) {
        if (daysPerWeek == 7) {
            return column;
        }

        if (isRtl()) {
            return toVisualColumnRtl(column);
        }

        WidgetSettings prefs = getViewPreferences();

        switch (prefs.startDayOfWeek) {
            case Calendar.SUNDAY:
                if (!prefs.isSundayHidden()) {
                    if (column >= 6) {
                        column = 7;
                    }
                }
                break;

            case Calendar.MONDAY:
                if (prefs.isSaturdayHidden()) {
                    if (column == 6) {
                        column = 5;
                    }
                } else if (prefs.isSundayHidden()) {
                    if (column >= 6) {
                        column = 7;
                    }
                } else {
                    if (column >= 5) {
                        column = 7;
                    }
                }
                break;

            case Calendar.SATURDAY:
                if (!prefs.isSaturdayHidden() && prefs.isSundayHidden()) {
                    if (column == 1) {
                        column = 2;
                    }
                }
                break;

            default:
                break;
        }

        return column;
    }

    /**
     * A span is skipped only when both of its end columns are hidden.
     */
    public boolean isHiddenSpan(int startIdx, int endIdx) {
        if (isHiddenDay(startIdx) && isHiddenDay(endIdx)) {
            return true;
        }

        return false;
    }

    public int toVisualColumnRtl(int column) {
        if (daysPerWeek == 7) {
            return column;
        }

        WidgetSettings prefs = getViewPreferences();

        switch (prefs.startDayOfWeek) {
            case Calendar.SUNDAY:
                if (prefs.isSundayHidden() || prefs.isSaturdayHidden()) {
                    break;
                } else {
                    if (column >= 6) {
                        column = 7;
                    }
                }

                break;

            case Calendar.MONDAY:
                if (prefs.isSaturdayHidden()) {
                    break;
                }

                if (prefs.isSundayHidden()) {
                    if (column >= 6) {
                        column = 7;
                    }
                } else {
                    if (column >= 5) {
                        column = 7;
                    }
                }
                break;

            case Calendar.SATURDAY:
                if (!prefs.isSaturdayHidden() && prefs.isSundayHidden()) {
                    if (column == 2) {
                        column = 1;
                    }
                }
                break;

            default:
                break;
        }

        return column;
    }

    /**
     * Order matters: collectDayEvents fills allDayEvents and collectAllDayEvents fills timedEvents
     * before counting. The counts are cleared first because countEventDays only adds to them.
     */
    protected void layoutEvents() {
        // get events for current set of days
        collectDayEvents();

        collectAllDayEvents();

        // count the events per day
        dayEventCounts.clear();
        countEventDays();
    }

    /**
     * Walks every supplied event, not only those in range; addAllDayEvent applies the range check
     * itself. The list is left unsorted, so chips are placed in input order.
     */
    protected void collectAllDayEvents() {
        timedEvents = null;

        if (allEvents == null || allEvents.size() <= 0) {
            return;
        }

        for (EventRecord dayEvent : (List<EventRecord>)allEvents) {
            addAllDayEvent(dayEvent);
        }
    }

    /**
     * In LTR only a Saturday-start week with Sunday hidden and Saturday shown is adjusted, moving
     * index 1 to 2.
     */
    public int fromVisualColumn(int column) {
        if (daysPerWeek == 7) {
            return column;
        }

        if (isRtl()) {
            return fromVisualColumnRtl(column);
        }

        WidgetSettings prefs = getViewPreferences();

        switch (prefs.startDayOfWeek) {
            case Calendar.SATURDAY:
                if (!prefs.isSaturdayHidden() && prefs.isSundayHidden()) {
                    if (column == 1) {
                        column = 2;
                    }
                }
                break;

            default:
                break;
        }

        return column;
    }

    public int fromVisualColumnRtl(int column) {
        if (daysPerWeek == 7) {
            return column;
        }

        WidgetSettings prefs = getViewPreferences();
        switch (prefs.startDayOfWeek) {
            case Calendar.MONDAY:
                if (prefs.isSaturdayHidden()) {
                    if (column == 5) {
                        column = 4;
                    }
                }
                break;

            case Calendar.SATURDAY:
                if (!prefs.isSaturdayHidden()) {
                    if (column == 1) {
                        column = 0;
                    }
                }
                break;

            default:
                break;
        }
        return column;
    }

   /**
    * Returns the column index that carries the lunar label: 0 unless the week starts on Saturday
    * or Sunday with leading days hidden. A Saturday start with the whole weekend hidden gives 2.
    */
   protected int getHeaderOffset() {
      if (getViewPreferences().showsSevenDays()) {
         return 0;
      }

      if (getViewPreferences().showSaturday && getViewPreferences().showSunday) {
         return 0;
      }

      switch (getViewPreferences().startDayOfWeek) {
         case Calendar.SATURDAY:
            if (getViewPreferences().isWeekendHidden()) {
               return 2;
            } else if (getViewPreferences().isSundayHidden()) {
               return 0;
            }
            else if (getViewPreferences().isSaturdayHidden()) {
               return 1;
            }
            else {
               return 0;
            }

         case Calendar.SUNDAY:
            if (getViewPreferences().isWeekendHidden()) {
               return 1;
            }
            else if (getViewPreferences().isSundayHidden()) {
               return 1;
            }
            else if (getViewPreferences().isSaturdayHidden()) {
               return 0;
            }
            else {
               return 0;
            }

         default:
            return 0;
      }
   }

    /**
     * Keeps events overlapping [rangeStart, rangeEnd], both ends inclusive, that spansMultipleDays
     * accepts. It sorts them with EventComparator so longer or earlier chips can be placed first
     * in whatever order that comparator defines. The list stays null when nothing qualifies.
     */
    protected void collectDayEvents() {
        allDayEvents = null;
        if (allEvents == null || allEvents.size() <= 0) {
            return;
        }
        for (EventRecord event : (List<EventRecord>)allEvents) {
            if (event.getBegin() > rangeEnd) {
                continue;
            } else if (event.getEnd() < rangeStart) {
                continue;
            }
            if (spansMultipleDays(event)) {
                if (allDayEvents == null) {
                    allDayEvents = new ArrayList();
                }
                allDayEvents.add(event);
            }
        }

        if (allDayEvents != null) {
            Collections.sort(allDayEvents, layoutHelper);
        }
    }

}
