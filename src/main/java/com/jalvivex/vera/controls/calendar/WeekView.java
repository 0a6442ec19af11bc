/*
 * Draws one week row of a month calendar as a custom View and handles taps on its day columns. The
 * constructor and initialize set up paints, padding and the week's start and end times.
 * setMonthDataProvider then calls loadMonthEvents, which splits the month's event list into
 * multi-day events that overlap the week and single-day events that lie inside it. Each onDraw
 * rebuilds a per-day table of taken rows and draws the background, grid, today marker, and day and
 * week numbers. It then places multi-day events before single-day ones and counts the events that
 * do not fit, for the "+N" labels. Many sizes, labels, modes and caches are static, so every
 * WeekView shares them.
 */
package com.jalvivex.vera.controls.calendar;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jalvivex.R;
import com.jalvivex.common.adapter.EventListAdapter;
import com.jalvivex.common.settings.SettingsHolder;
import com.jalvivex.common.utils.DensityUtils;
import com.jalvivex.common.utils.TextMeasureUtils;
import com.jalvivex.ui.drawable.shape.RoundedEventDrawer;
import com.jalvivex.vera.domain.CalendarEvent;
import com.jalvivex.vera.domain.CalendarItem;

import lib.lunar.calendar.core.LunarCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every draw method and hit test takes column edges from getColumnX, getCellWidth and getDayIndex,
 * so a change to column geometry has to be made in all three together.
 */
public class WeekView extends View {

    /**
     * Title color on filled event blocks and on multi-day bars. It is static, so one setting
     * applies to every row.
     */
    public static int	eventTextColor									= Color.WHITE;
    /**
     * -1 means no side bar. Any other value becomes the title color of unfilled single-day events
     * and turns on a thin bar at their leading edge, which is drawn in the event's own color.
     */
    public static int	eventBarColor									= -1;
    /**
     * Chooses 24-hour or 12-hour format for the start time that getEventLayout puts before timed
     * titles when showTimeInTitle is set.
     */
    public static boolean use24HourFormat								= false;
    public static boolean showTimeInTitle								= false;
    /**
     * Zero until the first initialize runs. Once it is non-zero, later instances skip multiplying
     * the static pixel sizes, so those sizes are scaled only once for the class.
     */
    private static float density;
    private static String editLabel;
    /**
     * These int sizes are multiplied by density in initialize, with the result cast back to int.
     * For example, 4 at density 1.5 becomes 6.
     */
    private static int eventInset									= 4;
    private static int strokeWidth									= 2;
    private static int plusSignSize									= 16;
    /**
     * Colors for the Saturday and Sunday day numbers in drawDayNumbers. They are used as given,
     * with no check for -1.
     */
    public static int saturdayColor									= -1;
    public static int sundayColor									= -1;
    protected static int weekNumberTextSize								= 12;
    private static String newEventLabel;
    private static String untitledLabel;
    /**
     * Receives create requests from handlePress and view requests from the event dialog.
     * handlePress checks it for null; the dialog's click handler instead catches any exception the
     * call throws.
     */
    private static EventController eventController;
    private static String longPressTitle;
    private static String[] longPressItems;
    /**
     * Loaded from resources by the first initialize and then shared. drawTodayIcon scales its
     * bitmap into highlightDest.
     */
    private static BitmapDrawable todayHighlight;
    private static LongPressListener longPressListener;
    /**
     * Read through isShowWeekNumber by layout, hit testing and drawing. Because it is static,
     * changing it moves the columns of every row on their next draw.
     */
    protected static boolean showWeekNumber;
    public static boolean showGridLines								= true;
    /**
     * When set, getEventColor passes event colors through getLightColor's table. Otherwise it uses
     * the event color made fully opaque.
     */
    public static boolean useCalendarColors								= true;
    /**
     * filledEvents draws single-day events as solid blocks. roundedEvents rounds corners and
     * insets text by roundRadius for both kinds of event.
     */
    public static boolean roundedEvents								= false;
    public static boolean filledEvents								= false;
    public static boolean showLunarDates								= false;
    // 0 = icon, 1 = underline, 2 = circle, 3 = filled header, 4 = filled cell
    public static int todayHighlightMode								= 0;
    /**
     * Shared color for all five today markers chosen by todayHighlightMode.
     */
    public static int todayColor										= 0xff4285f4;			// blue
    /**
     * Buffer behind the shared formatter. getEventLayout clears it before each
     * DateUtils.formatDateRange call so formatted times do not pile up.
     */
    protected static StringBuilder formatBuilder						= new StringBuilder(50);
    protected static Formatter formatter								= new Formatter(formatBuilder, Locale.getDefault());
    /**
     * These pixel caches hold -1 until first use. After that they keep the value computed from the
     * first context's density, for every view.
     */
    private static int initialPaddingCache								= -1;
    private static int topMargin										= 1;
    /**
     * Outline width for drawTodayUnderline, scaled once by density in initialize.
     */
    private static int todayStrokeWidth								= 2;
    private static int smallPaddingCache								= -1;
    private static int filledRectPaddingCache							= -1;
    private static int nonAlldayGapCache								= -1;
    /**
     * Radius in pixels after density scaling. It is used both for corners and as a horizontal
     * inset, and is cast to int wherever a Rect field is changed.
     */
    public static float roundRadius									= 2f;
    /**
     * Optional. When it is null, showEventDialog builds a plain EventListAdapter.
     */
    private static AdapterFactory adapterFactory						= null;
    /**
     * 0 keeps each event to one line. 5 shares a day's rows among its events through
     * getMaxEventsFor. Any other value is the most lines one event may take.
     */
    public static int layoutMode										= 0;
    /**
     * Raw HashMap, so getLightColor casts values back to Integer. It grows as new colors are
     * adjusted and cached.
     */
    private static HashMap colorMap									= null;
    /**
     * Extra 2 dp that getInitY adds below the day number. Computed once and shared.
     */
    private static int headerDimension								= -1;
    /**
     * Day number size in pixels after setEventTextSize converts it from sp. At 0, the today
     * header, icon and circle, the lunar dates and the overflow counts return before drawing.
     */
    private static int textSize										= 32;
    /**
     * Event title size in pixels, set by setHeaderTextSize. updateTextSizes notices a change and
     * remeasures lineHeight and eventMinHeight.
     */
    private static int titleTextSize									= 14;
    private static boolean darkTheme									= false;
    /**
     * When false, drawMultiDayEvent clears both split flags, so events that cross the week's edges
     * draw as ordinary closed bars.
     */
    public static boolean multiDayEnabled = false;
    /**
     * With rounded split bars, picks a 5 dp corner radius for RoundedEventDrawer instead of 2 dp,
     * and is passed on to the drawer.
     */
    public static boolean roundEdges = true;
    protected static int weekDayCount									= 7;
    /**
     * Static map keyed by Julian day. It holds true for days whose lunar day is 1. drawLunarDates
     * labels those days outside the first column, and drawOverflowCounts leaves their corner free.
     */
    private static HashMap<Integer, Boolean> lunarDateDrawMap;
    /**
     * Static cache of lunar "month.day" labels keyed by Julian day. Nothing in this class removes
     * entries, so labels are computed once per day across all rows.
     */
    private static HashMap<Integer, String> lunarDateMap;

    // Maps calendar colors to the darker variants used for display
    static {
                    // Several keys map to the same value. getLightColor also treats any stored
                    // value as already converted and returns it unchanged.
                    colorMap = new HashMap<Integer, Integer>();
                    colorMap.put(-509406, -2883584);
                    colorMap.put(-370884, -831459);
                    colorMap.put(-35529, -1152256);
                    colorMap.put(-21178, -1076736);
                    colorMap.put(-339611, -672219);
                    colorMap.put(-267901, -1914036);
                    colorMap.put(-4989844, -4208334);
                    colorMap.put(-8662712, -8670655);
                    colorMap.put(-15292571, -16089278);
                    colorMap.put(-12396910, -16738937);
                    colorMap.put(-7151168, -13388167);
                    colorMap.put(-6299161, -16606492);
                    colorMap.put(-6306073, -12483341);
                    colorMap.put(-11958553, -12624727);
                    colorMap.put(-6644481, -8878646);
                    colorMap.put(-4613377, -5071654);
                    colorMap.put(-5997854, -6395473);
                    colorMap.put(-3312410, -7527511);
                    colorMap.put(-3365204, -5500074);
                    colorMap.put(-618062, -2680225);
                    colorMap.put(-3118236, -1737870);
                    colorMap.put(-5475746, -8891321);
                    colorMap.put(-4013374, -10263709);
                    colorMap.put(-3490369, -5792882);
                    colorMap.put(-2350809, -2883584);
                    colorMap.put(-18312, -831459);
                    colorMap.put(-272549, -672219);
                    colorMap.put(-11421879, -16089278);
                    colorMap.put(-8722497, -13388167);
                    colorMap.put(-12134693, -16606492);
                    colorMap.put(-11238163, -12624727);
                    colorMap.put(-5980676, -8878646);
                    colorMap.put(-2380289, -7527511);
                    colorMap.put(-30596, -1737870);
                    colorMap.put(-1973791, -10263709);
    }

    /**
     * Keyed by the Julian day of each column. Each SparseBooleanArray marks event rows 0 to
     * maxRows - 1 as taken. onDraw rebuilds it, and then multi-day and single-day drawing claim
     * rows, in that order.
     */
    private HashMap<Integer, SparseBooleanArray> spaceMatrix;
    /**
     * 2 dp text shift that drawMultiDayText uses for bars that do not continue from the left.
     */
    private int eventLeftOffset;
    /**
     * Millisecond bounds of the week. weekEndTime is the start plus seven 24-hour days. Single-day
     * events must lie wholly inside this range; multi-day events only need to overlap it.
     */
    private long weekStartTime;
    private long weekEndTime;
    private boolean pressed;
    private int month;
    /**
     * Per-event layout caches, indexed like the event lists. They are recreated on every draw, so
     * a layout is reused only within one onDraw.
     */
    private StaticLayout[] singleDayLayouts							= null;
    private StaticLayout[] multiDayLayouts							= null;
    /**
     * Captured once in initialize. Much of the drawing code calls CalendarView.isRtl() directly
     * instead.
     */
    private boolean rtl												= false;
    private int index;
    /**
     * One flag per column, true when that day belongs to month. loadMonthEvents fills it. Both
     * background methods index it in six-week layouts, so loadMonthEvents must run before such a
     * draw.
     */
    protected boolean[] isInMonth;
    /**
     * Row height in pixels, copied from getCellHeight on each draw. It bounds every rectangle and
     * every fit test for events.
     */
    private int gridHeight											= -1;
    private Paint eventPaint										= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected TextPaint highlightPaint								= new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private TextPaint titlePaint									= null;
    private TextPaint dayPaint										= new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private TextPaint gridPaint										= new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private RectF viewBounds										= new RectF();
    private Rect eventBounds										= new Rect();
    private Rect savedBounds										= new Rect();
    /**
     * Shared event list. loadMonthEvents falls back to MonthFragment.monthEvents when none has
     * been set.
     */
    private List<CalendarItem> monthData						= null;
    private int textPadding											= -1;
    /**
     * y where event row 0 starts, from getInitY. It is passed to both event draw methods as their
     * cornerRadius argument.
     */
    private int headerY												= -1;
    /**
     * Height of one title line, measured in updateTextSizes. Each event row takes lineHeight plus
     * the notice icon height.
     */
    private int lineHeight											= -1;
    private int selectionColor										= 0xfff2f3f3;
    private int	selectionAlpha										= 128;
    /**
     * Per-column counts for the current draw, replaced by resetSpaceMatrix. Hidden counts become
     * "+N" labels; shown counts feed getMaxEventsFor.
     */
    private int[] hiddenEventCounts									= new int[7];
    private int[] shownEventCounts									= new int[7];
    /**
     * Scratch Time that loadMonthEvents, getWeekDay and drawDayNumbers each reset to weekStartTime
     * before walking or reading it.
     */
    private Time weekTime											= null;
    private int todayIndex											= -1;
    /**
     * Current moment in the display zone. UpdateTimeRunnable and setWeekStart refresh it.
     */
    private Time clock												= null;
    /**
     * Reschedules itself on updateHandler; see UpdateTimeRunnable.
     */
    private final UpdateTimeRunnable updateTimeRunnable				= new UpdateTimeRunnable();
    private Handler updateHandler									= new Handler();
    private String timezone											= null;
    /**
     * Number of events touching each Julian day, filled by countEventDays in five-line mode. Only
     * setMonthDataProvider clears it.
     */
    private SparseIntArray eventCounts								= new SparseIntArray();
    /**
     * Per-day line cap cached by getMaxEventsPerDay. onDraw clears it at the start of every draw.
     */
    private SparseIntArray maxEventsPerDay							= new SparseIntArray();
    /**
     * Passed to CalendarView.fetchTimeZone as a callback. When run, it re-reads the zone,
     * recomputes the week bounds and today's column through setWeekStart, then redraws.
     */
    private final Runnable loadRunnable								= new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                                timezone = CalendarView.fetchTimeZone(getContext(), this);
                                                                                setWeekStart(weekStartTime);
                                                                                invalidate();
                                                                }
                                };
    protected Time todayTime										= new Time();
    private long startTime;
    protected Time tmpEventEnd;
    StringBuilder titleBuilder										= null;
    float measuredWidth												= 0;
    private int secondaryBackgroundColor							= 0xffeeeeee;
    private int primaryBackgroundColor								= 0xffffffff;
    private int textColor											= 0xff000000;
    private int eventPadding										= -1;
    protected int weekNumberOffset;
    protected Paint weekNumberPaint;
    Time drawTime													= null;
    private int eventColor;
    private int red;
    private int green;
    private int blue;
    protected Time tmpWeekTime										= null;
    protected Time weekNumberTime									= null;
    private Rect weekNumberRect										= null;
    protected Rect weekRowRect										= new Rect();
    protected Paint backgroundPaint									= new Paint();
    private String[] dayLabels										= null;
    Time nowTime													= null;
    /**
     * Smallest event height below its top: one title line, measured in updateTextSizes.
     */
    private int eventMinHeight										= 0;
    private Rect highlightSrc										= null;
    private Rect textBounds											= null;
    private Rect highlightDest										= null;
    private int viewWidth											= -1;
    Time currentTime												= null;
    private Paint todayCirclePaint									= null;
    private RectF eventRect											= new RectF();
    private boolean roundedBoundary									= false;
    /**
     * Set by the event draw methods before they call drawEventText or drawMultiDayText. Those read
     * the values to skip text that lies outside the event.
     */
    int eventTop;
    int eventBottom;
    String eventTitle												= null;
    int eventLeft;
    int eventWidth;
    Time eventEndTime												= null;
    Path gridPath													= new Path();
    /**
     * Reused by measureEvent for every event, so its fields only describe the event measured last.
     */
    private EventLayout layoutResult								= null;
    /**
     * Julian day of the first column, set at the start of each onDraw. Every conversion from a
     * column index to a date adds to it.
     */
    private int firstJulianDay;
    private int currentJulianDay;
    /**
     * Number of event rows that fit in the cell, recomputed by resetSpaceMatrix on each draw.
     */
    private int maxRows;
    Time tempTime;
    private int textHeight;
    Dialog eventDialog												= null;
    char[] charBuffer;
    int textLength;
    /**
     * -1 forces updateTextSizes to measure on the first draw.
     */
    private int lastTextSize										= -1;
    private int lastTitleSize										= -1;
    /**
     * -1 means getCellHeight takes a share of the parent's height instead.
     */
    private int cellHeight											= -1;
    /**
     * Column of the previous press. handlePress compares it with the new one to detect a second
     * tap on the same day.
     */
    private int lastPressedIndex									= -1;
    private int pressedIndex										= -1;
    private List<CalendarItem> multiDayEvents;
    private List<CalendarItem> singleDayEvents;
    private long weekEndMillis;
    int eventSpanDays;
    private Time tmpStartTime										= null;
    private Time tmpEndTime;

    /**
     * The order of these four calls matters. month must be set before event loading, and startTime
     * must be set before initialize, because initWeekNumberPaint at its end reads startTime to set
     * the week bounds.
     */
    public WeekView(Context context, int month, long startTime) {
                    super(context);
                    setMonth(month);
                    initLayoutParams();
                    this.startTime = startTime;
                    initialize();
    }

    /**
     * Draw highlight at today header.
     * 
     * @param canvas
     */
    private void drawTodayHeader(Canvas canvas) {
                    // Mode 3 fills a band across the top of today's column, from y 0 down to the
                    // day number's ascent plus 6 dp. For example, at density 2 with textHeight 30
                    // the band is 30 + 12 = 42 px tall.
                    if (textSize == 0) {
                                    return;
                    }
                    dayPaint.setTextSize(textSize);

                    int x = getColumnX(todayIndex);

                    if (textBounds == null) {
                                    textBounds = new Rect();
                    }
                    TextMeasureUtils.getTextBounds(dayPaint, dayLabels[todayIndex], textBounds);

                    if (highlightDest == null) {
                                    highlightDest = new Rect();
                    }

                    highlightDest.left = x;
                    highlightDest.top = 0;
                    highlightPaint.setStyle(Style.FILL);
                    int cellWidth = getCellWidth();
                    highlightDest.right = highlightDest.left + cellWidth;
                    highlightDest.bottom = highlightDest.top + textHeight + getfilledRectPadding();
                    highlightPaint.setColor(todayColor);
                    canvas.drawRect(highlightDest, highlightPaint);
    }

    public static boolean isShowWeekNumber() {
                    return showWeekNumber;
    }

    /**
     * Draw today icon.
     * 
     * @param canvas
     */
    private void drawTodayIcon(Canvas canvas) {
                    // Mode 0 scales the shared highlight bitmap around today's number. Its size
                    // comes from a sample two-digit width, so single-digit days get the same icon
                    // size.
                    if (textSize == 0) {
                                    return;
                    }
                    dayPaint.setTextSize(textSize);

                    int x = 0;
                    // In right-to-left layout, getColumnX(todayIndex - 1) is the right edge of
                    // today's column. x therefore lands where the right-aligned number starts:
                    // that edge minus the padding minus the number's width.
                    if (CalendarView.isRtl()) {
                                    if (currentTime == null) {
                                                    currentTime = new Time(timezone);
                                    }
                                    currentTime.setToNow();
                                    int todayNumberWidth = (int) (dayPaint
                                                                    .measureText(String.valueOf(currentTime.monthDay)));
                                    x = getColumnX(todayIndex - 1) - getInitialPadding() - todayNumberWidth;
                    } else {
                                    x = getColumnX(todayIndex);
                                    x += getInitialPadding();
                    }

                    if (highlightSrc == null) {
                                    highlightSrc = new Rect(0, 0, todayHighlight.getIntrinsicWidth(),
                                                                    todayHighlight.getIntrinsicHeight());
                    }

                    if (textBounds == null) {
                                    textBounds = new Rect();
                    }
                    // Measure a two digit sample to size the highlight
                    TextMeasureUtils.getTextBounds(dayPaint, "27", textBounds);

                    if (highlightDest == null) {
                                    highlightDest = new Rect();
                    }
                    // Shifts the boundaries of the highlight icon to center at the current
                    // date.

                    highlightDest.left = x - textBounds.width() / 3;
                    // The icon starts a third of the sample width left of x, is 1.61 sample widths
                    // wide, and is 0.8788 of its own width tall. For example, sample width 30 and
                    // x 120 give left 110, right 158 and a height of 42 px.
                    highlightDest.right = highlightDest.left + (int) (textBounds.width() * 1.61);
                    // The top sits 2 dp above the initial padding, so the icon rises slightly
                    // above the number.
                    highlightDest.top = getInitialPadding() - getSmallPadding(getContext());
                    highlightDest.bottom = highlightDest.top + (int) (highlightDest.width() * 0.8787878788);
                    canvas.drawBitmap(todayHighlight.getBitmap(), highlightSrc, highlightDest, null);
                    titlePaint.setStrokeWidth(strokeWidth);
    }

    private void checkMonthEvents() {
                    if (multiDayEvents == null) {
                                    return;
                    }
    }

    /**
     * Re-reads the display time zone and moves each cached Time into it. switchTimezone keeps the
     * instant and recomputes the fields, so each Time still refers to the same moment. Times not
     * yet created pick up the current zone when they are first built.
     */
    private void updateTimezones() {

                    timezone = CalendarView.fetchTimeZone(getContext(), loadRunnable);
                    // Each check compares zone ids first, so Times already in the right zone are
                    // left alone.
                    if (clock != null && !clock.timezone.equals(timezone)) {
                                    clock.switchTimezone(timezone);

                    }
                    if (weekTime != null && !weekTime.timezone.equals(timezone)) {
                                    weekTime.switchTimezone(timezone);
                    }
                    if (tmpStartTime != null && !tmpStartTime.timezone.equals(timezone)) {
                                    tmpStartTime.switchTimezone(timezone);
                    }
                    if (tmpEndTime != null && !tmpEndTime.timezone.equals(timezone)) {
                                    tmpEndTime.switchTimezone(timezone);
                    }
                    if (tempTime != null && !tempTime.timezone.equals(timezone)) {
                                    tempTime.switchTimezone(timezone);
                    }
    }

    /**
     * Draw the top line of the week and, if enabled, the vertical day separators.
     * 
     * @param canvas
     */
    private void drawGridLines(Canvas canvas) {
                    gridPath.reset();
                    gridPath.moveTo(0, 0);
                    gridPath.lineTo(getWidth(), 0);
                    // Draw grid lines if mode is enabled
                    if (showGridLines) {
                                    // Draw the other lines
                                    for (int i = 0; i < 7; i++) {
                                                    // Each line sits at a column's leading edge: the
                                                    // left edge from getColumnX(i) in left-to-right, or
                                                    // the right edge from getColumnX(i - 1) in
                                                    // right-to-left. For example, in right-to-left with
                                                    // width 720, a 20 px strip and 100 px cells, i 0
                                                    // gives x 700 and i 6 gives x 100.
                                                    if (CalendarView.isRtl()) {
                                                                    gridPath.moveTo(getColumnX(i - 1), 0);
                                                                    gridPath.lineTo(getColumnX(i - 1), gridHeight);
                                                    } else {
                                                                    gridPath.moveTo(getColumnX(i), 0);
                                                                    gridPath.lineTo(getColumnX(i), gridHeight);
                                                    }
                                    }
                    }
                    gridPath.close();
                    canvas.drawPath(gridPath, gridPaint);
    }

    /**
     * Adds one to eventCounts for each Julian day an event touches. Multi-day events count every
     * day from startDay to endDay, even days outside the week; single-day events count only
     * startDay. It adds to existing counts, which is why setMonthDataProvider clears them first.
     * For example, a multi-day event on days 100 to 102 plus two single-day events on day 101
     * leave day 101 at 3.
     */
    private void countEventDays() {
                    CalendarEvent event;
                    int dayOrdinal;
                    int endDay;
                    if (multiDayEvents != null) {
                                    int eventCount = multiDayEvents.size();
                                    for (int i = 0; i < eventCount; i++) {
                                                    event = (CalendarEvent) multiDayEvents.get(i);
                                                    dayOrdinal = event.startDay;
                                                    endDay = event.endDay;
                                                    while (dayOrdinal <= endDay) {
                                                                    // SparseIntArray.get returns 0 for a missing key, so
                                                                    // both branches end up storing the old count plus
                                                                    // one.
                                                                    if (eventCounts.get(dayOrdinal) == 0) {
                                                                                    int dayCap = 0;
                                                                                    eventCounts.put(dayOrdinal, dayCap + 1);
                                                                    } else {
                                                                                    int dayCap = eventCounts.get(dayOrdinal);
                                                                                    eventCounts.put(dayOrdinal, dayCap + 1);
                                                                    }
                                                                    dayOrdinal += 1;
                                                    }
                                    }
                    }
                    if (singleDayEvents != null) {
                                    int eventCount = singleDayEvents.size();
                                    for (int i = 0; i < eventCount; i++) {
                                                    event = (CalendarEvent) singleDayEvents.get(i);
                                                    dayOrdinal = event.startDay;
                                                    if (eventCounts.get(dayOrdinal) == 0) {
                                                                    int dayCap = 0;
                                                                    eventCounts.put(dayOrdinal, dayCap + 1);
                                                    } else {
                                                                    int dayCap = eventCounts.get(dayOrdinal);
                                                                    eventCounts.put(dayOrdinal, dayCap + 1);
                                                    }
                                    }
                    }
    }

    /**
     * Mode 4 fills today's whole column from y 0 to gridHeight. It relies on highlightPaint being
     * in FILL style, which the default Paint and drawTodayUnderline's final reset provide.
     */
    private void drawTodayFill(Canvas canvas) {

                    int x = getColumnX(todayIndex);

                    if (highlightDest == null) {
                                    highlightDest = new Rect();
                    }

                    highlightDest.left = x;
                    highlightDest.top = 0;
                    int cellWidth = getCellWidth();
                    highlightDest.right = highlightDest.left + cellWidth;
                    highlightDest.bottom = highlightDest.top + gridHeight;
                    highlightPaint.setColor(todayColor);
                    canvas.drawRect(highlightDest, highlightPaint);
    }

    /**
     * Caps a Julian day at firstJulianDay + 7, the day after the last column, so span arithmetic
     * never runs past the week. For example, with firstJulianDay 1000 and an event ending on day
     * 1012, it returns 1007.
     */
    private int alignJulianDay(int julianDay) {
                    if (julianDay > firstJulianDay + 7) {
                                    return firstJulianDay + 7;
                    }
                    return julianDay;
    }

    /**
     * Returns the longest prefix of titleBuilder whose measured width is at most availWidth,
     * measuring ever longer prefixes with titlePaint. For example, with availWidth 30 and letters
     * 12, 8, 8 and 8 px wide, the prefixes measure 12, 20, 28 and 36, so the first three
     * characters come back. A title that fits comes back whole, and an empty one comes back empty.
     */
    private CharSequence truncateText(int availWidth, StringBuilder titleBuilder) {
                    textLength = titleBuilder.length();
                    charBuffer = titleBuilder.toString().toCharArray();
                    for (int i = 0; i < textLength; i++) {
                                    measuredWidth = titlePaint.measureText(charBuffer, 0, i + 1);
                                    if (measuredWidth > availWidth) {
                                                    return titleBuilder.subSequence(0, i);
                                    }
                    }
                    return titleBuilder.toString();
    }

    /**
     * With useCalendarColors set, the color goes through getLightColor's table. Otherwise
     * Color.rgb rebuilds it from red, green and blue alone, which makes it opaque. For example,
     * 0x80FF0000 becomes 0xFFFF0000.
     */
    private int getEventColor(CalendarEvent event) {
                    if (useCalendarColors) {
                                    return getLightColor(event.getColor());
                    }
                    eventColor = event.getColor();
                    red = Color.red(eventColor);
                    green = Color.green(eventColor);
                    blue = Color.blue(eventColor);
                    return Color.rgb(red, green, blue);
    }

    /**
     * Returns day number on which the coordinate occurs.
     * 
     * @param x
     * @return the day index, or -1 for the week number column
     */
    private int getDayIndex(float x) {
                    // Maps x to a column index from 0 to 6, where 0 is the week's first day
                    // whatever the direction. Left-to-right subtracts the week number strip and
                    // divides by the cell width. Right-to-left divides x directly and mirrors the
                    // result with 6 - index, since its strip is at the right. For example, with
                    // width 720, a 20 px strip and 100 px cells, left-to-right x 350 gives 3, and
                    // right-to-left x 150 gives 6 - 1 = 5.
                    int index = (int) x;
                    if (isShowWeekNumber()) {
                                    if (rtl) {
                                                    if (index >= getWidth() - getWeekNumberSpacing()) {
                                                                    return -1;
                                                    }
                                    } else {
                                                    if (index <= getWeekNumberSpacing()) {
                                                                    return -1;
                                                    }
                                    }
                    }
                    index = rtl ? index : index - getWeekNumberSpacing();
                    index = (index) / (getCellWidth());
                    // The clamp catches x values in the pixels left over past seven whole cell
                    // widths.
                    if (index > 6) {
                                    index = 6;
                    }
                    if (rtl) {
                                    index = (6 - index);
                    }
                    return index;
    }

    /**
     * Looks the color up in the static colorMap. A known key returns its mapped value, and a color
     * that is already some key's value comes back unchanged. Anything else is passed through
     * adjustColor once and cached under its own key. containsValue scans every entry, so a miss
     * costs a pass over the whole map.
     */
    public static int getLightColor(int color) {
                    if (colorMap.containsKey(color)) {
                                    return (Integer) colorMap.get(color);
                    } else if (colorMap.containsValue(color)) {
                                    return color;
                    }
                    int lightColor = adjustColor(color);
                    colorMap.put(color, lightColor);
                    return lightColor;
    }

    /**
     * Gets the event duration.
     * 
     * @param firstDay
     * @param event
     * @return
     */
    private int getEventDaySpan(int firstDay, CalendarEvent event) {
                    // Counts the columns an event covers, from firstDay (its start clamped to the
                    // week) to its end, capped at the week's end. All-day events take the end's
                    // Julian day in UTC and exclude it. Timed events use the local offset, include
                    // the end day, and drop it again when the end is exactly midnight. For
                    // example, with firstDay 1002, an all-day end on day 1005 gives 3, while a
                    // timed end on day 1005 gives 4 at 09:30 and 3 at 00:00.
                    int eventSpanDays;
                    if (event.isAllday()) {
                                    eventSpanDays = alignJulianDay(Time.getJulianDay(event.getEnd(), 0)) - firstDay;
                    } else {
                                    if (eventEndTime == null) {
                                                    eventEndTime = new Time(timezone);
                                    }
                                    // The zone is switched before set so that the hour and minute
                                    // tested below are read in the display zone, which the
                                    // midnight test depends on.
                                    eventEndTime.switchTimezone(timezone);
                                    eventEndTime.set(event.getEnd());
                                    eventSpanDays = alignJulianDay(
                                                                    Time.getJulianDay(event.getEnd(), eventEndTime.gmtoff)) - firstDay + 1;
                                    if (eventEndTime.hour == 0 && eventEndTime.minute == 0) {
                                                    eventSpanDays--;
                                    }
                    }
                    return eventSpanDays;
    }

    /**
     * Gets static layout of event.
     * 
     * @param layouts
     * @param index
     * @param event
     * @param paint
     * @param bounds
     * @param wrapText
     * @return
     */
    private StaticLayout getEventLayout(StaticLayout[] layouts, int index, CalendarEvent event,
                                    Paint paint, Rect bounds, boolean wrapText) {
                    // An index outside the cache array returns null, and callers treat null as
                    // nothing to draw.
                    if (index < 0 || index >= layouts.length) {
                                    return null;
                    }

                    StaticLayout layout = layouts[index];

                    // A cached layout is kept only while its width equals bounds.width().
                    // Otherwise the title text is rebuilt and laid out again, and the result
                    // replaces the cache slot.
                    if (layout == null || bounds.width() != layout.getWidth()) {

                                    if (titleBuilder == null) {
                                                    titleBuilder = new StringBuilder();
                                    }

                                    titleBuilder.setLength(0);

                                    // Timed events get their start time and a space in front of
                                    // the title when showTimeInTitle is set. formatDateRange
                                    // receives the same begin time twice, so only one time is
                                    // printed.
                                    if (!event.isAllday() && showTimeInTitle) {

                                                    int format_flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
                                                    if (use24HourFormat) {
                                                                    format_flags |= DateUtils.FORMAT_24HOUR;
                                                    } else {
                                                                    format_flags |= DateUtils.FORMAT_12HOUR;
                                                    }
                                                    formatBuilder.setLength(0);
                                                    titleBuilder.append(DateUtils.formatDateRange(getContext(), formatter,
                                                                                    event.getBegin(), event.getBegin(), format_flags, timezone));
                                                    titleBuilder.append(" ");
                                    }

                                    if (!TextUtils.isEmpty(event.getTitle())) {
                                                    titleBuilder.append(event.getTitle());
                                    } else {
                                                    titleBuilder.append(untitledLabel);
                                    }

                                    // A non-empty location is added after the title, separated by
                                    // a space, and shares the same line budget.
                                    if (!TextUtils.isEmpty(event.getLocation())) {
                                                    titleBuilder.append(' ').append(event.getLocation().toString());
                                    }

                                    // Declined events draw their title at alpha 192 of 255. paint
                                    // is the caller's shared titlePaint, so this alpha lasts until
                                    // the next setColor or setAlpha on it.
                                    if (event.isDeclined()) {

                                                    paint.setAlpha(192);
                                    } else {

                                                    paint.setAlpha(255);
                                    }

                                    CharSequence bufferedString;
                                    // wrapText asks truncateText for a hard cut at the bounds
                                    // width minus textPadding. Otherwise the StaticLayout below
                                    // wraps the full title and ellipsizes it at the end.
                                    if (wrapText) {
                                                    bufferedString = truncateText(bounds.width() - textPadding, titleBuilder);
                                    } else {
                                                    bufferedString = titleBuilder.toString();
                                    }
                                    // The text width leaves out the initial padding. Bounds no
                                    // wider than that padding return null, so no layout is built
                                    // with a zero or negative width.
                                    int w = bounds.width() - getInitialPadding();

                                    if (w <= 0) {
                                                    return null;
                                    }

                                    // Right-to-left uses ALIGN_OPPOSITE so titles sit against the
                                    // right edge. Both layouts ellipsize at the end within w.
                                    if (CalendarView.isRtl()) {
                                                    layout = new StaticLayout(bufferedString, 0, bufferedString.length(),
                                                                                    (TextPaint) paint, w, Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true,
                                                                                    TextUtils.TruncateAt.END, w);
                                    } else {
                                                    layout = new StaticLayout(bufferedString, 0, bufferedString.length(),
                                                                                    (TextPaint) paint, w, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true,
                                                                                    TextUtils.TruncateAt.END, w);
                                    }

                                    layouts[index] = layout;

                    }

                    return layout;
    }

    /**
     * Returns max event rows.
     * 
     * @param context
     * @return
     */
    private int getMaxRows(Context context) {
                    // Number of rows that fit below the header: (gridHeight - headerY) /
                    // (lineHeight + notice icon height). For example, gridHeight 300, headerY 44,
                    // lineHeight 36 and a 4 px icon give 256 / 40 = 6 rows. headerY is recomputed
                    // here because dayPaint's size has just been reset.
                    dayPaint.setTextSize(textSize);

                    headerY = getInitY();
                    // A lineHeight of 0 yields a single row instead of dividing.
                    if (lineHeight == 0) {
                                    return 1;
                    }
                    return (gridHeight - headerY) / (lineHeight + CalendarUtils.getNoticeIconHeight(context));
    }

    /**
     * 2 dp in pixels, computed once from the first context passed and shared statically.
     */
    private static int getSmallPadding(Context context) {
                    if (smallPaddingCache == -1) {
                                    smallPaddingCache = DensityUtils.dpToPixel(context, 2);
                    }
                    return smallPaddingCache;
    }

    /**
     * Adds the event to singleDayEvents only if it is not multi-day and lies wholly between
     * weekStartTime and weekEndTime. An event that starts before the week or ends after it is left
     * out, even if it overlaps. Items are cast to CalendarEvent, so the list must hold only that
     * type.
     */
    private void addSingleDayEvent(CalendarItem event) {
                    if (!isMultiDay((CalendarEvent) event)) {
                                    long start = weekStartTime;
                                    long end = weekEndTime;
                                    if (((CalendarEvent) event).getBegin() < start
                                                                    || ((CalendarEvent) event).getEnd() > end) {
                                                    return;
                                    }
                                    if (singleDayEvents == null) {
                                                    singleDayEvents = new ArrayList<CalendarItem>();
                                    }
                                    singleDayEvents.add((CalendarEvent) event);
                    }
    }

    /**
     * Checks that all three inputs are in 0..1, keeps the hue, and sets result[2] to 0.5·v·(2 - s)
     * and result[1] to v·s divided by 1 - |2·result[2] - 1|, capped at 1. For example, s 0.5 and v
     * 0.8 give result[2] = 0.6 and result[1] = 0.4 / 0.8 = 0.5.
     */
    private static float[] hslToHsv(float h, float s, float v) {

                    checkArgument(h >= 0.0f && h <= 1.0f);
                    checkArgument(s >= 0.0f && s <= 1.0f);
                    checkArgument(v >= 0.0f && v <= 1.0f);

                    float[] result = new float[3];

                    result[0] = h;

                    result[2] = 0.5f * v * (2.0f - s);
                    result[1] = v * s / (1.0f - Math.abs(result[2] * 2.0f - 1.0f));

                    result[1] = Math.min(result[1], 1.0f);

                    return result;
    }

    public static String getEditLabel() {
                    return editLabel;
    }

    public static AdapterFactory getFactory() {
                    return adapterFactory;
    }

    /**
     * Return the correct y position for the first line of text.
     * 
     * @return
     */
    private int getInitY() {
                    // y of the first event row: initial padding, plus the day number line height
                    // (descent minus ascent, rounded), plus 2 dp. With textSize 0 the number line
                    // is left out. For example, at density 2 with a 30 px number line: 10 + 30 + 4
                    // = 44.
                    if (headerDimension == -1) {
                                    headerDimension = DensityUtils.dpToPixel(getContext(), 2);
                    }
                    return (textSize == 0 ? getInitialPadding()
                                                    : (getInitialPadding() + (int) (this.dayPaint.descent()
                                                                            - this.dayPaint.ascent() + 0.5f))) + headerDimension;
    }

    public static String[] getLongPressItems() {
                    return longPressItems;
    }

    public static LongPressListener getLongPressListener() {
                    return longPressListener;
    }

    public static String getLongPressTitle() {
                    return longPressTitle;
    }

    public static HashMap<Integer, Boolean> getLunarDateDrawMap() {
                    if (lunarDateDrawMap == null) {
                                    lunarDateDrawMap = new HashMap<Integer, Boolean>();
                    }
                    return lunarDateDrawMap;
    }

    public static HashMap<Integer, String> getLunarDateMap() {
                    if (lunarDateMap == null) {
                                    lunarDateMap = new HashMap<Integer, String>();
                    }
                    return lunarDateMap;
    }

    public static String getNewEventLabel() {
                    return newEventLabel;
    }

    /**
     * Width of the colored side bar drawn for unfilled single-day events when eventBarColor is
     * set: 2 dp, cached statically.
     */
    private int getNonAlldayGap() {
                    if (nonAlldayGapCache == -1) {
                                    nonAlldayGapCache = DensityUtils.dpToPixel(getContext(), 2);
                    }
                    return nonAlldayGapCache;
    }

    /**
     * Returns today's column by comparing today's Julian day in the display zone with
     * firstJulianDay and the following weekDayCount - 1 days, or -1 when today is not in this row.
     * firstJulianDay is set by onDraw, so the answer follows the most recently drawn week.
     */
    private int getTodayIndex() {
                    todayTime.timezone = timezone;

                    todayTime.setToNow();
                    todayTime.normalize(true);

                    int todayJulianDay = Time.getJulianDay(todayTime.toMillis(false), todayTime.gmtoff);

                    int firstDay = firstJulianDay;

                    for (int dayIndex = 0; dayIndex < weekDayCount; dayIndex++) {
                                    if (todayJulianDay == firstDay) {
                                                    return dayIndex;
                                    }
                                    firstDay++;
                    }
                    return -1;
    }

    public static String getUntitledLabel() {
                    return untitledLabel;
    }

    public static int getWeekDayCount() {
                    return weekDayCount;
    }

    /**
     * Width of the week number strip as CalendarUtils reports it for the current showWeekNumber
     * setting. Every column position adds or subtracts it.
     */
    private int getWeekNumberSpacing() {
                    return CalendarUtils.getWeekNumberWidth(isShowWeekNumber());
    }

    public static int adjustColor(int color) {
                    // rgbToHsv gives hue, saturation and value in 0..1. For example, value 0.9
                    // with saturation 0.5 becomes saturation 0.65 and value 0.72 before hslToColor
                    // turns the three numbers back into a color.
                    float[] result = colorToHsv(color);

                    // Make very light colors a little more saturated and a little darker
                    if (result[2] > 0.79f) {
                                    result[1] *= 1.3f;
                                    result[1] = Math.min(result[1], 1.0f);
                                    result[2] *= 0.8f;
                    }

                    return hslToColor(result[0], result[1], result[2]);
    }

    /**
     * Checks the inputs. Zero saturation gives a gray of round(l·255) on every channel, so l 0.5
     * gives 128. Otherwise the inputs pass through hslToHsv and the result through hslToRgb.
     */
    public static int hslToColor(float h, float s, float l) {
                    checkArgument(h >= 0.0f && h <= 1.0f);
                    checkArgument(s >= 0.0f && s <= 1.0f);
                    checkArgument(l >= 0.0f && l <= 1.0f);

                    int color = 0;

                    if (s == 0.0f) {
                                    // achromatic color (gray scale)
                                    color = Math.round(l * 255.0f);
                                    color = Color.rgb(color, color, color);

                    } else {
                                    float[] hsv = hslToHsv(h, s, l);
                                    color = hslToRgb(hsv[0], hsv[1], hsv[2]);
                    }

                    return color;
    }

    /**
     * Checks if the row is free on the following days of the event.
     * 
     * @param eventPosition
     * @param eventDuration
     * @param firstDay
     * @return
     */
    private boolean isSpaceFree(int eventPosition, int eventDuration, int firstDay) {
                    // Tests row eventPosition on the event's later days, firstDay + 1 through
                    // firstDay + eventDuration - 1; the caller checks the first day. A day with no
                    // table entry lies past the week and ends the check as free. For example, a
                    // three-day event starting in column 5 checks column 6, finds no entry for the
                    // next day, and returns true.
                    int dayOrdinal = 1;
                    while (dayOrdinal < eventDuration) {
                                    SparseBooleanArray dayData = spaceMatrix.get(firstDay + dayOrdinal);
                                    if (dayData == null) {
                                                    return true;
                                    } else if (dayData.get(eventPosition)) {
                                                    return false;
                                    }
                                    dayOrdinal += 1;
                    }
                    return true;
    }

    /**
     * Converts HSL to RGB. q is l·(1 + s) below half lightness and l + s - l·s otherwise, p = 2l -
     * q, and each channel samples hueToRgb a third of a turn apart. For example, h 0, s 1 and l
     * 0.5 give q 1 and p 0, so red is 255, green 0 and blue 0.
     */
    public static int hslToRgb(float h, float s, float l) {

                    checkArgument(h >= 0.0f && h <= 1.0f);
                    checkArgument(s >= 0.0f && s <= 1.0f);
                    checkArgument(!(l < 0.0f) && !(l > 1.0f));

                    int color = 0;

                    if (s == 0.0f) {
                                    // achromatic color (gray scale)
                                    color = Math.round(l * 255.0f);
                                    color = Color.rgb(color, color, color);

                    } else {
                                    float q = (l < 0.5f) ? l * (1.0f + s) : l + s - l * s;
                                    float p = 2.0f * l - q;
                                    int r = Math.round(hueToRgb(p, q, h + 0.3333333f) * 255.0f);
                                    int g = Math.round(hueToRgb(p, q, h) * 255.0f);
                                    int b = Math.round(hueToRgb(p, q, h - 0.3333333f) * 255.0f);
                                    color = Color.rgb(r, g, b);
                    }

                    return color;
    }

    /**
     * All-day events always count as multi-day. Timed events are compared in the display zone: a
     * different day of the month means multi-day, unless the end is exactly midnight one Julian
     * day after the start. The same day of the month in a different month or year also counts as
     * multi-day. For example, 22:00 on the 5th to 00:00 on the 6th is single-day, while 10:00 on
     * the 5th to 10:00 on the 6th is multi-day.
     */
    private boolean isMultiDay(CalendarEvent event) {
                    if (event.isAllday()) {
                                    return true;
                    }
                    // Both Times are created together, so checking one of them is enough.
                    if (tmpStartTime == null) {
                                    tmpStartTime = new Time(timezone);
                                    tmpEndTime = new Time(timezone);
                    }
                    tmpStartTime.timezone = timezone;
                    tmpEndTime.timezone = timezone;
                    tmpStartTime.set(event.getBegin());
                    tmpEndTime.set(event.getEnd());
                    if (tmpStartTime.monthDay != tmpEndTime.monthDay) {
                                    // Different month days
                                    if (tmpEndTime.hour == 0 && tmpEndTime.minute == 0) {
                                                    // Ending at midnight of the next day still counts as one day
                                                    int startDay = Time.getJulianDay(tmpStartTime.toMillis(true),
                                                                                    tmpStartTime.gmtoff);
                                                    int dayCount = Time.getJulianDay(tmpEndTime.toMillis(true),
                                                                                    tmpEndTime.gmtoff) - startDay;
                                                    if (dayCount == 1) {
                                                                    return false;
                                                    }
                                    }
                                    return true;
                    }
                    if (tmpStartTime.month != tmpEndTime.month || tmpStartTime.year != tmpEndTime.year) {
                                    // Different month
                                    return true;
                    }
                    return false;
    }

    /**
     * Increment elements of an integer array in a range between given indexes.
     * 
     * @param range
     * @param startPos
     * @param endPos
     */
    private void incrementRange(int[] range, int startPos, int endPos) {
                    // Adds one to range[startPos..endPos], clipping endPos to the array. For
                    // example, with length 7, start 5 and end 8, it touches indexes 5 and 6.
                    // startPos is not clipped, so callers must pass a start inside the array.
                    if (range == null) {
                                    return;
                    }
                    if (endPos > range.length - 1) {
                                    endPos = range.length - 1;
                    }
                    for (int i = startPos; i <= endPos; i++) {
                                    range[i]++;
                    }
    }

    private EventLayout measureEvent(StaticLayout bufferedLayout, int eventAtTop, int j,
                                    EventLayout initialLayout) {
                    // Walks the layout's lines from eventAtTop. It stops when a line would pass
                    // gridHeight, when the line index reaches layoutMode (1 in single-line mode
                    // 0), or when row j + i reaches maxRows. fits means one line; complete means
                    // it stopped before the last line. Example: eventAtTop 40, three 20 px lines,
                    // layoutMode 2, ample grid and rows. At i = 2 the mode limit stops it with
                    // height 80, lineCount 2 and fits false.
                    if (initialLayout == null) {
                                    initialLayout = new EventLayout();
                    }
                    initialLayout.reset();

                    int lineCount = bufferedLayout.getLineCount();
                    boolean noLayoutFits = isSingleLineMode(layoutMode);

                    int totalHeight = eventAtTop;

                    for (int i = 0; i < lineCount; i++) {
                                    int nextHeight = totalHeight + (bufferedLayout.getLineDescent(i)
                                                                    - bufferedLayout.getLineAscent(i));

                                    if (nextHeight > gridHeight || (noLayoutFits ? i == 1 : i == layoutMode)
                                                                    || j + i >= maxRows) {

                                                    initialLayout.height = totalHeight;

                                                    if (i <= 1) {
                                                                    initialLayout.fits = true;
                                                                    initialLayout.lineCount = 1;
                                                    } else {
                                                                    initialLayout.fits = false;
                                                                    initialLayout.lineCount = i;
                                                    }
                                                    initialLayout.complete = true;
                                                    break;
                                    }
                                    totalHeight = nextHeight;
                    }

                    if (!initialLayout.complete) {
                                    initialLayout.fits = lineCount <= 1 ? true : false;
                                    initialLayout.lineCount = lineCount;
                    }

                    initialLayout.height = totalHeight;

                    // The height never drops below eventMinHeight past eventAtTop, so even an
                    // empty layout reserves one title line.
                    if (totalHeight <= eventAtTop + eventMinHeight) {
                                    initialLayout.height = eventAtTop + eventMinHeight;
                    }

                    return initialLayout;
    }

    /**
     * Starts each draw with every row free on every day of the week, keyed from firstJulianDay.
     * onDraw must therefore set firstJulianDay, gridHeight and the text sizes before calling it.
     * maxRows is recomputed first because the row arrays and all fit tests depend on it. The new
     * count arrays drop the previous draw's totals.
     */
    private void resetSpaceMatrix() {
                    spaceMatrix = new HashMap<Integer, SparseBooleanArray>();
                    // true means the row is taken
                    maxRows = getMaxRows(getContext());
                    int dayIndex = firstJulianDay;
                    int numDays = weekDayCount;
                    for (int dayOrdinal = 0; dayOrdinal < numDays; dayOrdinal++) {
                                    SparseBooleanArray dayData = new SparseBooleanArray();
                                    for (int offset = 0; offset < maxRows; offset++) {
                                                    dayData.put(offset, false);
                                    }
                                    spaceMatrix.put(dayIndex, dayData);
                                    dayIndex++;
                    }
                    hiddenEventCounts = new int[numDays];
                    shownEventCounts = new int[numDays];
    }

    /**
     * Throws IllegalArgumentException, with no message, when the condition is false. The color
     * helpers use it to reject inputs outside their ranges.
     */
    public static void checkArgument(final boolean expression) {
                    if (!expression) {
                                    throw new IllegalArgumentException();
                    }
    }

    /**
     * Apply text size to set day number.
     */
    private void applyTextSize() {
                    dayPaint.setTextSize(textSize);
    }

    /**
     * One-pixel stroke in a fixed light gray for the grid. darkTheme does not change it.
     */
    private void setupGridPaint() {
                    // Setup the grid paint
                    gridPaint.setDither(true);
                    gridPaint.setStyle(Style.STROKE);
                    gridPaint.setStrokeWidth(1);
                    gridPaint.setColor(0xffe8e8e8);
    }

    /**
     * Splits the packed color into 0..255 channels for rgbToHsv and returns hue, saturation and
     * value, each in 0..1.
     */
    private static float[] colorToHsv(int color) {
                    float[] result = new float[3];
                    rgbToHsv(Color.red(color), Color.green(color), Color.blue(color), result);
                    return result;
    }

    public static boolean isDarkTheme() {
                    return darkTheme;
    }

    /**
     * Returns the x position of the left side for the given day of the week.
     * 
     * @param dayIndex
     * @return
     */
    private int getColumnX(int dayIndex) {
                    // Left edge of column dayIndex. Left-to-right spreads the width without the
                    // strip over weekDayCount columns and shifts it right by the strip.
                    // Right-to-left counts whole cell widths back from the strip on the right. For
                    // example, with width 720, a 20 px strip and 100 px cells: left-to-right
                    // dayIndex 3 gives 3·700/7 + 20 = 320; right-to-left dayIndex 0 gives 720 - 20
                    // - 100 = 600, and dayIndex -1 gives 700, the right edge of column 0.
                    int viewWidth = (int) getWidth();
                    if (showWeekNumber) {
                                    viewWidth -= getWeekNumberSpacing();
                    }

                    int offset = 0;
                    if (rtl) {
                                    offset = getWidth() - getWeekNumberSpacing() - (dayIndex + 1) * getCellWidth();
                    } else {
                                    // Multiplying before dividing spreads the rounding across the
                                    // columns. The right-to-left branch uses the truncated
                                    // getCellWidth instead, so the two directions can place edges
                                    // a few pixels apart.
                                    offset = (int) (dayIndex * (viewWidth) / weekDayCount);
                                    offset += getWeekNumberSpacing();
                    }
                    return offset;
    }

    public static void setAdapterFactory(AdapterFactory adapterFactory) {
                    WeekView.adapterFactory = adapterFactory;
    }

    public static void setDarkTheme(boolean darkTheme) {
                    WeekView.darkTheme = darkTheme;
    }

    public static void setEditLabel(String editLabel) {
                    WeekView.editLabel = editLabel;
    }

    public static void setEventController(EventController eventController) {
                    WeekView.eventController = eventController;
    }

    public static void setLongPressItems(String[] longPressItems) {
                    WeekView.longPressItems = longPressItems;
    }

    public static void setLongPressListener(LongPressListener longPressListener) {
                    WeekView.longPressListener = longPressListener;
    }

    public static void setLongPressTitle(String longPressTitle) {
                    WeekView.longPressTitle = longPressTitle;
    }

    public static void setNewEventLabel(String newEventLabel) {
                    WeekView.newEventLabel = newEventLabel;
    }

    /**
     * Static, so it changes column layout for every WeekView from their next draw on.
     */
    public static void setShowWeekNumber(boolean showWeekNumber) {
                    WeekView.showWeekNumber = showWeekNumber;
    }

    public static void setUntitledLabel(String untitledLabel) {
                    WeekView.untitledLabel = untitledLabel;
    }

    /**
     * Draw indication for today as an outline around the cell.
     * 
     * @param canvas
     */
    private void drawTodayUnderline(Canvas canvas) {
                    if (highlightDest == null) {
                                    highlightDest = new Rect();
                    }
                    // Insets the outline by half the stroke on each side so the full stroke stays
                    // inside the cell. For example, with stroke 4 the top is 1 + 2 = 3 and the
                    // bottom is gridHeight - 2.
                    highlightDest.top = topMargin + todayStrokeWidth / 2;
                    highlightDest.bottom = gridHeight - (int) Math.ceil(todayStrokeWidth / 2f);
                    highlightPaint.setStyle(Style.STROKE);
                    highlightPaint.setStrokeWidth(todayStrokeWidth);

                    highlightDest.left = getColumnX(todayIndex) + todayStrokeWidth / 2;
                    // The right edge is the next column's left edge in left-to-right, and
                    // getColumnX(todayIndex - 1) in right-to-left, where the columns run leftward.
                    if (CalendarView.isRtl()) {
                                    highlightDest.right = getColumnX(todayIndex - 1)
                                                                    - (int) Math.ceil(todayStrokeWidth / 2f);
                    } else {
                                    highlightDest.right = getColumnX(todayIndex + 1)
                                                                    - (int) Math.ceil(todayStrokeWidth / 2f);
                    }

                    highlightPaint.setColor(todayColor);
                    canvas.drawRect(highlightDest, highlightPaint);
                    // FILL is restored because drawTodayFill and the pressed and event drawing
                    // that follow use highlightPaint or expect filled shapes.
                    highlightPaint.setStyle(Style.FILL);
    }

    /**
     * Standard RGB to HSV on channels scaled to 0..1. Value is the largest channel, saturation is
     * delta divided by that maximum, and hue is the sector formula divided by 6 so it falls in
     * 0..1. For example, r 255, g 128, b 0 gives saturation 1, value 1 and hue 0.502 / 6 ≈ 0.084.
     * Grays get hue and saturation 0.
     */
    public static void rgbToHsv(int r, int g, int b, float[] result) {

                    checkArgument(r > -1 && r < 256);
                    checkArgument(g > -1 && g < 256);
                    checkArgument(b > -1 && b < 256);

                    float r1 = r / 255.0f;
                    float g1 = g / 255.0f;
                    float b1 = b / 255.0f;

                    float vmax = Math.max(r1, Math.max(g1, b1));
                    float vmin = Math.min(r1, Math.min(g1, b1));

                    float v = vmax;
                    float h;
                    float s;

                    if (vmax == vmin) {
                                    h = s = 0.0f;
                    } else {
                                    float delta = vmax - vmin;
                                    s = delta / vmax;

                                    if (vmax == r1) {
                                                    // Adding 6 when green is below blue keeps
                                                    // red-dominant hues from going negative. After the
                                                    // division by 6 they land just below 1.
                                                    h = (g1 - b1) / delta + (g1 < b1 ? 6 : 0);
                                    } else if (vmax == g1) {
                                                    h = (b1 - r1) / delta + 2;
                                    } else {
                                                    h = (r1 - g1) / delta + 4;
                                    }
                                    h /= 6;
                    }

                    result[0] = h;
                    result[1] = s;
                    result[2] = v;
    }

    /**
     * Converts sp to pixels with the given context's display metrics and stores the result
     * statically for all rows. Each view applies it on its next draw, because lastTextSize then
     * differs.
     */
    public static void setEventTextSize(Context context, int eventTextSize) {
                    textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, eventTextSize,
                                                    context.getResources().getDisplayMetrics());
    }

    /**
     * Draw event title.
     * 
     * @param bufferedLayout
     * @param rect
     * @param textBounds
     * @param freeHeight
     * @param canvas
     * @param allDay
     * @param indentSingleOnly
     */
    private void drawEventText(StaticLayout bufferedLayout, Rect rect, Rect textBounds,
                                    int freeHeight, Canvas canvas, boolean allDay, boolean indentSingleOnly) {

                    // rect is the area to draw in, and textBounds only supplies the clip height.
                    // rect is overwritten with local clip coordinates, so callers pass a scratch
                    // Rect such as savedBounds.
                    int width = rect.right - rect.left;
                    int height = rect.bottom - rect.top;

                    if (bufferedLayout == null) {
                                    return;
                    }

                    int layoutHeight;
                    layoutHeight = bufferedLayout.getHeight();

                    // -1 means use the whole layout height. The value is then capped at rect's
                    // height, and 0 draws nothing.
                    if (freeHeight == -1) {
                                    freeHeight = layoutHeight;
                    }

                    if (freeHeight > rect.height()) {
                                    freeHeight = rect.height();
                    }

                    if (freeHeight == 0) {
                                    return;
                    }

                    // Skips text whose band lies wholly outside eventTop to eventBottom, the
                    // fields the calling draw method just set.
                    if (rect.top > eventBottom || (rect.top + freeHeight < eventTop)) {
                                    return;
                    }

                    canvas.save();

                    int voffset = 0;

                    // allDay centers the text vertically. For example, a rect height of 36 and a
                    // freeHeight of 30 shift the text down 3 px.
                    if (allDay) {
                                    voffset = (height - freeHeight) / 2;
                    }

                    if (eventPadding == -1) {
                                    eventPadding = DensityUtils.dpToPixel(getContext(), 2);
                    }

                    // Right-to-left starts at rect.left with no indent and relies on
                    // ALIGN_OPPOSITE in the layout. Left-to-right indents by eventPadding, doubled
                    // for events with a side bar, and narrows the width to match.
                    if (CalendarView.isRtl()) {
                                    canvas.translate(rect.left, rect.top + voffset);
                    } else {
                                    canvas.translate(
                                                                    rect.left + (indentSingleOnly ? eventPadding * 2 : eventPadding),
                                                                    rect.top + voffset);

                                    width -= indentSingleOnly ? eventPadding * 2 : eventPadding;
                    }

                    // After the translate, the clip is expressed in local coordinates starting at
                    // 0,0.
                    rect.left = 0;
                    rect.right = width;
                    rect.top = 0;
                    rect.bottom = textBounds.height();

                    canvas.clipRect(rect);

                    bufferedLayout.draw(canvas);
                    canvas.restore();
    }

    /**
     * Converts sp to pixels for event titles and stores the result statically. updateTextSizes
     * applies it on each view's next draw.
     */
    public static void setHeaderTextSize(Context context, int headerTextSize) {
                    titleTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                                                    headerTextSize, context.getResources().getDisplayMetrics());
    }

    /**
     * Draws the title of a multiple day event.
     * 
     * @param bufferedLayout
     * @param rect
     * @param lineHeight
     * @param isContinuingLeft
     * @param isContinuingRight
     * @param canvas
     */
    private void drawMultiDayText(StaticLayout bufferedLayout, Rect rect, int lineHeight,
                                    boolean isContinuingLeft, boolean isContinuingRight, Canvas canvas) {
                    // Draws the title of a bar that continues past the week. On a continued side
                    // the text is shifted in by half the rect's height so it clears the bar's end
                    // shape.
                    int width = rect.right - rect.left;
                    if (bufferedLayout == null) {
                                    return;
                    }
                    int temHeight = 0;
                    temHeight = bufferedLayout.getHeight();
                    // -1 keeps the layout's own height. Any other value replaces it and is then
                    // capped at rect's height.
                    if (lineHeight != -1) {
                                    temHeight = lineHeight;
                    }
                    if (temHeight > rect.height()) {
                                    temHeight = rect.height();
                    }

                    if (temHeight == 0) {
                                    return;
                    }

                    // Same culling test as drawEventText, using the caller's eventTop and
                    // eventBottom.
                    if (rect.top > eventBottom || (rect.top + temHeight < eventTop)) {
                                    return;
                    }

                    canvas.save();

                    int voffset = 0;

                    // Moves the text down by the layout's top and bottom padding combined.
                    voffset = bufferedLayout.getTopPadding();
                    voffset += bufferedLayout.getBottomPadding();

                    // Right-to-left shifts only for a bar that continues right but not left;
                    // left-to-right shifts for any bar continuing left. For example, a 36 px high
                    // bar is shifted by 18 px. Otherwise the left-to-right text starts
                    // eventLeftOffset in.
                    if (rtl) {
                                    if (isContinuingRight && isContinuingLeft) {
                                                    canvas.translate(rect.left, rect.top + voffset);
                                    } else if (isContinuingRight) {
                                                    canvas.translate(rect.left + rect.height() / 2, rect.top + voffset);
                                    } else if (isContinuingLeft) {
                                                    canvas.translate(rect.left, rect.top + voffset);
                                    } else {
                                                    canvas.translate(rect.left, rect.top + voffset);
                                    }
                    } else {
                                    if (isContinuingLeft) {
                                                    canvas.translate(rect.left + rect.height() / 2, rect.top + voffset);
                                    } else {
                                                    canvas.translate(rect.left + eventLeftOffset, rect.top + voffset);
                                    }
                    }

                    // The clip uses the lineHeight argument as its height.
                    rect.left = 0;
                    rect.top = 0;
                    rect.right = width;
                    rect.bottom = lineHeight;

                    canvas.clipRect(rect);

                    bufferedLayout.draw(canvas);
                    canvas.restore();
    }

    /**
     * Draw highlight at today circle.
     * 
     * @param canvas
     */
    private void drawTodayCircle(Canvas canvas) {

                    // Mode 2 draws a filled circle behind today's number, with a radius of 0.6 of
                    // the number line height, centered on the number. For example, with a 30 px
                    // line and a number 20 px wide: radius 18, horizontal offset (36 - 20) / 2 =
                    // 8, so the center is 10 px right of where the number starts. The vertical
                    // offset is (36 - 30) / 2 = 3.
                    if (textSize == 0) {
                                    return;
                    }
                    dayPaint.setTextSize(textSize);

                    if (currentTime == null) {
                                    currentTime = new Time(timezone);
                    }
                    currentTime.setToNow();

                    if (textBounds == null) {
                                    textBounds = new Rect();
                    }
                    TextMeasureUtils.getTextBounds(dayPaint, dayLabels[todayIndex], textBounds);
                    int centerCircleX;
                    // In right-to-left the number is right-aligned in its cell, so its start is
                    // the cell's right edge minus padding minus its width.
                    if (CalendarView.isRtl()) {
                                    centerCircleX = getColumnX(todayIndex) - getInitialPadding()
                                                                    - textBounds.width() + getCellWidth();
                                    // textBounds.left adds the glyph's side bearing so the circle
                                    // follows the inked digits rather than the pen position.
                                    centerCircleX += textBounds.left;
                    } else {
                                    centerCircleX = getColumnX(todayIndex) + getInitialPadding();
                                    centerCircleX += textBounds.left;
                    }

                    int displayTextHeight = (int) (dayPaint.descent() - dayPaint.ascent() + 0.5f);

                    if (highlightDest == null) {
                                    highlightDest = new Rect();
                    }
                    int centerCircleY = getInitialPadding();
                    int radius = (int) (displayTextHeight * 0.6);
                    int diameter = radius * 2;
                    float offset = (diameter - textBounds.width()) / 2;
                    float circleX = centerCircleX - (offset < 0 ? 0 : offset) + radius;
                    offset = (diameter - displayTextHeight) / 2;
                    float circleY = centerCircleY - (offset < 0 ? 0 : offset) + radius;
                    // The paint is built once, but its color is set on every call because
                    // todayColor is static and can change.
                    if (todayCirclePaint == null) {
                                    todayCirclePaint = new Paint();
                                    todayCirclePaint.setFakeBoldText(true);
                                    todayCirclePaint.setAntiAlias(true);
                                    todayCirclePaint.setTextAlign(Align.CENTER);
                                    todayCirclePaint.setStyle(Style.FILL);
                    }
                    todayCirclePaint.setColor(todayColor);

                    canvas.drawCircle(circleX, circleY, radius, todayCirclePaint);
    }

    /**
     * Fills the parent with weight 1, so each week row in a vertical LinearLayout gets an equal
     * share. getCellHeight's split of the parent height matches that.
     */
    private void initLayoutParams() {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT);
                    params.weight = 1.0f;
                    setLayoutParams(params);
    }

    /**
     * Draws currently pressed cell.
     * 
     * @param canvas
     */
    public void drawPressedCell(Canvas canvas) {
                    // Tints the pressed column with selectionColor at alpha 128 over its full
                    // height. While pressed is true, it also draws a plus sign in the middle of
                    // the column.
                    if (pressedIndex == -1) {
                                    return;
                    }
                    titlePaint.setColor(selectionColor);
                    titlePaint.setAlpha(selectionAlpha);
                    Rect rect = new Rect();
                    rect.left = getColumnX(pressedIndex);
                    rect.right = rect.left + getCellWidth();
                    rect.top = 0;
                    rect.bottom = gridHeight;
                    canvas.drawRect(rect, titlePaint);
                    if (pressed) {
                                    titlePaint.setColor(0xff000000);
                                    titlePaint.setStrokeWidth(strokeWidth);
                                    int cellSize = rect.right - rect.left;
                                    int centerX = rect.left + cellSize / 2;
                                    int centerY = rect.top + rect.height() / 2;
                                    int maxSize = Math.min(rect.height(), cellSize);
                                    // The sign is at most plusSignSize and leaves eventInset on
                                    // each side. For example, a 100 by 300 cell with inset 8 and
                                    // size 32 gives a 32 px sign with margins 34 horizontally and
                                    // 134 vertically.
                                    int signSize = Math.min(maxSize - 2 * eventInset, plusSignSize);
                                    int verticalMargin = (rect.height() - signSize) / 2;
                                    int horizontalMargin = (cellSize - signSize) / 2;
                                    canvas.drawLine(rect.left + horizontalMargin, centerY, rect.right - horizontalMargin,
                                                                    centerY, titlePaint);
                                    canvas.drawLine(centerX, rect.top + verticalMargin, centerX,
                                                                    rect.bottom - verticalMargin, titlePaint);
                    }
    }

    /**
     * A value of 0 or more overrides the parent-derived height; a negative value goes back to it.
     */
    public void setCellHeight(int newHeight) {
                    cellHeight = newHeight;
    }

    public void drawLunarDates(Canvas canvas) {

                    // Draws lunar "month.day" labels in gray at 70% size in each cell's top
                    // trailing corner. The first column always gets one; other columns get one
                    // only where a lunar month begins. Labels and month-start marks are computed
                    // once per Julian day with LunarCalendar and kept in the static maps. dayPaint
                    // keeps the smaller size afterwards, and drawOverflowCounts, which onDraw
                    // calls next, restores it.
                    if (textSize == 0) {
                                    return;
                    }
                    if (showLunarDates) {
                                    double textSize = WeekView.textSize * 0.7;
                                    dayPaint.setTextSize((float) textSize);
                                    int i = 0;
                                    int x = this.firstJulianDay;
                                    // A UTC Time turns the Julian day back into year, month and
                                    // day without zone shifts. Adding one to Time's 0-based month
                                    // gives LunarCalendar a 1-based month.
                                    Time time = new Time("UTC");
                                    Rect rect = null;

                                    for (; i < weekDayCount; i++) {
                                                    int xCoordinate = 0;
                                                    if (CalendarView.isRtl()) {
                                                                    // Left-to-right anchors at the cell's right edge
                                                                    // minus padding and subtracts the measured width to
                                                                    // right-align. Right-to-left starts at the cell's
                                                                    // left edge plus padding.
                                                                    xCoordinate = getColumnX(i) + textPadding;
                                                    } else {
                                                                    xCoordinate = getColumnX(i + 1) - textPadding;
                                                    }
                                                    String lunar = getLunarDateMap().get(x);

                                                    time.setJulianDay(x);
                                                    time.normalize(true);

                                                    if (lunar == null) {
                                                                    LunarCalendar lc = LunarCalendar.getInstance();
                                                                    lc.setSolarDate(time.year, time.month + 1, time.monthDay);
                                                                    lunar = String.valueOf(lc.getLunarMonth()) + "."
                                                                                                    + String.valueOf(lc.getLunarDay());
                                                                    getLunarDateMap().put(x, lunar);
                                                                    if (lc.getLunarDay() == 1) {
                                                                                    getLunarDateDrawMap().put(x, true);
                                                                    }
                                                    }

                                                    // Drawn when i is 0 or the day is marked in
                                                    // lunarDateDrawMap. The mark is only set when a
                                                    // label is first computed, and it stays in the
                                                    // static map for later draws.
                                                    if (!(i != 0 && getLunarDateDrawMap().get(x) == null)) {
                                                                    dayPaint.setColor(Color.GRAY);
                                                                    if (CalendarView.isRtl()) {
                                                                                    canvas.drawText(lunar, xCoordinate, (getInitialPadding() + textHeight),
                                                                                                                    dayPaint);
                                                                    } else {
                                                                                    if (rect == null) {
                                                                                                    rect = new Rect();
                                                                                    }
                                                                                    TextMeasureUtils.getTextBounds(dayPaint, lunar, rect);
                                                                                    canvas.drawText(lunar, xCoordinate - rect.width(),
                                                                                                                    (getInitialPadding() + textHeight), dayPaint);
                                                                    }
                                                    }
                                                    x++;
                                    }
                    }
    }

    /**
     * Fills isInMonth and dayLabels by walking weekTime forward one day at a time from
     * weekStartTime. It then rebuilds multiDayEvents from monthData, keeping any event that
     * overlaps the week and that isMultiDay accepts. loadSingleDayEvents builds the single-day
     * list next, and in five-line mode countEventDays tallies events per day.
     */
    public void loadMonthEvents() {

                    if (monthData == null) {
                                    monthData = MonthFragment.monthEvents;
                    }

                    multiDayEvents = null;

                    if (isInMonth == null) {
                                    isInMonth = new boolean[weekDayCount];
                    }

                    weekTime.set(weekStartTime);

                    if (dayLabels == null) {
                                    dayLabels = new String[weekDayCount];
                    }

                    for (int i = 0; i < weekDayCount; i++) {
                                    // normalize carries monthDay past the month's end into the
                                    // next month, so a week that spans two months gets correct
                                    // labels.
                                    isInMonth[i] = (weekTime.month == month);
                                    dayLabels[i] = String.valueOf(weekTime.monthDay);
                                    weekTime.monthDay += 1;
                                    weekTime.normalize(true);
                    }

                    if (monthData != null && monthData.size() > 0) {
                                    for (CalendarItem event : monthData) {
                                                    // An event is dropped only if it begins after the
                                                    // week ends or ends before the week starts, so bars
                                                    // that begin last month or end next week are kept.
                                                    boolean startsAfterWeek = (((CalendarEvent) event).getBegin() > weekEndTime);
                                                    boolean endsBeforeWeek = (((CalendarEvent) event).getEnd() < weekStartTime);

                                                    if (!(startsAfterWeek || endsBeforeWeek)
                                                                                    && isMultiDay((CalendarEvent) event)) {

                                                                    if (multiDayEvents == null) {
                                                                                    multiDayEvents = new ArrayList<CalendarItem>();
                                                                    }
                                                                    multiDayEvents.add((CalendarEvent) event);
                                                    }
                                    }

                    }

                    checkMonthEvents();
                    loadSingleDayEvents();
                    if (isFiveLineMode(layoutMode)) {
                                    countEventDays();
                    }
    }

    /**
     * Draws every overlapping multi-day event in list order, and that order decides which events
     * get the upper rows. The layout cache is recreated at the list's size on each call, empty
     * titles are replaced by untitledLabel, and headerY is passed as the y of row 0.
     */
    public void drawMultiDayEvents(Canvas canvas) {
                    if (multiDayEvents == null) {
                                    return;
                    }
                    if (multiDayEvents != null) {
                                    titlePaint.setColor(eventTextColor);
                                    CalendarEvent event;

                                    multiDayLayouts = null;
                                    int size = multiDayEvents != null ? multiDayEvents.size() : 0;
                                    multiDayLayouts = new StaticLayout[size];

                                    for (int i = 0; i < size; i++) {
                                                    if (multiDayEvents == null) {
                                                                    return;
                                                    }
                                                    if (multiDayEvents.size() > i) {
                                                                    event = (CalendarEvent) (multiDayEvents.get(i));
                                                                    eventTitle = event.getTitle();
                                                                    if (TextUtils.isEmpty(eventTitle)) {
                                                                                    eventTitle = untitledLabel;
                                                                    }

                                                                    drawMultiDayEvent(canvas, i, event, eventTitle, headerY);
                                                    }
                                    }
                    }
    }

    /**
     * Rebuilds singleDayEvents from monthData through addSingleDayEvent and sorts them by start
     * time with EventComparator, so earlier events claim upper rows in drawSingleDayEvents. An
     * exception from the sort is ignored, and drawing uses the list as it stands.
     */
    public void loadSingleDayEvents() {

                    singleDayEvents = null;

                    if (monthData != null && monthData.size() > 0) {
                                    for (CalendarItem event : monthData) {
                                                    addSingleDayEvent(event);
                                    }
                                    if (singleDayEvents != null) {
                                                    try {
                                                                    Collections.sort(singleDayEvents, new EventComparator());
                                                    } catch (Exception e) {

                                                    }

                                    }
                    }

    }

    /**
     * Right-to-left counterpart of drawWeekBackground, which calls it in that mode. It paints the
     * week number strip at the right end, then, in six-week layouts, shades the days that fall
     * outside the month.
     */
    public void drawWeekNumberBackground(Canvas canvas) {
                    if (isShowWeekNumber()) {
                                    if (weekNumberRect == null) {
                                                    weekNumberRect = new Rect();
                                    }
                                    weekNumberRect.left = viewWidth - getWeekNumberSpacing();
                                    weekNumberRect.right = viewWidth;
                                    weekNumberRect.top = 0;
                                    weekNumberRect.bottom = gridHeight;

                                    if (darkTheme) {
                                                    backgroundPaint.setColor(0xff353435);
                                    } else {
                                                    backgroundPaint.setColor(0xffffffff);
                                    }

                                    canvas.drawRect(weekNumberRect, backgroundPaint);
                    }

                    // Shade the days outside the current month
                    if (CalendarView.getNumOfWeeks() == 6) {
                                    weekRowRect.top = topMargin;
                                    weekRowRect.bottom = gridHeight;
                                    // Week starts in the previous month
                                    if (!isInMonth[0]) {
                                                    int i;
                                                    // i becomes the first in-month column. In
                                                    // right-to-left, getColumnX(i - 1) is that column's
                                                    // right edge, so everything between it and the strip
                                                    // belongs to the previous month. For example, with
                                                    // width 720, a 20 px strip, 100 px cells and i 2,
                                                    // the shade runs from 500 to 700 and the plain
                                                    // background from 0 to 500.
                                                    for (i = 0; i < isInMonth.length; i++) {
                                                                    if (isInMonth[i]) {
                                                                                    break;
                                                                    }
                                                    }
                                                    weekRowRect.right = viewWidth - getWeekNumberSpacing();
                                                    weekRowRect.left = getColumnX(i - 1);

                                                    backgroundPaint.setColor(secondaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);

                                                    weekRowRect.left = 0;
                                                    weekRowRect.right = getColumnX(i - 1);

                                                    backgroundPaint.setColor(primaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);

                                                    // Week ends in the next month
                                    } else if (!isInMonth[isInMonth.length - 1]) {
                                                    int i;
                                                    for (i = (isInMonth.length - 1); i >= 0; i--) {
                                                                    if (isInMonth[i]) {
                                                                                    break;
                                                                    }
                                                    }
                                                    // After the increment, i is the first column of the
                                                    // next month. getColumnX(i - 1) is its right edge,
                                                    // so the in-month columns to the right stay plain
                                                    // and the rest to the left is shaded.
                                                    i++;
                                                    weekRowRect.right = viewWidth - getWeekNumberSpacing();
                                                    weekRowRect.left = getColumnX(i - 1);

                                                    backgroundPaint.setColor(primaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);

                                                    weekRowRect.left = 0;
                                                    weekRowRect.right = getColumnX(i - 1);

                                                    backgroundPaint.setColor(secondaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);
                                                    // Full row.
                                    } else {
                                                    weekRowRect.right = viewWidth - getWeekNumberSpacing();
                                                    weekRowRect.left = 0;
                                                    backgroundPaint.setColor(primaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);
                                    }
                    }
    }

    /**
     * Writes "+N" in gray at 70% size in the trailing top corner of each column where N events
     * were hidden. When lunar dates are on, it leaves the corner to the lunar label on the first
     * column and on lunar month starts, mirroring drawLunarDates' test. For example,
     * hiddenEventCounts[4] of 3 draws "+3" right-aligned at padding distance from column 4's right
     * edge in left-to-right.
     */
    public void drawOverflowCounts(Canvas canvas) {
                    if (textSize == 0) {
                                    return;
                    }
                    double textSize = WeekView.textSize * 0.7;
                    dayPaint.setTextSize((float) textSize);

                    Rect rect = null;

                    StringBuilder builder = new StringBuilder();

                    int day = this.firstJulianDay;
                    // day advances with i, so the lunar lookup reads the Julian day of the same
                    // column.
                    for (int i = 0; i < 7; i++) {
                                    // Draw overflow count where no lunar date is shown
                                    if (!showLunarDates || (i != 0 && getLunarDateDrawMap().get(day) == null)) {
                                                    int count = hiddenEventCounts[i];
                                                    if (count > 0) {
                                                                    builder.setLength(0);
                                                                    int xCoordinate = 0;
                                                                    // The anchor is the cell's right edge in
                                                                    // left-to-right and getColumnX(i) in right-to-left;
                                                                    // both are then moved in by textPadding before the
                                                                    // measured width is applied.
                                                                    if (CalendarView.isRtl()) {
                                                                                    xCoordinate = getColumnX(i);
                                                                    } else {
                                                                                    xCoordinate = getColumnX(i + 1);
                                                                    }
                                                                    xCoordinate = xCoordinate - textPadding;
                                                                    builder.append("+").append(count);
                                                                    if (rect == null) {
                                                                                    rect = new Rect();
                                                                    }
                                                                    TextMeasureUtils.getTextBounds(dayPaint, builder.toString(), rect);
                                                                    dayPaint.setColor(Color.GRAY);
                                                                    if (CalendarView.isRtl()) {
                                                                                    canvas.drawText(builder.toString(), xCoordinate + rect.width(),
                                                                                                                    (getInitialPadding() + textHeight), dayPaint);
                                                                    } else {
                                                                                    canvas.drawText(builder.toString(), xCoordinate - rect.width(),
                                                                                                                    (getInitialPadding() + textHeight), dayPaint);
                                                                    }
                                                    }
                                    }
                                    day++;
                    }
                    dayPaint.setTextSize(WeekView.textSize);
    }

    /**
     * Only reapplies the layout params. It does not reload events or invalidate.
     */
    public void refreshLayout() {
                    resetLayout();
    }

    /**
     * Places one single-day event in its start day's column. It takes the first free row, measures
     * the title, caps the line count by layoutMode and by conflicts, and marks those rows taken.
     * It then draws a fill, a side bar or nothing behind the title. cornerRadius is the y of row 0
     * (headerY), and index picks the layout cache slot.
     */
    public void drawSingleDayEvent(Canvas canvas, CalendarEvent eventItem, int index, String color,
                                    int cornerRadius) {
                    if (spaceMatrix == null) {
                                    return;
                    }

                    // startDay is a Julian day. A day outside this week has no table entry, so the
                    // event is skipped.
                    int dayIndex = eventItem.startDay;
                    SparseBooleanArray dayData = spaceMatrix.get(dayIndex);

                    if (dayData == null) {
                                    return;
                    }

                    // numShown stays maxRows + 1 when every row is taken, so the row index handed
                    // to measureEvent is already past maxRows.
                    int numShown = maxRows + 1;
                    int allowableSpace = maxRows;
                    for (int offset = 0; offset < allowableSpace; offset++) {
                                    if (!dayData.get(offset)) {
                                                    numShown = offset;
                                                    break;
                                    }
                    }

                    // Rows are stacked lineHeight plus the notice icon apart. For example, headerY
                    // 44, a 4 px icon, lineHeight 36 and row 2 give 44 + 40·2 = 124.
                    eventTop = cornerRadius + ((CalendarUtils.getNoticeIconHeight(getContext()) + lineHeight)
                                                    * numShown);
                    // A provisional bottom that mirrors the top. It is replaced once the line
                    // count is known.
                    eventBottom = gridHeight - eventTop;
                    int dayOrdinal = dayIndex - firstJulianDay;
                    eventLeft = getColumnX(dayOrdinal);

                    int cellWidth;
                    int viewWidth1;
                    if (showWeekNumber) {
                                    viewWidth1 = viewWidth - getWeekNumberSpacing();
                    } else {
                                    viewWidth1 = viewWidth;
                    }

                    // Integer cell width from viewWidth, the same split that getCellWidth makes
                    // from getWidth().
                    cellWidth = viewWidth1 / weekDayCount;

                    // The last column stretches to the view edge, less one pixel, so leftover
                    // rounding pixels are covered. In right-to-left the strip's width is also
                    // taken off.
                    boolean last = isLastColumn(dayOrdinal, true);
                    if (last) {
                                    eventWidth = viewWidth - eventLeft - 1;
                                    if (CalendarView.isRtl()) {
                                                    eventWidth -= getWeekNumberSpacing();
                                    }
                    } else {
                                    // Other columns stop one pixel short, leaving a gap before the
                                    // next column.
                                    eventWidth = cellWidth - 1;
                    }

                    int adjustedWidth;
                    adjustedWidth = eventWidth;
                    eventBounds.set(eventLeft, eventTop, eventLeft + adjustedWidth, eventBottom);

                    StaticLayout bufferedLayout = null;
                    // expandingRect is the same object as eventBounds. The layout is built on
                    // bounds narrowed by roundRadius on each side, and the rectangle is then
                    // widened back by the same amount.
                    if (filledEvents && roundedEvents) {
                                    Rect expandingRect = eventBounds;
                                    expandingRect.left = (int) (expandingRect.left + roundRadius);
                                    expandingRect.right = (int) (expandingRect.right - roundRadius);
                                    bufferedLayout = getEventLayout(singleDayLayouts, index, eventItem,
                                                                    titlePaint, expandingRect, false);

                                    expandingRect = eventBounds;
                                    expandingRect.left = (int) (expandingRect.left - roundRadius);
                                    expandingRect.right = (int) (expandingRect.right + roundRadius);

                    } else {
                                    bufferedLayout = getEventLayout(singleDayLayouts, index, eventItem,
                                                                    titlePaint, eventBounds, false);
                    }

                    if (bufferedLayout == null) {
                                    return;
                    }

                    // measureEvent also stops at maxRows, so numShown limits how many lines the
                    // title may take.
                    layoutResult = measureEvent(bufferedLayout, eventTop, numShown, layoutResult);
                    // An event whose measured bottom falls below the cell is counted as hidden for
                    // its column and not drawn.
                    if (layoutResult.height > gridHeight) {
                                    incrementRange(hiddenEventCounts, dayOrdinal, dayOrdinal);
                                    return;
                    }

                    // The shown count is raised before getMaxEventsFor reads it below, so the
                    // day's last event sees shown equal to the day's total.
                    incrementRange(shownEventCounts, dayOrdinal, dayOrdinal);

                    // Determine if event space conflict exists
                    int numLines = layoutResult.lineCount;
                    boolean spaceConflict = false;
                    // Checks the rows the title would take below its first row. Any taken row
                    // forces the event down to one line.
                    for (int offset = numShown; offset < numShown + numLines; offset++) {
                                    if (dayData.get(offset)) {
                                                    spaceConflict = true;
                                                    break;
                                    }
                    }

                    // Mode 0 keeps the measured single line. Mode 5 asks getMaxEventsFor for this
                    // day's share of rows.
                    if (spaceConflict) {
                                    numLines = 1;
                    } else if (numLines > 1 && !isSingleLineMode(layoutMode)
                                                                    && !isFiveLineMode(layoutMode)) {
                                    // Other modes cap lines at layoutMode itself. For example,
                                    // mode 2 cuts a three-line title to two lines and marks it
                                    // complete, so its height is recomputed from those lines.
                                    if (numLines > layoutMode) {
                                                    numLines = layoutMode;
                                                    layoutResult.lineCount = numLines;
                                                    layoutResult.complete = true;
                                    }
                    } else if (numLines > 1 && isFiveLineMode(layoutMode)) {
                                    // Passes the column index and the Julian day; getMaxEventsFor
                                    // needs both.
                                    int maxLines = getMaxEventsFor(dayOrdinal, dayIndex);
                                    if (numLines > maxLines) {
                                                    numLines = maxLines;
                                                    layoutResult.lineCount = numLines;
                                                    layoutResult.complete = true;
                                    }
                    }

                    // Fill in event space availability matrix
                    for (int offset = numShown; offset < numShown + numLines; offset++) {
                                    if (!dayData.get(offset)) {
                                                    dayData.put(offset, true);
                                    }
                    }

                    // Bottom of the last row used, without the trailing icon gap. For example, top
                    // 124, two lines, a 4 px icon and lineHeight 36 give 124 + 80 - 4 = 200.
                    int rowBottom = eventTop
                                                    + (layoutResult.lineCount
                                                                    * (CalendarUtils.getNoticeIconHeight(getContext()) + lineHeight))
                                                    - CalendarUtils.getNoticeIconHeight(getContext());

                    int textHeight;
                    boolean singleFit;

                    // A stopped measure gets its exact text height. Otherwise the bottom is the
                    // row bottom, and textHeight -1 tells drawEventText to use the full layout
                    // height.
                    if (layoutResult.complete) {
                                    textHeight = getLayoutHeight(bufferedLayout, numLines);
                                    eventBottom = eventTop + textHeight;
                    } else {
                                    eventBottom = rowBottom;
                                    textHeight = -1;
                    }
                    singleFit = layoutResult.fits;
                    // A bottom below the cell falls back to the measured height.
                    if (eventBottom > gridHeight) {
                                    eventBottom = layoutResult.height;
                    }

                    // The title paint is set here for the bar case and reset below for filled
                    // blocks.
                    if (eventBarColor != -1) {
                                    titlePaint.setColor(eventBarColor);
                    } else {
                                    titlePaint.setColor(getEventColor(eventItem));
                    }

                    // A single line, whether forced by a conflict or measured, is exactly one
                    // lineHeight tall and is truncated to fit.
                    if (spaceConflict || numLines == 1) {
                                    rowBottom = eventTop + lineHeight;
                                    eventBottom = rowBottom;
                                    singleFit = true;
                    }
                    eventBounds.bottom = rowBottom;

                    // Filled blocks use the event color, with declined events at alpha 102 of 255,
                    // and draw their title in eventTextColor.
                    if (filledEvents) {
                                    eventPaint.setColor(getEventColor(eventItem));

                                    if (eventItem.isDeclined()) {
                                                    eventPaint.setAlpha(102);
                                    } else {
                                                    eventPaint.setAlpha(255);
                                    }

                                    if (roundedEvents) {
                                                    eventRect.left = eventBounds.left + roundRadius;
                                                    eventRect.right = eventBounds.right - roundRadius;
                                                    eventRect.top = eventBounds.top;
                                                    eventRect.bottom = eventBounds.bottom;

                                                    // Pulls a rounded block's bottom up by the radius
                                                    // when it would otherwise come within one radius of
                                                    // the cell's bottom.
                                                    if (eventRect.bottom + roundRadius > gridHeight) {
                                                                    eventRect.bottom -= roundRadius;
                                                    }
                                                    canvas.drawRoundRect(eventRect, roundRadius, roundRadius, eventPaint);
                                                    // Narrowing eventBounds here also narrows the text
                                                    // area that is copied into savedBounds below.
                                                    Rect expandingRect = eventBounds;
                                                    expandingRect.left = (int) (expandingRect.left + roundRadius);
                                                    expandingRect.right = (int) (expandingRect.right - roundRadius);
                                    } else {
                                                    canvas.drawRect(eventBounds, eventPaint);
                                    }

                                    titlePaint.setColor(eventTextColor);
                    } else {
                                    // With a bar color, a bar getNonAlldayGap wide is drawn at the
                                    // leading edge in the event color and moved inward by
                                    // roundRadius when corners are rounded. Right-to-left puts it
                                    // at the cell's right edge, less eventPadding.
                                    if (eventBarColor != -1) {
                                                    eventPaint.setColor(getEventColor(eventItem));

                                                    if (CalendarView.isRtl()) {
                                                                    int left = getColumnX(dayOrdinal - 1) - eventPadding;
                                                                    // Align with radius
                                                                    if (roundedEvents) {
                                                                                    left -= roundRadius;
                                                                    }

                                                                    eventBounds.set(left - getNonAlldayGap(), eventTop, left,
                                                                                                    eventBottom);
                                                    } else {
                                                                    int left = eventLeft;
                                                                    // Align with radius
                                                                    if (roundedEvents) {
                                                                                    left += roundRadius;
                                                                    }

                                                                    eventBounds.set(left, eventTop, left + getNonAlldayGap(),
                                                                                                    eventBottom);
                                                    }

                                                    canvas.drawRect(eventBounds, eventPaint);
                                                    // Resets eventBounds to the event's full cell width,
                                                    // one more pixel in, for the text that follows.
                                                    eventBounds.set(eventLeft, eventTop, eventLeft + adjustedWidth - 1,
                                                                                    eventBottom);
                                    } else {
                                                    // With neither fill nor bar, the title alone carries
                                                    // the event color.
                                                    titlePaint.setColor(getEventColor(eventItem));
                                    }
                    }
                    // savedBounds gets a copy because drawEventText overwrites the rect it is
                    // given.
                    savedBounds.top = eventBounds.top;
                    savedBounds.bottom = eventBounds.bottom;
                    savedBounds.left = eventBounds.left;
                    savedBounds.right = eventBounds.right;

                    eventBounds.bottom = eventBottom;

                    // Rebuilt with singleFit, so single-line titles are cut to width by
                    // truncateText instead of wrapping.
                    bufferedLayout = getEventLayout(singleDayLayouts, index, eventItem, titlePaint,
                                                                    eventBounds, singleFit);
                    // Only bar-style events get the doubled text indent, which clears the bar.
                    roundedBoundary = (filledEvents || eventBarColor == -1) ? false : true;
                    drawEventText(bufferedLayout, savedBounds, eventBounds, textHeight, canvas, true,
                                                    roundedBoundary);

    }

    /**
     * Set start time of the week.
     * 
     * @param weekStartTime
     */
    public void setWeekStart(long weekStartTime) {
                    // Moves the row to a new week. Time zones are refreshed first so later Time
                    // arithmetic uses the current zone. The end is set seven 24-hour days later,
                    // 604800000 ms for seven days. getTodayIndex still reads the firstJulianDay of
                    // the last draw; the next onDraw recomputes both.
                    updateTimezones();
                    this.startTime = weekStartTime;
                    weekEndMillis = (long) weekDayCount * 86400000L + this.startTime;
                    this.weekStartTime = weekStartTime;
                    clock.setToNow();
                    Time.getJulianDay(clock.toMillis(true), clock.gmtoff);
                    weekEndTime = weekEndMillis;
                    todayIndex = getTodayIndex();
    }

    /**
     * Recomputes today's column on every draw, so the marker moves at midnight without a week
     * change, and returns when today is outside the row. A mode other than 0 to 4 draws no marker.
     */
    public void drawToday(Canvas canvas) {
                    todayIndex = getTodayIndex();
                    if (todayIndex == -1) {
                                    return;
                    }
                    // Draw today highlight
                    switch (todayHighlightMode) {
                                    case 0:
                                                    drawTodayIcon(canvas);
                                                    break;
                                    case 1:
                                                    drawTodayUnderline(canvas);
                                                    break;
                                    case 2:
                                                    drawTodayCircle(canvas);
                                                    break;
                                    case 3:
                                                    drawTodayHeader(canvas);
                                                    break;
                                    case 4:
                                                    drawTodayFill(canvas);
                    }
    }

    /**
     * Draws the week-of-year number in the strip, textPadding in from the strip's left edge: the
     * view's left in left-to-right, or width minus strip in right-to-left. The baseline is one
     * ascent below the initial padding.
     */
    public void drawWeekNumber(Canvas canvas) {
                    if (isShowWeekNumber()) {
                                    int x;
                                    if (CalendarView.isRtl()) {
                                                    x = viewWidth - getWeekNumberSpacing() + textPadding;

                                    } else {
                                                    x = textPadding;
                                    }
                                    int weekNumber = getWeekOfYear(weekStartTime, getContext());
                                    int y = getInitialPadding() + weekNumberOffset;
                                    canvas.drawText(Integer.toString(weekNumber), x, y, weekNumberPaint);
                    }
    }

    /**
     * Line cap for five-line mode. A day with one event gets getMaxEventsPerDay's value. When the
     * day has fewer events than rows and all of them are already shown, the current one takes what
     * the others leave: maxRows - (count - 1). For example, maxRows 6 with 3 events gives the
     * last-drawn one 4 lines; any earlier one gets 6 / 3 = 2.
     */
    public int getMaxEventsFor(int day, int ordinal) {
                    int maxEvents = 0;
                    if (eventCounts.get(ordinal) == 1) {
                                    maxEvents = getMaxEventsPerDay(ordinal);
                    } else if ((eventCounts.get(ordinal) < maxRows)
                                                                    && (shownEventCounts[day] == eventCounts.get(ordinal))) {
                                    maxEvents = maxRows - (eventCounts.get(ordinal) - 1);
                    } else {
                                    maxEvents = getMaxEventsPerDay(ordinal);
                    }
                    return maxEvents;
    }

    /**
     * Splits the rows evenly among the day's events, at least one each: maxRows / count, with a
     * missing count treated as 1. For example, 6 rows and 4 events give 1, and 2 events give 3.
     * The result is cached until onDraw clears the cache.
     */
    public int getMaxEventsPerDay(int day) {
                    if (maxEventsPerDay.get(day) == 0) {
                                    int evCount = eventCounts.get(day);
                                    if (evCount == 0) {
                                                    evCount = 1;
                                    }
                                    int maxEv = maxRows / evCount;
                                    if (maxEv < 1) {
                                                    maxEv = 1;
                                    }
                                    maxEventsPerDay.put(day, maxEv);
                    }
                    return maxEventsPerDay.get(day);
    }

    /**
     * Determines the date when {@code x} coordinate occurs.
     * 
     * @param x
     * @return
     */
    public Time getTimeAt(float x) {
                    // Converts an x coordinate into a Time on that column's date in the display
                    // zone, or returns null over the week number strip.
                    int day = getDayIndex(x);
                    if (day == -1) {
                                    return null;
                    }
                    day = day > 6 ? 6 : day;
                    Time time = new Time(timezone);
                    time.setJulianDay(firstJulianDay + day);
                    return time;
    }

    /**
     * Returns the weekday of the week's first day, 0 for Sunday to 6 for Saturday as in Time. As a
     * side effect it resets the shared weekTime to weekStartTime.
     */
    public int getWeekDay(Context context) {
                    weekTime.set(weekStartTime);
                    return weekTime.weekDay;
    }

    /**
     * Returns all events at given date.
     * 
     * @param date
     * @return
     */
    public List<CalendarItem> getEventsForDay(Time date) {
                    // Collects the events shown on date: multi-day events that cover it, and
                    // single-day events that overlap it without only ending at its midnight.
                    // Returns null when date is null or nothing matches, rather than an empty
                    // list.
                    if (date == null) {
                                    return null;
                    }
                    List<CalendarItem> valid = null;
                    int dateJulian = Time.getJulianDay(date.toMillis(true), date.gmtoff);
                    // The column is found by Julian day so that the window below starts from
                    // weekStartTime's own midnight.
                    int dayIndex = dateJulian - firstJulianDay;

                    if (tmpWeekTime == null) {
                                    tmpWeekTime = new Time(timezone);

                    }

                    tmpWeekTime.timezone = timezone;
                    tmpWeekTime.set(weekStartTime);
                    // The window runs from the day's start in the display zone to one second
                    // before the next day's start. normalize handles month ends; for example,
                    // monthDay 32 in a 31-day month becomes day 1 of the next month.
                    tmpWeekTime.monthDay += dayIndex;

                    tmpWeekTime.normalize(true);
                    long start = tmpWeekTime.toMillis(true);
                    tmpWeekTime.monthDay++;
                    tmpWeekTime.normalize(true);
                    long end = tmpWeekTime.toMillis(true) - 1000;

                    if (tmpEventEnd == null) {
                                    tmpEventEnd = new Time(timezone);
                    }

                    tmpEventEnd.timezone = timezone;

                    if (multiDayEvents != null) {
                                    int eventCount = multiDayEvents.size();
                                    for (int i = 0; i < eventCount; i++) {
                                                    CalendarEvent event = (CalendarEvent) multiDayEvents.get(i);

                                                    boolean startsBeforeDay;

                                                    // All-day events are compared by UTC Julian day with
                                                    // the end day excluded. For example, an event
                                                    // spanning days 10 to 12 covers dateJulian 10 and 11
                                                    // but not 12.
                                                    if (event.isAllday()) {
                                                                    startsBeforeDay = (Time.getJulianDay(event.getBegin(),
                                                                                                    0) <= dateJulian)
                                                                                                    && (Time.getJulianDay(event.getEnd(), 0) > dateJulian);
                                                    } else {
                                                                    // A timed event qualifies if it begins no later than
                                                                    // the window's end and either begins inside the
                                                                    // window or ends after its start.
                                                                    startsBeforeDay = event.getBegin() <= end
                                                                                                    && (event.getBegin() >= start || event.getEnd() > start);
                                                    }

                                                    if (startsBeforeDay) {
                                                                    if (valid == null) {
                                                                                    valid = new ArrayList<CalendarItem>();
                                                                    }
                                                                    valid.add((CalendarItem) event);
                                                    }
                                    }
                    }

                    if (singleDayEvents != null) {
                                    int eventCount = singleDayEvents.size();
                                    for (int i = 0; i < eventCount; i++) {
                                                    CalendarEvent event = (CalendarEvent) singleDayEvents.get(i);

                                                    if (event.getBegin() <= end && (event.getBegin() >= start || event
                                                                                    .getEnd() > start)) {
                                                                    // Calculation of the day on which the event ends.
                                                                    if (valid == null) {
                                                                                    valid = new ArrayList<CalendarItem>();
                                                                    }
                                                                    tmpEventEnd.timezone = timezone;
                                                                    tmpEventEnd.set(event.getEnd());
                                                                    int evDayIdentifier = Time.getJulianDay(
                                                                                                    tmpEventEnd.toMillis(true), tmpEventEnd.gmtoff);

                                                                    boolean isOverDay = evDayIdentifier > dateJulian;
                                                                    boolean isZeroEvent = false;

                                                                    // An event from an earlier day that ends exactly at
                                                                    // 00:00 on this date only touches its first instant,
                                                                    // so it is left out.
                                                                    if (evDayIdentifier == dateJulian) {
                                                                                    if (event.getBegin() < start) {
                                                                                                    if (tmpEventEnd.hour == 0 && tmpEventEnd.minute == 0) {
                                                                                                                    isZeroEvent = true;
                                                                                                    }
                                                                                    }
                                                                    }

                                                                    if (isOverDay || (evDayIdentifier == dateJulian && !isZeroEvent)) {
                                                                                    valid.add(event);
                                                                    }
                                                    }
                                    }
                    }
                    return valid;
    }

    /**
     * Returns all events at coordinates in {@code event}.
     * 
     * @param event
     * @return
     */
    public List<CalendarItem> getEventsAt(MotionEvent event) {
                    // Same selection as getEventsForDay, but the day comes from the touch x
                    // through getDayIndex. The single-day test skips any event ending at exactly
                    // 00:00 on that day, whenever it began.
                    int day = getDayFromMotion(event);
                    int Ordinal = firstJulianDay + day;

                    if (tmpWeekTime == null) {
                                    tmpWeekTime = new Time(timezone);
                    }

                    tmpWeekTime.timezone = timezone;
                    tmpWeekTime.set(weekStartTime);
                    tmpWeekTime.monthDay += day;
                    tmpWeekTime.normalize(true);
                    long start = tmpWeekTime.toMillis(true);
                    tmpWeekTime.monthDay++;
                    tmpWeekTime.normalize(true);

                    long end = tmpWeekTime.toMillis(true) - 1000;
                    List<CalendarItem> dayEvents = null;

                    if (tmpEventEnd == null) {
                                    tmpEventEnd = new Time(timezone);
                    }

                    tmpEventEnd.timezone = timezone;

                    if (multiDayEvents != null) {
                                    int eventCount = multiDayEvents.size();
                                    for (int i = 0; i < eventCount; i++) {
                                                    CalendarEvent dayEvent = (CalendarEvent) multiDayEvents
                                                                                    .get(i);
                                                    boolean eventStartsBeforeWeek;

                                                    if (dayEvent.isAllday()) {
                                                                    eventStartsBeforeWeek = Time.getJulianDay(dayEvent.getBegin(),
                                                                                                    0) <= Ordinal
                                                                                                    && Time.getJulianDay(dayEvent.getEnd(), 0) > Ordinal;
                                                    } else {
                                                                    eventStartsBeforeWeek = dayEvent.getBegin() <= end
                                                                                                    && (dayEvent.getBegin() >= start || dayEvent
                                                                                                                                    .getEnd() > start);
                                                    }

                                                    if (eventStartsBeforeWeek) {
                                                                    if (dayEvents == null) {
                                                                                    dayEvents = new ArrayList<CalendarItem>();
                                                                    }
                                                                    dayEvents.add((CalendarItem) dayEvent);
                                                    }
                                    }
                    }

                    if (singleDayEvents != null) {
                                    int eventCount = singleDayEvents.size();
                                    for (int i = 0; i < eventCount; i++) {
                                                    CalendarEvent dayEvent = (CalendarEvent) singleDayEvents.get(i);

                                                    if (dayEvent.getBegin() <= end && (dayEvent.getBegin() >= start || dayEvent.getEnd() > start)) {
                                                                    if (dayEvents == null) {
                                                                                    dayEvents = new ArrayList<CalendarItem>();
                                                                    }
                                                                    tmpEventEnd.timezone = timezone;
                                                                    tmpEventEnd.set(dayEvent.getEnd());
                                                                    int evDayIdentifier = Time.getJulianDay(
                                                                                                    tmpEventEnd.toMillis(true), tmpEventEnd.gmtoff);
                                                                    if (evDayIdentifier > Ordinal) {
                                                                                    dayEvents.add(dayEvent);
                                                                    } else if (evDayIdentifier == Ordinal) {
                                                                                    if (tmpEventEnd.hour == 0 && tmpEventEnd.minute == 0) {
                                                                                                    continue;
                                                                                    }
                                                                                    dayEvents.add(dayEvent);
                                                                    }
                                                    }
                                    }
                    }
                    return dayEvents;
    }

    /**
     * Returns day on which the {@code event} occurred.
     * 
     * @param event
     * @return
     */
    protected int getDayFromMotion(MotionEvent event) {
                    return getDayIndex(event.getX());
    }

    /**
     * Computes the week number for millis with java.util.Calendar in the display zone. A Sunday
     * opening a row that starts on Sunday or Saturday, or a Saturday opening a row that starts on
     * Saturday, is first moved to the following Monday.
     */
    public int getWeekOfYear(long millis, Context context) {
                    if (weekNumberTime == null) {
                                    weekNumberTime = new Time(timezone);
                    }
                    weekNumberTime.timezone = timezone;
                    weekNumberTime.set(millis);
                    weekNumberTime.normalize(true);

                    int firstDay = getWeekDay(context);
                    // getWeekDay gives the first column's weekday. For example, a Saturday start
                    // gives firstDay 6, and a Saturday date is moved on by two days.
                    if (weekNumberTime.weekDay == 0 && (firstDay == 0 || firstDay == 6)) {
                                    weekNumberTime.monthDay += 1;
                                    weekNumberTime.normalize(true);
                    } else if (weekNumberTime.weekDay == 6 && firstDay == 6) {
                                    weekNumberTime.monthDay += 2;
                                    weekNumberTime.normalize(true);
                    }

                    int weekNumber;
                    // The Calendar reads the date of weekNumberTime, shifted above when the
                    // week starts on Sunday or Saturday.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone(weekNumberTime.timezone));
                    calendar.set(Calendar.YEAR, weekNumberTime.year);
                    calendar.set(Calendar.MONTH, weekNumberTime.month);
                    calendar.set(Calendar.DAY_OF_MONTH, weekNumberTime.monthDay);

                    // weekNumberMode 1 requires four days in the first week, the ISO 8601 minimum,
                    // and mode 2 requires one. Other modes keep the locale default from
                    // Calendar.getInstance.
                    int minimalDaysInFirstWeek = SettingsHolder.getInstance().weekNumberMode;
                    if (minimalDaysInFirstWeek == 1) {
                                    calendar.setMinimalDaysInFirstWeek(4);
                    } else if (minimalDaysInFirstWeek == 2) {
                                    calendar.setMinimalDaysInFirstWeek(1);
                    }
                    weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);

                    return weekNumber;

    }

    /**
     * Builds and shows an AlertDialog that lists events, titled with date's weekday and date.
     * Tapping an item asks eventController to open that event, using a central point of the rows
     * as the anchor. Cancelling or dismissing clears the pressed cell; OK only dismisses.
     */
    public void showEventDialog(Time date, List<CalendarItem> events) {
                    if (date == null) {
                                    return;
                    }
                    long millis = date.toMillis(true);
                    // The date's Julian day goes to the adapter as its Ordinal.
                    int Ordinal = Time.getJulianDay(date.toMillis(true), date.gmtoff);
                    Builder builder = new Builder(getContext());
                    builder.setTitle(CalendarView.formatTimeRange(getContext(), millis, millis,
                                                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                                                                                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                                                                                    | DateUtils.FORMAT_ABBREV_RELATIVE));

                    EventListAdapter adapter;
                    if (adapterFactory != null) {
                                    adapter = adapterFactory.createAdapter(getContext(),
                                                                    R.layout.calendar_event_layout, events, false, Ordinal);
                    } else {
                                    adapter = new EventListAdapter(getContext(), R.layout.calendar_event_layout,
                                                                    events, false, Ordinal);
                    }
                    final EventListAdapter listAdapter = adapter;

                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                                    CalendarEvent event = (CalendarEvent) listAdapter.getItem(which);
                                                    try {
                                                                    // y is half of getHeight() times the number of week
                                                                    // rows, which is the middle of the month grid when
                                                                    // all rows are the same height.
                                                                    int y = (getHeight() * CalendarView.getNumOfWeeks()) / 2;
                                                                    int x = getWidth() / 2;
                                                                    // Any exception from this call is caught and
                                                                    // ignored, including one caused by a null
                                                                    // eventController, so the tap then does nothing.
                                                                    eventController.onViewEvent(WeekView.this, 2L, event.getEventId(),
                                                                                                    event.getBegin(), event.getEnd(), x, y, 0L);
                                                    } catch (Exception e) {

                                                    }
                                    }
                    });
                    builder.setPositiveButton(
                                                    android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(final DialogInterface dialog,
                                                                                                    final int which) {
                                                                                    dialog.dismiss();
                                                                    }
                                                    });

                    eventDialog = builder.create();
                    if (listAdapter != null) {
                                    listAdapter.setDialog((AlertDialog) eventDialog);
                    }
                    eventDialog.setOnCancelListener(new OnCancelListener() {

                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                                    clearPressed();
                                    }
                    });

                    eventDialog.setOnDismissListener(new OnDismissListener() {

                                    @Override
                                    public void onDismiss(final DialogInterface dialog) {
                                                    clearPressed();
                                                    listAdapter.onDialogDismissed();
                                    }
                    });
                    eventDialog.setCanceledOnTouchOutside(true);

                    // From API 28, the dialog's window type is set to an attached application
                    // dialog before it is shown.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                                    Window window = eventDialog.getWindow();
                                    params.copyFrom(window.getAttributes());

                                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                                    window.setAttributes(params);
                    }

                    eventDialog.show();
    }

    /**
     * Recomputes text metrics only when the static sizes have changed since this view last
     * measured. The day number size gives textHeight and headerY; the title size gives lineHeight
     * and eventMinHeight.
     */
    protected void updateTextSizes() {
                    if (lastTextSize != textSize) {
                                    lastTextSize = textSize;
                                    if (dayPaint != null) {
                                                    dayPaint.setTextSize(textSize);
                                                    textHeight = (int) (-dayPaint.ascent() + 0.5f);
                                                    int height = (int) (dayPaint.descent() - dayPaint.ascent() + 0.5f);
                                    }

                                    headerY = getInitY();
                    }
                    if (lastTitleSize != titleTextSize) {
                                    lastTitleSize = titleTextSize;
                                    if (titlePaint != null) {
                                                    titlePaint.setTextSize(titleTextSize);
                                                    int titleLineHeight = (int) (-titlePaint.ascent() + 0.5f);
                                                    // Sample glyphs used to measure a full line height
                                                    StringBuilder templateBuilder = new StringBuilder();
                                                    templateBuilder.append("갈날달랄말발살알잘찰칼탈팔할");
                                                    // The layout is one seventh of viewWidth, which
                                                    // onDraw sets just before calling this.
                                                    StaticLayout bufferedLayout = new StaticLayout(templateBuilder, 0,
                                                                                    templateBuilder.length(), titlePaint, viewWidth / 7,
                                                                                    Alignment.ALIGN_NORMAL, 1f, 0f, true,
                                                                                    TextUtils.TruncateAt.END, viewWidth / 7);

                                                    lineHeight = bufferedLayout.getLineBottom(0);

                                                    eventMinHeight = (int) (titlePaint.descent() - titlePaint.ascent() + 0.5f);
                                    }
                    }
    }

    /**
     * Result of measureEvent, reused across events through layoutResult. height is the bottom y
     * reached, lineCount the lines granted, complete whether a limit stopped the measure, and fits
     * whether the result is a single line.
     */
    private static class EventLayout {
                    public boolean fits = false;
                    public int height = 0;
                    public int lineCount = 1;
                    public boolean complete = false;

                    public void reset() {
                                    fits = false;
                                    height = 0;
                                    lineCount = 1;
                                    complete = false;
                    }

    }

    /**
     * Lets the host supply the dialog's list adapter. showEventDialog passes locked as false and
     * the date's Julian day as Ordinal.
     */
    public interface AdapterFactory {

                    public EventListAdapter createAdapter(Context context, int resource, List<CalendarItem> objects,
                                                    boolean locked, int Ordinal);
    }

    /**
     * With no explicit height, a row takes an equal share of its parent. For example, a 1200 px
     * parent with 6 rows gives 200. Without a parent it returns the negative cellHeight, and
     * onDraw then skips drawing.
     */
    public int getCellHeight() {
                    if (cellHeight < 0 && ((ViewGroup) getParent()) != null) {
                                    View parent = ((ViewGroup) getParent());
                                    return parent.getHeight() / ((ViewGroup) parent).getChildCount();
                    } else {
                                    return cellHeight;
                    }
    }

    /**
     * Integer column width without the week number strip, for example (720 - 20) / 7 = 100. The
     * leftover pixels stay at the end of the row.
     */
    protected int getCellWidth() {
                    int spacing = getWeekNumberSpacing();
                    return (int) (getWidth() - spacing) / weekDayCount;
    }

    /**
     * @return the effectiveWidth
     */
    protected int getEffectiveWidth() {
                    return viewWidth - getWeekNumberSpacing();
    }

    /**
     * 3 dp in pixels, converted on every call rather than cached.
     */
    public int getFirstItemPadding() {
                    return DensityUtils.dpToPixel(getContext(), 3);
    }

    public int getIndex() {
                    return index;
    }

    /**
     * 5 dp in pixels, cached statically from the first context. It serves as text padding and as
     * the top of the day numbers.
     */
    public int getInitialPadding() {
                    if (initialPaddingCache == -1) {
                                    initialPaddingCache = DensityUtils.dpToPixel(getContext(), 5);
                    }
                    return initialPaddingCache;
    }

    public int getMonth() {
                    return month;
    }

    public List<CalendarItem> getMonthDataProvider() {
                    return monthData;
    }

    /**
     * Returns the live table itself, which the next onDraw replaces.
     */
    public HashMap<Integer, SparseBooleanArray> getSpaceMatrix() {
                    return spaceMatrix;
    }

    public long getWeekStartTime() {
                    return weekStartTime;
    }

    /**
     * 6 dp in pixels, cached statically; drawTodayHeader adds it below the number for the height
     * of its band.
     */
    public int getfilledRectPadding() {
                    if (filledRectPaddingCache == -1) {
                                    filledRectPaddingCache = DensityUtils.dpToPixel(getContext(), 6);
                    }
                    return filledRectPaddingCache;
    }

    /**
     * Reads theme colors, fetches the zone, scales the static sizes if no instance has yet,
     * prepares the paints and text metrics, and finally derives the week bounds in
     * initWeekNumberPaint. The constructor must already have set startTime.
     */
    public void initialize() {
                    primaryBackgroundColor = getContext().getResources().getColor(R.color.primary_month_background);
                    secondaryBackgroundColor = getContext().getResources().getColor(
                                                    R.color.secondary_month_background);
                    final TypedValue typedValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue,
                                                    true);
                    // Reads textColorPrimary from the resolved resource, falling back to white
                    // when it cannot be read.
                    final TypedArray arr = getContext().obtainStyledAttributes(typedValue.data,
                                                    new int[] { android.R.attr.textColorPrimary });
                    textColor = arr.getColor(0, Color.WHITE);
                    arr.recycle();

                    timezone = CalendarView.fetchTimeZone(getContext(), loadRunnable);
                    weekTime = new Time(timezone);
                    rtl = CalendarView.isRtl();

                    // Only the first instance to get here scales the shared sizes. For example, at
                    // density 2, eventInset becomes 8, plusSignSize 32 and roundRadius 4.
                    if (density == 0) {
                                    density = getResources().getDisplayMetrics().density;

                                    if (density != 1) {
                                                    eventInset *= density;
                                                    strokeWidth *= density;
                                                    plusSignSize *= density;
                                                    weekNumberTextSize *= density;
                                                    roundRadius *= density;
                                                    todayStrokeWidth *= density;
                                    }
                    }
                    if (todayHighlight == null) {
                                    // The drawable must be a BitmapDrawable because drawTodayIcon
                                    // draws its bitmap directly.
                                    todayHighlight = (BitmapDrawable) getResources().getDrawable(
                                                                    R.drawable.today_highlight);
                    }
                    titlePaint = new TextPaint();
                    titlePaint.setFakeBoldText(true);
                    titlePaint.setAntiAlias(true);
                    titlePaint.setTextSize(titleTextSize);
                    titlePaint.setColor(0xff000000);
                    clock = new Time(timezone);
                    // clock starts at the current moment in the display zone and is refreshed by
                    // setWeekStart and UpdateTimeRunnable.
                    long currentTime = System.currentTimeMillis();
                    clock.set(currentTime);
                    Time.getJulianDay(currentTime, clock.gmtoff);
                    textPadding = getInitialPadding();
                    eventLeftOffset = DensityUtils.dpToPixel(getContext(), 2);
                    dayPaint.setFakeBoldText(false);
                    dayPaint.setAntiAlias(true);
                    dayPaint.setStyle(Style.FILL);
                    dayPaint.setTextAlign(Align.LEFT);
                    dayPaint.setTypeface(Typeface.DEFAULT);
                    dayPaint.setTextSize(textSize);
                    int descent = (int) dayPaint.descent();
                    int ascent = (int) dayPaint.ascent();
                    textHeight = (int) (-dayPaint.ascent() + 0.5f);
                    headerY = getInitY();

                    initWeekNumberPaint();
    }

    /**
     * Returns the total height of the first lines of the layout.
     * 
     * @param layout
     * @param lineCount
     * @return
     */
    protected int getLayoutHeight(StaticLayout layout, int lineCount) {
                    int totalHeight = 0;
                    for (int i = 0; i < lineCount; i++) {
                                    totalHeight += (layout.getLineDescent(i) - layout.getLineAscent(i));
                    }
                    return totalHeight;
    }

    /**
     * Besides the week number paint, this sets the week bounds from startTime: weekEndMillis is
     * the start of the last day, six days on, and weekEndTime is one day after that. For example,
     * these come to 518400000 and 604800000 ms past the start. It also resets weekTime and applies
     * the day number size and the grid paint, so initialize relies on it for more than week
     * numbers.
     */
    public void initWeekNumberPaint() {

                    weekNumberPaint = new Paint();
                    weekNumberPaint.setFakeBoldText(false);
                    weekNumberPaint.setAntiAlias(true);
                    weekNumberPaint.setTextSize(weekNumberTextSize);
                    if (darkTheme) {
                                    weekNumberPaint.setColor(Color.WHITE);
                    } else {
                                    weekNumberPaint.setColor(Color.GRAY);
                    }
                    weekNumberPaint.setStyle(Style.FILL);
                    weekNumberPaint.setTextAlign(Align.LEFT);
                    weekNumberOffset = (int) (-weekNumberPaint.ascent() + 0.5f);

                    // Fixed 24-hour days are added to the start, without calendar arithmetic.
                    long millis = this.startTime;
                    weekEndMillis = millis + 86400000L * (weekDayCount - 1);

                    this.weekStartTime = millis;
                    this.weekEndTime = weekEndMillis + 86400000L;

                    weekTime.set(this.startTime);

                    applyTextSize();

                    setupGridPaint();
    }

    @Override
    public void onDraw(Canvas canvas) {
                    // The draw order is also the layering order: backgrounds, grid, today marker
                    // and numbers first, then events, then the pressed tint and the corner labels
                    // on top. Multi-day events go before single-day ones so they claim rows first.
                    // The corner labels come last because they read hiddenEventCounts, which event
                    // drawing fills.
                    super.onDraw(canvas);

                    // Check cell height
                    if (getCellHeight() < 0) {
                                    return;
                    }

                    if (drawTime == null) {
                                    drawTime = new Time(timezone);
                    }

                    // Clear previous cache
                    maxEventsPerDay.clear();

                    // firstJulianDay is recomputed from weekStartTime with the display zone's
                    // offset before anything reads it.
                    drawTime.timezone = timezone;
                    drawTime.set(weekStartTime);
                    firstJulianDay = Time.getJulianDay(weekStartTime, drawTime.gmtoff);

                    // Grid height
                    gridHeight = getCellHeight();
                    // Grid width
                    viewWidth = getWidth();

                    // Text sizes must be current before resetSpaceMatrix, because maxRows depends
                    // on lineHeight and headerY.
                    updateTextSizes();

                    // Rebuild event space availability matrix
                    resetSpaceMatrix();

                    drawWeekBackground(canvas);

                    // Draw grid lines if mode is enabled
                    drawGridLines(canvas);

                    // Draw today highlight
                    drawToday(canvas);
                    // Draw day numbers
                    drawDayNumbers(canvas);
                    // Draw week number
                    drawWeekNumber(canvas);

                    // Draw multi day events at all day event area
                    headerY = getInitY();
                    // headerY has just been refreshed, so both event passes start rows at the
                    // current header bottom.
                    drawMultiDayEvents(canvas);

                    drawSingleDayEvents(canvas);

                    // Draw the pressed cell highlight.
                    drawPressedCell(canvas);

                    // Draw the lunar dates at the upper right corner of the
                    // cell
                    drawLunarDates(canvas);
                    // Draw overflow event count
                    drawOverflowCounts(canvas);
    }

    /**
     * Keeps the full view rectangle in viewBounds on each size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    viewBounds.set(0f, 0f, w, h);
    }

    /**
     * Drops the pressed column and flag and redraws. The event dialog calls it when closed.
     */
    public void clearPressed() {
                    pressedIndex = -1;
                    pressed = false;
                    invalidate();
    }

    /**
     * In right-to-left, column 0, the rightmost, counts as last for both kinds. In left-to-right,
     * single-day events test column 6, while multi-day events pass their exclusive end column,
     * which is 7 when they reach the end of the week.
     */
    protected boolean isLastColumn(int columnIndex, boolean isSingle) {
                    if (CalendarView.isRtl()) {
                                    return columnIndex != 0 ? false : true;
                    } else if (isSingle) {
                                    return columnIndex != 6 ? false : true;
                    } else {
                                    return columnIndex > 6 ? true : false;
                    }
    }

    /**
     * Draws a multi day event.
     * 
     * @param canvas
     */
    public void drawMultiDayEvent(Canvas canvas, int startIndex, CalendarEvent eventItem,
                                    String color, int cornerRadius) {
                    // Places one multi-day bar across the columns it covers. It clamps the start
                    // to the week, finds a row that is free on every covered day, measures the
                    // title, marks rows on each day, and draws a rounded, split or plain bar.
                    // cornerRadius is the y of row 0 and startIndex the layout cache slot.
                    if (spaceMatrix == null) {
                                    return;
                    }

                    // An event that began before this week starts at the first column and is
                    // marked as continuing from the left.
                    int dayIndex = eventItem.startDay;
                    boolean splitBegin = false;
                    if (dayIndex < firstJulianDay) {
                                    dayIndex = firstJulianDay;
                                    splitBegin = true;
                    }
                    int dayOrdinal = dayIndex - firstJulianDay;

                    SparseBooleanArray dayData = spaceMatrix.get(dayIndex);

                    if (dayData == null) {
                                    return;
                    }

                    int firstEmptyEventDisplaySpace = maxRows + 1;
                    int allowableSpace = maxRows;

                    // Determine if event fits in remaining space
                    eventSpanDays = getEventDaySpan(dayIndex, eventItem);
                    if (eventSpanDays <= 0) {
                                    return;
                    }

                    // True when the event ends after the last column. For example, starting in
                    // column 5 with endDay three days after the start: 3 + 1 + 5 = 9 > 7.
                    boolean splitEnd = eventItem.endDay - dayIndex + 1 + dayOrdinal > 7;

                    if (!multiDayEnabled) {
                                    splitBegin = false;
                                    splitEnd = false;
                    }

                    // The first row free on the start day and on all later covered days wins. If
                    // none is found, the index stays at maxRows + 1.
                    for (int offset = 0; offset < allowableSpace; offset++) {
                                    if (!dayData.get(offset)
                                                                    && isSpaceFree(offset, eventSpanDays, dayIndex)) {
                                                    firstEmptyEventDisplaySpace = offset;
                                                    break;
                                    }
                    }

                    // Top of the first row that is free on all days of the event
                    eventTop = cornerRadius
                                                    + ((CalendarUtils.getNoticeIconHeight(getContext()) + lineHeight))
                                                    * firstEmptyEventDisplaySpace;
                    eventBottom = gridHeight - eventTop;

                    // In left-to-right, daySpan is the column just past the bar. In right-to-left
                    // it is the bar's last column, capped at 6.
                    int daySpan;
                    if (CalendarView.isRtl()) {
                                    daySpan = dayOrdinal + eventSpanDays - 1;
                    } else {
                                    daySpan = dayOrdinal + eventSpanDays;
                    }

                    if (CalendarView.isRtl() && daySpan > 6) {
                                    daySpan = 6;
                    }

                    int right;
                    if (CalendarView.isRtl()) {
                                    eventLeft = getColumnX(daySpan);
                                    right = getColumnX(dayOrdinal - 1);
                    } else {
                                    eventLeft = getColumnX(dayOrdinal);
                                    right = getColumnX(daySpan);

                    }
                    eventWidth = Math.abs(right - eventLeft);

                    // Avoid clipping events in the last week column
                    if (isLastColumn(CalendarView.isRtl() ? dayOrdinal : daySpan, false)) {
                                    // A bar reaching the end of the week stretches to the view
                                    // edge, less one pixel. In right-to-left with the strip shown,
                                    // the width from the column edges is kept.
                                    if (CalendarView.isRtl()) {
                                                    if (showWeekNumber) {
                                                                    // Do nothing
                                                    } else {
                                                                    eventWidth = viewWidth - eventLeft - getWeekNumberSpacing() - 1;
                                                    }
                                    } else {
                                                    eventWidth = viewWidth - eventLeft - 1;
                                    }
                    } else {
                                    eventWidth -= 1;
                    }

                    int adjustedWidth;
                    adjustedWidth = eventWidth;
                    eventBounds.set(eventLeft, eventTop, eventLeft + adjustedWidth, eventBottom);

                    StaticLayout bufferedLayout = null;

                    // Split bars lay out their title in savedBounds, inset by half the bar's
                    // height on each continued side and by roundRadius when corners are rounded.
                    boolean isContinuing = (splitBegin || splitEnd);
                    if (!isContinuing) {
                                    if (roundedEvents) {
                                                    Rect expandingRect = eventBounds;
                                                    expandingRect.left = (int) (expandingRect.left + roundRadius);
                                                    expandingRect.right = (int) (expandingRect.right - roundRadius);
                                                    bufferedLayout = getEventLayout(multiDayLayouts, startIndex,
                                                                                    eventItem, titlePaint, expandingRect, false);

                                                    expandingRect = eventBounds;
                                                    expandingRect.left = (int) (expandingRect.left - roundRadius);
                                                    expandingRect.right = (int) (expandingRect.right + roundRadius);

                                    } else {
                                                    bufferedLayout = getEventLayout(multiDayLayouts, startIndex,
                                                                                    eventItem, titlePaint, eventBounds, false);
                                    }
                    } else {

                                    // Half the provisional height is the inset for a continued
                                    // side.
                                    int offset = eventBounds.height() / 2;

                                    savedBounds.top = eventBounds.top;
                                    savedBounds.bottom = eventBounds.bottom;

                                    savedBounds.left = eventBounds.left;
                                    savedBounds.right = eventBounds.right;

                                    if (splitBegin && splitEnd) {
                                                    savedBounds.left += offset;
                                                    savedBounds.right -= offset;
                                    } else if (splitBegin) {
                                                    savedBounds.left += offset;
                                    } else if (splitEnd) {
                                                    savedBounds.right -= offset;
                                    }

                                    if (roundedEvents) {
                                                    savedBounds.left += roundRadius;
                                                    savedBounds.right -= roundRadius;
                                    }

                                    bufferedLayout = getEventLayout(multiDayLayouts, startIndex,
                                                                    eventItem, titlePaint, savedBounds, false);
                    }

                    if (bufferedLayout == null) {
                                    return;
                    }
                    layoutResult = measureEvent(bufferedLayout, eventTop,
                                                                    firstEmptyEventDisplaySpace, layoutResult);
                    // Continuing bars are forced to a single line that fits.
                    if (splitBegin || splitEnd) {
                                    // Continuing events take a single line
                                    layoutResult.lineCount = 1;
                                    layoutResult.fits = true;
                    }
                    // A hidden bar counts against every column it covers. For example, one
                    // starting in column 5 for 2 days raises columns 5 and 6.
                    if (layoutResult.height > gridHeight) {
                                    incrementRange(hiddenEventCounts, dayOrdinal, dayOrdinal + eventSpanDays - 1);
                                    return;
                    }

                    incrementRange(shownEventCounts, dayOrdinal, dayOrdinal + eventSpanDays - 1);

                    // Determine if event space conflict exists
                    int numLines = layoutResult.lineCount;
                    boolean spaceConflict = false;
                    int checkDay = dayIndex;
                    // The conflict check runs over every covered day. Setting offset to
                    // eventSpanDays ends the outer loop once a conflict is found.
                    for (int offset = 0; offset < eventSpanDays; offset++) {
                                    dayData = spaceMatrix.get(checkDay++);
                                    if (dayData == null) {
                                                    continue;
                                    }
                                    for (int counterIndex = firstEmptyEventDisplaySpace; counterIndex < firstEmptyEventDisplaySpace
                                                                    + numLines; counterIndex++) {
                                                    if (dayData.get(counterIndex)) {
                                                                    spaceConflict = true;
                                                                    offset = eventSpanDays;
                                                                    break;
                                                    }
                                    }
                    }

                    // The line caps follow the same rules as in drawSingleDayEvent, with the start
                    // column and Julian day passed to getMaxEventsFor.
                    if (spaceConflict) {
                                    numLines = 1;
                    } else if (numLines > 1 && !isSingleLineMode(layoutMode)
                                                                    && !isFiveLineMode(layoutMode)) {
                                    if (numLines > layoutMode) {
                                                    numLines = layoutMode;
                                                    layoutResult.lineCount = numLines;
                                                    layoutResult.complete = true;
                                    }
                    } else if (numLines > 1 && isFiveLineMode(layoutMode)) {
                                    int maxLines = getMaxEventsFor(dayOrdinal, dayIndex);
                                    if (numLines > maxLines) {
                                                    numLines = maxLines;
                                                    layoutResult.lineCount = numLines;
                                                    layoutResult.complete = true;
                                    }
                    }

                    // Fill in event space availability matrix

                    dayIndex = firstJulianDay + dayOrdinal;
                    // dayIndex is reset to the clamped start before rows are marked taken on each
                    // covered day.
                    for (int offset = 0; offset < eventSpanDays; offset++) {
                                    dayData = spaceMatrix.get(dayIndex);
                                    if (dayData != null) {
                                                    for (int counterIndex = firstEmptyEventDisplaySpace; counterIndex < firstEmptyEventDisplaySpace
                                                                                    + numLines; counterIndex++) {
                                                                    if (!dayData.get(counterIndex)) {
                                                                                    dayData.put(counterIndex, true);
                                                                    }
                                                    }
                                    }
                                    dayIndex++;
                    }
                    eventColor = getEventColor(eventItem);

                    eventPaint.setColor(eventColor);

                    if (eventItem.isDeclined()) {
                                    eventPaint.setAlpha(102);
                    } else {
                                    eventPaint.setAlpha(255);
                    }

                    // Same row-bottom arithmetic as for single-day events, with
                    // layoutResult.lineCount rows.
                    int rowBottom = eventTop
                                                    + (layoutResult.lineCount
                                                                    * (CalendarUtils.getNoticeIconHeight(getContext()) + lineHeight))
                                                    - CalendarUtils.getNoticeIconHeight(getContext());
                    // Unlike single-day events, the text height here is always computed from the
                    // granted lines, never -1.
                    int textHeight = getLayoutHeight(bufferedLayout, layoutResult.lineCount);

                    boolean singleFit;

                    if (layoutResult.complete) {
                                    eventBottom = eventTop + textHeight;
                    } else {
                                    eventBottom = rowBottom;
                    }
                    singleFit = layoutResult.fits;
                    if (eventBottom > gridHeight) {
                                    eventBottom = layoutResult.height;
                    }

                    if (spaceConflict || numLines == 1) {
                                    rowBottom = eventTop + lineHeight;
                                    eventBottom = rowBottom;
                                    singleFit = true;
                    }

                    eventBounds.bottom = rowBottom;

                    // Rounded bars are inset by roundRadius on both sides. Whole bars get a plain
                    // round rect; split bars get a RoundedEventDrawer that shapes the continued
                    // ends.
                    if (roundedEvents) {
                                    // Rounded background
                                    eventRect.left = eventBounds.left + roundRadius;
                                    eventRect.right = eventBounds.right - roundRadius;
                                    eventRect.top = eventBounds.top;
                                    eventRect.bottom = rowBottom;

                                    if (eventRect.bottom + roundRadius > gridHeight) {
                                                    eventRect.bottom -= roundRadius;
                                    }
                                    if (!splitEnd && !splitBegin) {
                                                    canvas.drawRoundRect(eventRect, roundRadius, roundRadius, eventPaint);
                                    } else {
                                                    // The split-end corner radius is 5 dp when
                                                    // roundEdges is set and 2 dp otherwise.
                                                    int radius = DensityUtils.dpToPixel(getContext(), roundEdges ? 5
                                                                                    : 2);

                                                    RoundedEventDrawer roundDrawer = new RoundedEventDrawer(
                                                                                    (int) eventRect.left, eventBounds.top, (int) eventRect.right,
                                                                                    eventBounds.bottom, radius, roundRadius, true, roundEdges,
                                                                                    CalendarView.isRtl());
                                                    roundDrawer.continuesLeft = splitBegin;
                                                    roundDrawer.continuesRight = splitEnd;
                                                    roundDrawer.draw(canvas, eventPaint);
                                    }
                    } else {
                                    if (splitEnd || splitBegin) {
                                                    int radius = DensityUtils.dpToPixel(getContext(), 5);
                                                    RoundedEventDrawer roundDrawer = new RoundedEventDrawer(
                                                                                    eventBounds.left, eventBounds.top, eventBounds.right,
                                                                                    eventBounds.bottom, radius, roundRadius, false, true,
                                                                                    CalendarView.isRtl());
                                                    roundDrawer.continuesLeft = splitBegin;
                                                    roundDrawer.continuesRight = splitEnd;
                                                    roundDrawer.draw(canvas, eventPaint);
                                    } else {
                                                    canvas.drawRect(eventBounds, eventPaint);
                                    }
                    }

                    // savedBounds takes the drawn bar's top and bottom, while eventBounds gets the
                    // text bottom for the culling and clip that follow.
                    savedBounds.top = eventBounds.top;
                    savedBounds.bottom = eventBounds.bottom;
                    eventBounds.bottom = eventBottom;

                    // Inset for rounded rectangle events
                    if (roundedEvents) {
                                    eventBounds.left = (int) (eventBounds.left + roundRadius);
                                    eventBounds.right = (int) (eventBounds.right - roundRadius);
                    }

                    savedBounds.left = eventBounds.left;
                    savedBounds.right = eventBounds.right;

                    titlePaint.setColor(eventTextColor);
                    // The layout is rebuilt on bounds moved in from the continued sides. The left
                    // edge is then moved back, because drawMultiDayText adds its own shift.
                    if (isContinuing) {
                                    // Calculate offset for continuous event
                                    int offset = splitBegin || splitEnd ? eventBounds.height() / 2 : 0;

                                    if (splitBegin && splitEnd) {
                                                    savedBounds.left += offset;
                                                    savedBounds.right -= offset;
                                                    bufferedLayout = getEventLayout(multiDayLayouts, startIndex,
                                                                                    eventItem, titlePaint, savedBounds, singleFit);
                                                    // In right-to-left with both sides continued, the
                                                    // left edge is left moved in.
                                                    if (!rtl) {
                                                                    savedBounds.left -= offset;
                                                    }
                                    } else if (splitBegin) {
                                                    savedBounds.left += offset;
                                                    bufferedLayout = getEventLayout(multiDayLayouts, startIndex,
                                                                                    eventItem, titlePaint, savedBounds, singleFit);
                                                    savedBounds.left -= offset;
                                    } else if (splitEnd) {
                                                    savedBounds.left += eventLeftOffset;
                                                    savedBounds.right -= offset;
                                                    bufferedLayout = getEventLayout(multiDayLayouts, startIndex,
                                                                                    eventItem, titlePaint, savedBounds, singleFit);
                                                    savedBounds.left -= eventLeftOffset;
                                    } else {
                                                    bufferedLayout = getEventLayout(multiDayLayouts, startIndex,
                                                                                    eventItem, titlePaint, savedBounds, singleFit);
                                    }
                    } else {
                                    bufferedLayout = getEventLayout(multiDayLayouts, startIndex,
                                                                    eventItem, titlePaint, savedBounds, singleFit);

                    }

                    // Whole bars go through drawEventText with a single indent; split bars go
                    // through drawMultiDayText with their continuation flags.
                    if (!splitBegin && !splitEnd) {
                                    drawEventText(bufferedLayout, savedBounds, eventBounds, textHeight, canvas,
                                                                    true, false);
                    } else if (splitEnd && splitBegin) {
                                    drawMultiDayText(bufferedLayout, savedBounds, textHeight, true, true, canvas);
                    } else if (splitBegin) {
                                    drawMultiDayText(bufferedLayout, savedBounds, textHeight, true, false, canvas);
                    } else if (splitEnd) {
                                    drawMultiDayText(bufferedLayout, savedBounds, textHeight, false, true, canvas);
                    }
    }

    public void setIndex(int index) {
                    this.index = index;
    }

    public void setMonth(int month) {
                    this.month = month;
    }

    /**
     * Replaces the event list, clears the per-day counts and caps, and reloads this week's event
     * lists. It does not invalidate, so the caller must request the redraw.
     */
    public void setMonthDataProvider(List<CalendarItem> data) {
                    this.monthData = data;
                    // reset event count cache
                    eventCounts.clear();

                    // reset each day cap
                    maxEventsPerDay.clear();

                    loadMonthEvents();
    }

    /**
     * Draw background.
     * 
     * @param canvas
     */
    public void drawWeekBackground(Canvas canvas) {
                    // Left-to-right background: the week number strip at the left, then, in
                    // six-week layouts, a shade over the days outside the month. Right-to-left
                    // goes to drawWeekNumberBackground instead.
                    if (CalendarView.isRtl()) {
                                    drawWeekNumberBackground(canvas);
                                    return;
                    }

                    // Week number column background
                    if (isShowWeekNumber()) {
                                    if (weekNumberRect == null) {
                                                    weekNumberRect = new Rect();
                                    }
                                    weekNumberRect.left = 0;
                                    weekNumberRect.right = getWeekNumberSpacing();
                                    weekNumberRect.top = 0;
                                    weekNumberRect.bottom = gridHeight;

                                    if (darkTheme) {
                                                    backgroundPaint.setColor(0xff353435);
                                    } else {
                                                    backgroundPaint.setColor(0xffffffff);
                                    }
                                    canvas.drawRect(weekNumberRect, backgroundPaint);
                    }

                    // Shade the days outside the current month
                    if (CalendarView.getNumOfWeeks() == 6) {
                                    // Shading starts at topMargin, below the top grid line.
                                    weekRowRect.top = topMargin;
                                    weekRowRect.bottom = gridHeight;
                                    // Week starts in the previous month
                                    if (!isInMonth[0]) {
                                                    int i;
                                                    for (i = 0; i < isInMonth.length; i++) {
                                                                    if (isInMonth[i]) {
                                                                                    break;
                                                                    }
                                                    }
                                                    // getColumnX(i) is the left edge of the first
                                                    // in-month column. For example, with a 20 px strip,
                                                    // 100 px cells and i 3, the shade runs from 20 to
                                                    // 320 and the plain background from 320 to
                                                    // viewWidth.
                                                    weekRowRect.right = getColumnX(i);
                                                    weekRowRect.left = CalendarUtils.getWeekNumberWidth(isShowWeekNumber());
                                                    backgroundPaint.setColor(secondaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);

                                                    weekRowRect.left = getColumnX(i);
                                                    weekRowRect.right = viewWidth;
                                                    backgroundPaint.setColor(primaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);

                                                    // Week ends in the next month
                                    } else if (!isInMonth[isInMonth.length - 1]) {
                                                    int i;
                                                    for (i = (isInMonth.length - 1); i >= 0; i--) {
                                                                    if (isInMonth[i]) {
                                                                                    break;
                                                                    }
                                                    }
                                                    i++;

                                                    weekRowRect.right = viewWidth;
                                                    weekRowRect.left = getColumnX(i);
                                                    backgroundPaint.setColor(secondaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);

                                                    weekRowRect.left = CalendarUtils.getWeekNumberWidth(isShowWeekNumber());
                                                    weekRowRect.right = getColumnX(i);
                                                    backgroundPaint.setColor(primaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);
                                                    // Full row.
                                    } else {
                                                    weekRowRect.right = viewWidth;
                                                    weekRowRect.left = getColumnX(0);
                                                    backgroundPaint.setColor(primaryBackgroundColor);
                                                    canvas.drawRect(weekRowRect, backgroundPaint);
                                    }
                    }
    }

    /**
     * Draws each single-day event in start order, with empty titles replaced by untitledLabel and
     * headerY as the y of row 0. Multi-day bars have already claimed their rows by this point.
     */
    public void drawSingleDayEvents(Canvas canvas) {
                    if (singleDayEvents == null) {
                                    return;
                    }
                    if (singleDayEvents != null) {

                                    int numSingleDayEvents;

                                    numSingleDayEvents = singleDayEvents.size();

                                    singleDayLayouts = new StaticLayout[numSingleDayEvents];

                                    for (int i = 0; i < numSingleDayEvents; i++) {
                                                    if (singleDayEvents == null) {
                                                                    return;
                                                    }
                                                    CalendarEvent event = (CalendarEvent) (singleDayEvents.get(i));
                                                    eventTitle = event.getTitle();
                                                    if (TextUtils.isEmpty(eventTitle)) {
                                                                    eventTitle = untitledLabel;
                                                    }

                                                    drawSingleDayEvent(canvas, event, i, eventTitle, headerY);
                                    }
                    }
    }

    /**
     * Handles cell press at {@code x} coordinate.
     * 
     * @param x
     * @param press
     */
    public void handlePress(float x, boolean press) {
                    // The first press selects a column. A second press on the same column while it
                    // is still pressed asks eventController to create an event at that day's
                    // start, then resets the selection. For example, press column 3 twice to
                    // create; pressing column 4 instead only moves the highlight.
                    int index = getDayIndex(x);
                    pressedIndex = index;
                    // -1 from the week number strip never triggers a create.
                    if (index != -1 && lastPressedIndex == index && pressed && press) {
                                    int julianDay = firstJulianDay + index;

                                    Time time = new Time(timezone);
                                    time.setJulianDay(julianDay);
                                    time.normalize(true);
                                    long start = time.toMillis(true);

                                    if (eventController != null) {
                                                    eventController.onCreateEvent(WeekView.this, 1L, -1L, timezone, julianDay, 0, 0,
                                                                                    0L, start);
                                    }

                                    pressedIndex = -1;
                                    lastPressedIndex = -1;
                                    pressed = false;
                    } else {
                                    pressed = press;
                    }
                    lastPressedIndex = pressedIndex;
                    invalidate();
    }

    /**
     * Draws each column's day of the month, walking weekTime one day at a time and coloring
     * weekends with the static Saturday and Sunday colors.
     */
    public void drawDayNumbers(Canvas canvas) {
                    weekTime.set(weekStartTime);

                    if (nowTime == null) {
                                    nowTime = new Time(timezone);
                    }
                    nowTime.setToNow();

                    int todayIndex = getTodayIndex();
                    boolean todayExist = todayIndex != -1;

                    dayPaint.setTextSize(textSize);
                    int x;
                    int dateTop = getInitialPadding() + textHeight;
                    // Subtracting one from CalendarConstants.firstDayOfWeek gives the index that
                    // isSunday (0) and isSaturday (6) test. It then wraps modulo 7 as the columns
                    // advance.
                    int weekDay = CalendarConstants.firstDayOfWeek - 1;
                    for (int day = 0; day < weekDayCount; day++) {
                                    boolean isDisabledDate = !isInMonth[day];
                                    if (isSunday(weekDay)) {
                                                    dayPaint.setColor(sundayColor);
                                    } else if (isSaturday(weekDay)) {
                                                    dayPaint.setColor(saturdayColor);
                                    } else {
                                                    dayPaint.setColor(textColor);
                                    }

                                    // Only six-week layouts dim days outside the month, to alpha
                                    // 70.
                                    if (CalendarView.getNumOfWeeks() == 6) {
                                                    if (isDisabledDate) {
                                                                    dayPaint.setAlpha(70);
                                                    } else {
                                                                    dayPaint.setAlpha(255);
                                                    }
                                    }

                                    // In circle and header modes, today's number turns white to
                                    // stand out on the filled marker.
                                    if (todayExist && weekTime.year == nowTime.year
                                                                    && weekTime.month == nowTime.month && weekTime.monthDay == nowTime.monthDay) {
                                                    if (WeekView.todayHighlightMode == 2
                                                                                    || WeekView.todayHighlightMode == 3) {
                                                                    dayPaint.setColor(Color.WHITE);
                                                    }
                                    }

                                    // In right-to-left, numbers are right-aligned at the cell's
                                    // right edge minus padding.
                                    if (CalendarView.isRtl()) {
                                                    if (textBounds == null) {
                                                                    textBounds = new Rect();
                                                    }
                                                    TextMeasureUtils.getTextBounds(dayPaint,
                                                                                    Integer.toString(weekTime.monthDay), textBounds);
                                                    x = getColumnX(day) - textPadding - textBounds.width() + getCellWidth();
                                    } else {
                                                    x = getColumnX(day) + textPadding;
                                    }
                                    canvas.drawText(Integer.toString(weekTime.monthDay), x, dateTop, dayPaint);
                                    weekTime.monthDay++;
                                    weekTime.normalize(true);
                                    if (++weekDay >= 7) {
                                                    weekDay -= 7;
                                    }
                    }
    }

    protected void resetLayout() {
                    initLayoutParams();
    }

    /**
     * Converts HUE value to RGB value.
     * 
     * @param m1
     * @param m2
     * @param h
     * @return
     */
    private static float hueToRgb(float m1, float m2, float h) {
                    // The hue is wrapped into 0 to 1 first. Example: 1.2 becomes 0.2, and -0.2
                    // becomes 0.8. Below 1/6 it rises linearly from m1 to m2; below 1/2 it returns m2; between 1/2
                    // and 2/3 it falls linearly from m2 to m1; above 2/3 it returns m1.
                    float h1 = (h >= 0.0f) ? (h <= 1f) ? h : (h - 1f) : (h + 1f);

                    // For example, m1 0, m2 1 and h1 0.1 return 0.6, and h1 0.6 returns (2/3 -
                    // 0.6)·6 ≈ 0.4.
                    if (h1 < (1.0f / 6.0f)) {
                                    return m1 + (m2 - m1) * h1 * 6.0f;
                    } else if (h1 < (1.0f / 2.0f)) {
                                    return m2;
                    } else if (h1 < (2.0f / 3.0f)) {
                                    return m1 + (m2 - m1) * ((2.0f / 3.0f) - h1) * 6.0f;
                    } else {
                                    return m1;
                    }
    }

    /**
     * Mode 5 switches line caps to getMaxEventsFor's share of rows and makes loadMonthEvents run
     * countEventDays.
     */
    public static boolean isFiveLineMode(int mode) {
                    return mode == 5;
    }

    public static boolean isSingleLineMode(int mode) {
                    // Single-line mode 0 keeps every event to one line, with a one-line limit
                    // in measureEvent.
                    return mode == 0;
    }

    /**
     * The argument is the weekday index from drawDayNumbers; 6 matches Saturday.
     */
    public boolean isSaturday(int mode) {
                    return mode == 6;
    }

    public boolean isSunday(int mode) {
                    return mode == 0;
    }

    public interface LongPressListener {

                    public void onLongPress(WeekView view, long time);
    }

    /**
     * Orders events by begin time, earliest first, and treats equal begins as equal.
     * Collections.sort is stable, so such events keep their list order. The two fields are
     * scratch, overwritten on every compare.
     */
    public class EventComparator implements Comparator<CalendarItem> {
                    CalendarEvent firstEvent								= null;
                    CalendarEvent secondEvent								= null;

                    @Override
                    public int compare(CalendarItem lhs, CalendarItem rhs) {
                                    // Compare by begin time
                                    firstEvent = (CalendarEvent) lhs;
                                    secondEvent = (CalendarEvent) rhs;
                                    if (firstEvent.getBegin() == secondEvent.getBegin()) {
                                                    return 0;
                                    }
                                    if (firstEvent.getBegin() > secondEvent.getBegin()) {
                                                    return 1;
                                    }
                                    return -1;
                    }
    }

    /**
     * Refreshes clock and currentJulianDay and redraws, then reposts itself to run at the next
     * five-minute boundary.
     */
    class UpdateTimeRunnable implements Runnable {

                    @Override
                    public void run() {
                                    // Update the current day
                                    long now = System.currentTimeMillis();
                                    // The delay is the time left to the next multiple of 300000
                                    // ms. For example, 120000 ms past a boundary gives a delay of
                                    // 180000 ms.
                                    clock.set(now);

                                    // Set triggering time to be the next trigger time in
                                    // 5 minutes
                                    updateHandler.postDelayed(updateTimeRunnable, 1000 * 60 * 5
                                                                    - (now % (1000 * 60 * 5)));
                                    // currentJulianDay is taken from the same now, using the
                                    // display zone's offset.
                                    currentJulianDay = Time.getJulianDay(now, clock.gmtoff);
                                    invalidate();
                    }
    }
}
