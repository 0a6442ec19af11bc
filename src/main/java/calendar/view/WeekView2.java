/*
 * Paints a multi-day calendar grid onto a Canvas: day headers, an optional all-day row, hour lines
 * and labels, timed event chips, past-time shading and a bar at the current time. setViewSettings
 * must come first, because setDateRange, setEvents and draw all read config. setDateRange must
 * precede setEvents, whose filters compare against the range fields, and setTimeZone must precede
 * draw. setEvents splits events into all-day-like and timed lists and hands the timed ones to
 * EventLayoutManager, whose EventNode results fix each timed chip's horizontal place. draw
 * recomputes metrics on every call, tracks all-day rows in occupiedSlots, and in RTL mirrors every
 * x coordinate.
 */
package calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;

import com.jalvivex.calendar.common.R;

import app.calendar.CalendarEvent2;
import app.calendar.DayColors;
import app.calendar.WeekViewSettings;

import app.calendar.event.DateRange;
import app.calendar.event.EventRecord;

import app.calendar.weekview.DayOfWeekHeader;
import app.calendar.weekview.EventNode;
import app.calendar.weekview.PackedEvent;
import app.calendar.weekview.ViewSettings;

import app.calendar2.ColorPalette;
import app.calendar2.JulianDayUtils;

import app.theme.DensityHelper;
import app.theme.TextBoundsUtils;
import app.theme.ThemeColors;

import calendar.header.HeaderLayoutHelper;
import calendar.layout.EventLayoutManager;
import comparator.EventComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WeekView2 implements GridView {

    /**
     * Shared by every instance and reloaded from resources at the start of each draw;
     * getEventLayout shows it for events whose title is empty or null.
     */
    private static String noTitleLabel = "";
    protected static StringBuilder formatBuilder = new StringBuilder(50);
    protected static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Left margins in pixels keyed by theme. The map is static, so the value computed with the
     * first context seen for a theme is reused by every instance.
     */
    private static HashMap leftMarginCache = new HashMap();
    /**
     * Filled by getBottomMargin in the same way as leftMarginCache.
     */
    private static HashMap bottomMarginCache = new HashMap();

    /**
     * Zone ID used for every Calendar built here; setTimeZone sets it together with currentTime
     * and todayJulianDay.
     */
    private String mTimeZone;
    private DateRange range;
    /**
     * Start of the laid out range in ms since the epoch.
     */
    protected long rangeStart;
    /**
     * End of the laid out range in ms since the epoch.
     */
    protected long rangeEnd;
    /**
     * Read from resources on each draw; it picks the outline colour in updateGridColor and is
     * passed to ColorPalette.resolveColor for events that are not past.
     */
    protected boolean darkTheme;
    /**
     * chip corner radius
     */
    private float cornerRadius;
    /**
     * first day
     */
    private int firstJulianDay;
    /**
     * last day
     */
    private int lastJulianDay;
    /**
     * current time in the view's time zone
     */
    private Calendar currentTime;
    /**
     * Julian day of currentTime, computed once in setTimeZone. Today's shading, the now bar and
     * the past test for all-day events all compare against it.
     */
    private int todayJulianDay;
    /**
     * Fed the timed list in filterTimedEvents; drawTimedEvent reads back one EventNode per event
     * and day through getNode.
     */
    private EventLayoutManager mLayoutManager;
    /**
     * all-day rows occupied per julian day
     */
    private HashMap occupiedSlots;
    /**
     * Pixel size of the drawing area, assigned directly by the owner. Every coordinate in draw
     * derives from these, so they must be set before draw.
     */
    public int width;
    public int height;
    private Context context;
    private WeekViewSettings config;
    DayOfWeekHeader.ColumnProvider headerListener;
    /**
     * RTL mode. Set in {@link #draw(Context, Canvas)}.
     */
    private boolean rtl = false;
    /**
     * minimum event width
     */
    private int minEventWidth = 15;
    /**
     * Set once the first draw has scaled the spacing fields below. Those fields are multiplied in
     * place, so without the flag each draw would scale them again.
     */
    private boolean densityInitialized = false;
    /**
     * pixel density
     */
    private float density = 0.0f;
    /**
     * vertical spacing between all-day rows
     */
    private int eventGap = 1;
    private int headerPadding = 2;
    /**
     * horizontal text inset
     */
    private int eventRightInset = 3;
    /**
     * Horizontal offset from a precedent chip's edge at which an overlapping chip starts; draw
     * scales it to pixels.
     */
    private int chipInset = 4;
    protected final TextPaint hourLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected final Paint eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared text paint for every event title. updateTextSize sets its size, and each chip sets
     * its colour just before getEventLayout, which may also change the colour and strike-through.
     */
    protected final TextPaint eventTextPaint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    /**
     * Stroke drawn over a timed chip that has a precedent and overlaps its neighbours;
     * updateGridColor picks its colour from darkTheme.
     */
    protected final TextPaint outlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * fill paint
     */
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * temporary rect
     */
    private Rect scratchRect = new Rect();
    /**
     * The top of the hour grid.
     */
    private int gridTop = -1;
    /**
     * left margin
     */
    private int timeColumnWidth = -1;
    /**
     * all day height
     */
    private int allDayRowHeight = -1;
    /**
     * show or hide
     */
    private boolean showAllDayRow = true;
    /**
     * all day row count
     */
    private int allDayRowCount = 0;
    /**
     * Unfiltered list from setEvents. allDayEvents and timedEvents are subsets of it and stay
     * null, not empty, when nothing matches.
     */
    private List events = null;
    private List allDayEvents = null;
    private List timedEvents = null;
    /**
     * Layouts cached to draw text.
     */
    protected StaticLayout[] timedLayouts = null;
    /**
     * Reallocated on every draw with one slot per all-day event, indexed by the event's position
     * in allDayEvents, so cached text lasts only within one draw.
     */
    protected StaticLayout[] allDayLayouts = null;
    private boolean showCurrentTime = true;
    private EventComparator eventComparator = new EventComparator();
    private float strokeScale = 1.0f;
    protected Calendar selectedDay = null;

    /**
     * Only the layout manager and the paints are set up here. config stays null until
     * setViewSettings, and most methods dereference it.
     */
    public WeekView2() {
        super();
        initLayoutManager();
        initPaints();
    }

    /**
     * Returns the longest prefix of builder whose width under eventTextPaint2 fits in width,
     * measuring one more character each step. With width 30 and 10 px characters, the fourth step
     * measures 40 > 30 and returns three characters; if everything fits, the whole text comes
     * back.
     */
    private CharSequence truncateToWidth(int width, StringBuilder builder) {
        int length = builder.length();
        char[] text = builder.toString().toCharArray();
        for (int i = 0; i < length; i = i + 1) {
            if (this.eventTextPaint2.measureText(text, 0, i + 1) > width) {
                return builder.subSequence(0, i);
            }
        }
        return builder.toString();
    }

    /**
     * Past events, as isPastEvent decides, get a darker tone of the colour resolved with a fixed
     * dark flag. Others are resolved with config.dayCount and the current darkTheme.
     */
    private int getEventColor(CalendarEvent2 event) {
        if (isPastEvent(event)) {
            return ColorPalette.getDarkerTone(ColorPalette.resolveColor(0, true, event.getColor()));
        } else {
            return ColorPalette.resolveColor(config.dayCount, this.darkTheme, event.getColor());
        }
    }

    /**
     * Returns how many columns beyond the first an all-day chip covers; drawAllDayEvent adds 1. An
     * event ending before the first visible day gives 0, and one with equal begin and end gives 1.
     * A start clamped to day 100 with end day 102 gives 2, so the chip covers 3 columns.
     */
    private int getEventSpan(int startDay, int endDay, CalendarEvent2 event) {
        int span = endDay - startDay;
        if (endDay < firstJulianDay) {
            span = 0;
        } else if (event.getBegin() == event.getEnd()) {
            span = 1;
        }
        return span;
    }

    /**
     * The grid ends at hour 24 unless config.showClock is set, in which case config.hourHeight
     * serves as the end hour.
     */
    private int getDisplayEndHour() {
        if (!config.showClock) {
            return 24;
        }
        return config.hourHeight;
    }

    /**
     * Returns the cached layout at index, rebuilding it when it is absent, when its width differs
     * from rect's, or when recalculate is set. An out-of-range index or a negative width yields
     * null. The event must be an EventRecord and paint a TextPaint, or the casts throw. The result
     * is stored back into layouts.
     */
    private StaticLayout getEventLayout(StaticLayout[] layouts, int index, CalendarEvent2 event, Paint paint, Rect rect, boolean isAllDay, boolean recalculate) {
        StaticLayout layout = null;
        if (index >= 0 && index < layouts.length && rect.width() >= 0) {
            layout = layouts[index];
            if (layout == null || rect.width() != layout.getWidth() || recalculate) {
                StringBuilder formatBuilder = new StringBuilder();
                formatBuilder.setLength(0);
                if (TextUtils.isEmpty(event.getTitle())) {
                    formatBuilder.append(noTitleLabel);
                } else {
                    formatBuilder.append(event.getTitle());
                }
                // strike through
                paint.setStrikeThruText(false);
                // Strike-through is reset first because the paint is shared. Status 2 turns it on
                // and swaps in the event's colour variant, status 3 swaps only the colour, and any
                // other status keeps the caller's colour.
                int attendanceStatus = ((EventRecord) event).getAttendanceStatus();
                if (attendanceStatus != 2) {
                    if (attendanceStatus == 3) {
                        paint.setColor(ColorPalette.getVariant(event.getColor()));
                    }
                } else {
                    paint.setColor(ColorPalette.getVariant(event.getColor()));
                    paint.setStrikeThruText(true);
                }
                // All-day text is cut to the single prefix that fits the chip width; timed text
                // stays whole and wraps over as many lines as it needs.
                CharSequence eventText = isAllDay ? truncateToWidth(rect.width(), formatBuilder) : formatBuilder.toString();
                // In RTL the text uses opposite alignment, so it starts at the chip's right side.
                if (isRtl()) {
                    // API 23 and later build through StaticLayout.Builder with padding included.
                    // Older releases use the constructor with padding included and an ellipsize
                    // width equal to the rect width.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        layout = StaticLayout.Builder.obtain(eventText, 0, eventText.length(), (TextPaint) paint, rect.width()).setIncludePad(true).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                    } else {
                        layout = new StaticLayout(eventText, 0, eventText.length(), (TextPaint) paint, rect.width(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true, null, rect.width());
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        layout = StaticLayout.Builder.obtain(eventText, 0, eventText.length(), (TextPaint) paint, rect.width()).setIncludePad(true).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                    } else {
                        layout = new StaticLayout(eventText, 0, eventText.length(), (TextPaint) paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true, null, rect.width());
                    }
                }
                layouts[index] = layout;
            }
        }
        return layout;
    }

    /**
     * Fraction of a day column treated as a chip's minimum width, growing with the day count: 1
     * day gives 0.05, and 7 days give 6 × 0.008333334 + 0.05 ≈ 0.1.
     */
    private float getSizeFactor() {
        return (this.config.numDays - 1) * 0.008333334f + 0.05f;
    }

    /**
     * Height of the first line of "12" laid out in hourLabelPaint across one day width.
     * drawHourLabels uses it to place the first baseline and to decide whether labels fit a row.
     */
    private int getHourTextHeight() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("12");
        return new StaticLayout(stringBuilder, 0, stringBuilder.length(), this.hourLabelPaint, getDayWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true, null, getDayWidth()).getLineBottom(0);
    }

    /**
     * The grid starts at hour 0 unless config.showClock is set, in which case config.eventTextSize
     * serves as the start hour.
     */
    private int getStartHour() {
        if (!this.config.showClock) {
            return 0;
        }
        return this.config.eventTextSize;
    }

    /**
     * Keeps an event that touches the visible julian days and is not all-day-like. The list is
     * created lazily, so it stays null when nothing qualifies.
     */
    private void addTimedEvent(CalendarEvent2 event) {
        if (event.getStartDay() <= this.lastJulianDay && event.getEndDay() >= this.firstJulianDay && !isAllDayLike(event)) {
            if (this.timedEvents == null) {
                this.timedEvents = new ArrayList();
            }
            this.timedEvents.add(event);
        }
    }

    /**
     * True only when config.showClock is set, config.eventTextSize is non-zero and
     * config.showEventTitles is off.
     */
    private boolean isHeaderShown() {
        if (!this.config.showClock) {
            return false;
        } else if (this.config.eventTextSize == 0) {
            return false;
        } else {
            return !this.config.showEventTitles;
        }
    }

    /**
     * Past dimming applies only with config.showMultiDayEvents set. An all-day event is past once
     * its end day is before todayJulianDay. A timed event is past once its end is before the
     * system clock, so a later draw can change the answer.
     */
    private boolean isPastEvent(CalendarEvent2 event) {
        if (!this.config.showMultiDayEvents) {
            return false;
        }
        if (event.isAllday()) {
            return event.getEndDay() < this.todayJulianDay;
        }
        return event.getEnd() < System.currentTimeMillis();
    }

    /**
     * Checks row i on the days after i3, up to i3 + i2 − 1; the caller checks the start day
     * itself. A day with no flag array ends the scan as free, and later days are not examined. For
     * span 3 starting on day 10, it checks days 11 and 12.
     */
    private boolean isSlotFree(int i, int i2, int i3) {
        for (int i4 = 1; i4 < i2; i4++) {
            SparseBooleanArray sparseBooleanArray = (SparseBooleanArray) this.occupiedSlots.get(i3 + i4);
            if (sparseBooleanArray == null) {
                return true;
            }
            if (sparseBooleanArray.get(i)) {
                return false;
            }
        }
        return true;
    }

    private boolean isRtl() {
        return this.rtl;
    }

    /**
     * Told of each event chip drawn (timed or all-day), with its rect in the grid's coordinates;
     * a view that opens the event tapped keeps them.
     */
    protected void onEventChipDrawn(RectF rect, CalendarEvent2 event) {
    }

    /**
     * Paints one timed chip. It records the horizontal extent on node, fills or strokes the
     * rounded rect, reports the rect through onEventChipDrawn, then lays out and clips the title
     * inside. The stretched bottom, when applied, is what onEventChipDrawn receives.
     */
    private void drawEventChip(Canvas canvas, EventNode node, RectF rectF, CalendarEvent2 event, int eventColor, int index, boolean reachesDayEnd, boolean hasPrecedent) {
        node.left = (int) rectF.left;
        node.right = (int) rectF.right;
        node.width = (int) rectF.width();
        // A chip reaching the grid's last hour is stretched to the bottom margin. This covers the
        // pixels left over when getGridHeight does not divide evenly by the hour count.
        if (reachesDayEnd) {
            rectF.bottom = this.height - getBottomMargin();
        }
        this.eventPaint.setColor(eventColor);
        // Attendance status 2 or 3 draws only an outline of width strokeScale; any other status
        // fills the chip. The style is set on every chip because eventPaint is shared with
        // drawAllDayEvent.
        int attendanceStatus = ((EventRecord) event).getAttendanceStatus();
        if (attendanceStatus != 2 && attendanceStatus != 3) {
            this.eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            this.eventPaint.setStyle(Paint.Style.STROKE);
            this.eventPaint.setStrokeWidth(this.strokeScale);
        }
        canvas.drawRoundRect(rectF, this.cornerRadius, this.cornerRadius, this.eventPaint);
        onEventChipDrawn(rectF, event);
        // The outline is drawn on top only for a chip that has a precedent and whose node reports
        // overlap with its neighbours.
        if (hasPrecedent && node.overlapsNeighbors()) {
            canvas.drawRoundRect(rectF, this.cornerRadius, this.cornerRadius, this.outlinePaint);
        }

        // text
        Rect rect = new Rect();
        rect.left = (int) rectF.left;
        // Narrowed by eventRightInset for wrapping; the right edge is restored before drawing, so
        // the clip uses the full chip.
        rect.right = ((int) rectF.right) - this.eventRightInset;
        rect.top = (int) rectF.top;
        rect.bottom = (int) rectF.bottom;
        int textColor = getEventTextColor();
        // With config.showEventDots set and ColorPalette.shouldTintText true for the chip and text
        // colours, a fixed colour constant replaces the text colour. A past event overrides either
        // choice with another fixed constant.
        int color = this.config.showEventDots && ColorPalette.shouldTintText(this.eventPaint.getColor(), textColor) ? -14804202 : textColor;
        int finalColor = isPastEvent(event) ? 1996488704 : color;
        this.eventTextPaint2.setColor(finalColor);
        // Timed layouts are never forced to rebuild, so a cached layout is reused whenever the
        // text width is unchanged.
        StaticLayout eventLayout = getEventLayout(this.timedLayouts, index, event, this.eventTextPaint2, rect, false, false);
        if (eventLayout == null) {
            return;
        }
        // measureTextLayout returns in style the number of lines that fit the chip height, and
        // only those lines are summed.
        int textHeight = getTextHeight(eventLayout, measureTextLayout(eventLayout, rect, null).style);
        // If even that height overflows, as when one line is taller than a short chip, no text is
        // drawn.
        if (textHeight > rect.height()) {
            return;
        }
        rect.right = (int) rectF.right;
        drawTextLayout(eventLayout, rect, textHeight, canvas, false);
    }

    /**
     * draw date head
     *
     * @param context
     * @param canvas
     */
    public void drawDayHeaders(Context context, Canvas canvas) {
        // Builds two label arrays, a medium weekday name and a shorter form, one entry per column
        // starting from the first visible weekday, and passes them to a DayOfWeekHeader that draws
        // them.
        boolean rtl = isRtl();
        Calendar dayCalendar = Calendar.getInstance(TimeZone.getTimeZone(this.mTimeZone));
        dayCalendar.setTimeInMillis(this.rangeStart);
        // A seven-day view starts at config.weekStartDay; other day counts start at the weekday of
        // rangeStart in mTimeZone.
        int dayOfWeek = this.config.numDays == 7 ? this.config.weekStartDay : dayCalendar.get(Calendar.DAY_OF_WEEK);
        String[] dayLabels = new String[this.config.numDays];
        String[] date = new String[this.config.numDays];
        // When the first weekday's medium and short names match, the second array uses the
        // shortest form instead. The choice is made once for all columns.
        int style = hasSameShortAndLongName(dayOfWeek) ? DateUtils.LENGTH_SHORTEST : DateUtils.LENGTH_SHORT;
        int day = dayOfWeek;

        // week day
        for (int dayIndex = 0; dayIndex < this.config.numDays; dayIndex++) {
            dayLabels[dayIndex] = DateUtils.getDayOfWeekString(day, DateUtils.LENGTH_MEDIUM).toUpperCase();
            date[dayIndex] = DateUtils.getDayOfWeekString(day, style).toUpperCase();
            // day of month shown in front of the week day, e.g. "5 MON"
            int currentDayOfMonth = dayCalendar.get(Calendar.DAY_OF_MONTH);
            // Only config.showNowLine adds the day-of-month prefix; without it, both labels carry
            // the weekday alone.
            if (this.config.showNowLine) {
                String dateNumber = String.valueOf(currentDayOfMonth) + " ";
                dayLabels[dayIndex] = dateNumber + dayLabels[dayIndex];
                date[dayIndex] = dateNumber + date[dayIndex];
            }
            // Weekday numbers follow Calendar's 1 to 7 and wrap from 7 back to 1. dayCalendar
            // advances separately to supply the day of month.
            day++;
            if (day > 7) {
                day = 1;
            }
            // Setting DAY_OF_MONTH one past its value rolls into the next month on a lenient
            // Calendar, so the 31st becomes the 1st of the following month.
            dayCalendar.set(Calendar.DAY_OF_MONTH, currentDayOfMonth + 1);
        }

        // highlight today
        boolean highlight = false;
        // The header highlight is requested only with config.showWeekendHighlight set and today,
        // read fresh from the clock in mTimeZone, inside the visible days.
        if (this.config.showWeekendHighlight) {
            int today = JulianDayUtils.getDayNumber(Calendar.getInstance(TimeZone.getTimeZone(this.mTimeZone)));
            if (today >= this.firstJulianDay && today <= this.lastJulianDay) {
                highlight = true;
            }
        }

        // timeColumnWidth is copied into the helper, so draw must have set it before this call.
        HeaderLayoutHelper headerLayoutHelper = new HeaderLayoutHelper(context, this.width, this.config.numDays, this.config, rtl);
        this.headerListener = headerLayoutHelper;
        headerLayoutHelper.setTimeColumnWidth(this.timeColumnWidth);
        DayColors dayColors = new DayColors();
        dayColors.enabled = this.config.theme == 0;
        dayColors.primaryColor = dayOfWeek;
        dayColors.secondaryColor = 1;
        dayColors.accentColor = getWeekStart();
        dayColors.textColor = getMinHourHeight();
        dayColors.borderColor = this.config.alpha;
        dayColors.backgroundColor = this.config.dayBgColor;
        dayColors.showLabels = true;
        dayColors.showBadge = true;
        // day head params
        DayOfWeekHeader header = new DayOfWeekHeader(context, dayLabels, date, this.headerListener, dayColors, getGridTop(), this.mTimeZone, highlight, rtl);
        header.draw(canvas);
    }

    private boolean hasSameShortAndLongName(int day) {
        return DateUtils.getDayOfWeekString(day, DateUtils.LENGTH_MEDIUM).equalsIgnoreCase(DateUtils.getDayOfWeekString(day, DateUtils.LENGTH_SHORT));
    }

    /**
     * Without config.showHeaderDates, hours above 12 drop by 12, and the result is padded to two
     * digits. So 9 gives "09", 15 gives "03" in that mode and "15" otherwise, and 12 stays "12".
     */
    private String formatHour(int hour) {
        if (!this.config.showHeaderDates && hour > 12) {
            hour -= 12;
        }
        if (hour < 10) {
            return "0" + hour;
        }
        return String.valueOf(hour);
    }

    /**
     * Decides whether an event goes to the all-day row. Flagged all-day events always do.
     * Otherwise, config.eventLimit 1 admits events lasting at least a full day in milliseconds, 2
     * admits events whose end day follows the start day, and other values admit none. An event
     * from 23:00 to 01:00 the next day passes under 2 but not under 1.
     */
    private boolean isAllDayLike(CalendarEvent2 event) {
        if (event.isAllday()) {
            return true;
        }
        int i = this.config.eventLimit;
        boolean result = true;
        if (i != 1) {
            if (i != 2) {
                return false;
            }
            if (event.getEndDay() - event.getStartDay() <= 0) {
                result = false;
            }
            return result;
        }
        if (event.getEnd() - event.getBegin() < DateUtils.DAY_IN_MILLIS) {
            result = false;
        }
        return result;
    }

    /**
     * Draws a layout translated into rect and clipped to i, the height of the lines that fit.
     * Nothing is drawn when i is not positive or the rect is narrower than minEventWidth. rect is
     * overwritten for use as the clip.
     */
    private void drawTextLayout(StaticLayout staticLayout, Rect rect, int i, Canvas canvas, boolean alignBottom) {
        int i2 = i;
        if (staticLayout == null) {
            return;
        }
        if (i2 > 0 && rect.width() >= this.minEventWidth) {
            int vertOffset;
            int width = rect.right - rect.left;
            canvas.save();
            // With alignBottom, text is centred vertically: a 60 px rect holding 40 px of text
            // starts 10 px down. When the text is taller, the offset becomes (text − rect) / 2,
            // still downward. Without alignBottom, text starts at the top.
            if (rect.height() - i2 > 0) {
                vertOffset = alignBottom ? (rect.height() - i2) / 2 : 0;
            } else {
                vertOffset = alignBottom ? (i2 - rect.height()) / 2 : 0;
            }
            // LTR text is inset by eventRightInset and loses that much width. RTL text starts at
            // the rect's left edge at full width.
            if (isRtl()) {
                canvas.translate(rect.left, rect.top + vertOffset);
            } else {
                canvas.translate(rect.left + this.eventRightInset, rect.top + vertOffset);
                width -= this.eventRightInset;
            }
            rect.left = 0;
            rect.top = 0;
            rect.right = width;
            rect.bottom = i2;
            canvas.clipRect(rect);
            staticLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Alpha for background shading is 255 minus config.alpha, except that themes 1, 5 and 6 use
     * fixed values of 128, 51 and 153.
     */
    private int getEventAlpha() {
        int alpha;
        alpha = 255 - config.alpha;
        switch (config.theme) {
            case 1:
                alpha = 128;
                break;
            case 5:
                alpha = 51;
                break;
            case 6:
                alpha = 153;
                break;
            default:
                break;
        }
        return alpha;
    }

    protected int getGridHeight() {
        return (this.height - getAllDayBottom()) - getBottomMargin();
    }

    /**
     * These colour getters treat Integer.MIN_VALUE in their config field as unset and fall back to
     * a theme or palette colour; this one falls back to getPastColor.
     */
    protected int getMinHourHeight() {
        return this.config.dayOfWeekBgColor != Integer.MIN_VALUE ? this.config.dayOfWeekBgColor : getPastColor();
    }

    public int getGridTop() {
        return this.gridTop;
    }

    protected int getWeekStart() {
        if (this.config.dayOfWeekTextColor != Integer.MIN_VALUE) {
            return this.config.dayOfWeekTextColor;
        }
        return ThemeColors.getOnSurfaceColor(this.config.theme, this.config.colorScheme);
    }

    /**
     * Integer division leaves spare pixels at the far edge: width 1080 with an 84 px time column
     * over 7 days gives 996 / 7 = 142, with 2 px left over.
     */
    protected int getDayWidth() {
        return (this.width - this.timeColumnWidth) / this.config.numDays;
    }

    protected int getEventTextColor() {
        if (this.config.minDate != Integer.MIN_VALUE) {
            return this.config.minDate;
        }
        return -1;
    }

    /**
     * Theme 1 uses 3 dp, theme 2 uses 2.8 dp through the precise conversion, and other themes 0.
     * Because the cache is static, each theme keeps the density of whichever context computed it
     * first.
     */
    protected int getLeftMargin() {
        if (leftMarginCache.get(this.config.theme) != null) {
            return (Integer) leftMarginCache.get(this.config.theme);
        }
        int leftMargin = 0;
        switch (config.theme) {
            case 1:
                leftMargin = DensityHelper.dpToPx(context, 3);
                break;
            case 2:
                leftMargin = DensityHelper.dpToPxPrecise(context, 2.8);
                break;
            default:
                break;
        }
        leftMarginCache.put(config.theme, leftMargin);
        return leftMargin;
    }

    /**
     * One hour's height in pixels, truncated. With no visible hours, the whole grid counts as one
     * row, which avoids dividing by zero.
     */
    protected int getRowHeight() {
        int visibleHours = getVisibleHourCount();
        if (visibleHours == 0) {
            return this.getGridHeight();
        }
        return this.getGridHeight() / visibleHours;
    }

    protected int getGridLineColor() {
        if (this.config.displayMode != Integer.MIN_VALUE) {
            return this.config.displayMode;
        }
        return ThemeColors.getSurfaceVariant(this.config.theme, this.config.colorScheme);
    }

    protected int getPastColor() {
        if (this.config.primaryBgColor != Integer.MIN_VALUE) {
            return this.config.primaryBgColor;
        }
        if (!usesAltWeekStart()) {
            return ThemeColors.getTintColor(0);
        }
        return ThemeColors.getTintColor(1);
    }

    protected int getSecondaryBgColor() {
        if (this.config.secondaryBgColor != Integer.MIN_VALUE) {
            return this.config.secondaryBgColor;
        }
        if (!usesAltWeekStart()) {
            return ThemeColors.getIndicatorColor(0);
        }
        return ThemeColors.getIndicatorColor(1);
    }

    protected int getHeaderColor() {
        if (this.config.sideColumnBgColor != Integer.MIN_VALUE) {
            return this.config.sideColumnBgColor;
        }
        return getPastColor();
    }

    protected int getHourTextColor() {
        if (this.config.weekNumberColor != Integer.MIN_VALUE) {
            return this.config.weekNumberColor;
        }
        return ThemeColors.getBackgroundColor(this.config.theme, this.config.colorScheme);
    }

    protected int getNowLineColor() {
        if (this.config.dayBgColor != Integer.MIN_VALUE) {
            return this.config.dayBgColor;
        }
        return ThemeColors.getAccentColorPrimary(this.context);
    }

    /**
     * Bottom of the all-day area, which is also the top of the hour grid; with the row hidden, it
     * is gridTop. With gridTop 60, headerPadding 6, 60 px rows, a 3 px gap and 2 rows, it is 60 +
     * 6 + 63 × 2 = 192.
     */
    protected int getAllDayBottom() {
        if (!this.showAllDayRow) {
            return this.gridTop;
        }
        return this.gridTop + this.headerPadding + ((this.allDayRowHeight + this.eventGap) * this.allDayRowCount);
    }

    /**
     * Top of the day background for the given theme.
     */
    protected int getDayBackgroundColor(int theme) {
        // Theme 0 gives gridTop, themes 1 to 6 give fixed dp values, and other themes give 0. The
        // result serves as the y where shading starts when the all-day row is hidden.
        switch (theme) {
            case 0:
                return gridTop;
            case 1:
                return DensityHelper.dpToPx(this.context, 20);
            case 2:
                return DensityHelper.dpToPx(this.context, 22);
            case 3:
                return DensityHelper.dpToPx(this.context, 21);
            case 4:
                return DensityHelper.dpToPx(this.context, 21);
            case 5:
            case 6:
                return DensityHelper.dpToPx(this.context, 22);
            default:
                return 0;
        }
    }

    /**
     * Every vertical line, shading fill and stretched chip stops at height minus this value, which
     * is cached statically per theme like getLeftMargin.
     */
    protected int getBottomMargin() {
        if (bottomMarginCache.get(config.theme) != null) {
            return (Integer) bottomMarginCache.get(config.theme);
        }

        int bottomMargin;
        switch (config.theme) {
            case 1:
                bottomMargin = DensityHelper.dpToPx(context, 4);
                break;
            case 2:
                bottomMargin = DensityHelper.dpToPx(context, 4);
                break;
            case 3:
                bottomMargin = DensityHelper.dpToPx(context, 6);
                break;
            case 4:
                bottomMargin = DensityHelper.dpToPx(context, 7);
                break;
            case 5:
            case 6:
                bottomMargin = DensityHelper.dpToPx(context, 1);
                break;
            default:
                bottomMargin = 0;
                break;
        }
        bottomMarginCache.put(config.theme, bottomMargin);
        return bottomMargin;
    }

    protected int getVisibleHourCount() {
        return getDisplayEndHour() - getStartHour();
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    protected boolean isCurrentDayVisible() {
        return this.todayJulianDay >= this.firstJulianDay && this.todayJulianDay <= this.lastJulianDay;
    }

    /**
     * Each draw rereads resources and recomputes metrics, so settings, range, time zone and events
     * must be set before it. rtl is set here from the context's layout direction on every draw.
     */
    @Override
    public void draw(Context context, Canvas canvas) {
        // The dp conversions and resource lookups in every later helper read this context, so it
        // is assigned first.
        this.context = context;
        this.rtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        noTitleLabel = this.context.getString(R.string.no_title_label);
        // Density scaling runs once. When density is not 1, the starting values are multiplied and
        // truncated; at 2.75, minEventWidth becomes 41, eventGap 2 and chipInset 11. At density 1,
        // DensityHelper converts fixed dp values instead, with headerPadding taken as 3 rather
        // than 2.
        if (!this.densityInitialized) {
            this.density = context.getResources().getDisplayMetrics().density;
            if (this.density != 1.0f) {
                this.minEventWidth = (int) (((float) this.minEventWidth) * this.density);
                this.eventGap = (int) (((float) this.eventGap) * this.density);
                this.headerPadding = (int) (((float) this.headerPadding) * this.density);
                this.eventRightInset = (int) (((float) this.eventRightInset) * this.density);
                this.chipInset = (int) (((float) this.chipInset) * this.density);
                this.strokeScale *= this.density;
            } else {
                this.minEventWidth = DensityHelper.dpToPx(this.context, 15);
                this.eventGap = DensityHelper.dpToPx(this.context, 1);
                this.headerPadding = DensityHelper.dpToPx(this.context, 3);
                this.eventRightInset = DensityHelper.dpToPx(this.context, 3);
                this.chipInset = DensityHelper.dpToPx(this.context, 4);
                this.strokeScale = (float) DensityHelper.dpToPx(this.context, 1);
            }

            this.densityInitialized = true;
        }

        // Text size, occupancy, metrics and colours are refreshed before painting because each
        // step below reads them. updateAllDayRowCount must precede the visibility test, which uses
        // its count.
        updateTextSize();
        resetOccupancy();
        this.cornerRadius = (float) this.context.getResources().getDimensionPixelOffset(R.dimen.chip_corner_radius);
        this.darkTheme = context.getResources().getBoolean(R.bool.dark);
        this.gridTop = DensityHelper.dpToPx(context, 20);
        this.timeColumnWidth = DensityHelper.dpToPx(context, 32);
        updateGridColor();
        updateAllDayRowCount();
        // The all-day row is hidden when there are no all-day events, no rows were needed, or
        // config.weekViewMode allows none. A hidden row has zero height, so getAllDayBottom falls
        // back to gridTop.
        if (this.allDayEvents == null || this.allDayEvents.size() == 0 || this.allDayRowCount == 0 || this.config.weekViewMode == 0) {
            this.allDayRowHeight = 0;
            this.showAllDayRow = false;
        } else {
            this.showAllDayRow = true;
            this.allDayRowHeight = DensityHelper.dpToPx(context, 20);
        }
        // Paint order sets stacking: shading first, then all-day chips and headers, hour lines
        // beneath timed chips, and labels and the now bar on top.
        drawDayBackground(canvas);
        drawAllDayEvents(canvas);
        drawDayHeaders(context, canvas);
        drawHourLines(canvas);
        drawTimedEvents(canvas);
        drawHourLabels(context, canvas);
        drawNowLine(canvas);
    }

    /**
     * Gives each draw a fresh row map: one flag array per visible day, with config.weekViewMode
     * rows all free. drawAllDayEvent adds arrays for later days when an event runs past the range.
     */
    protected void resetOccupancy() {
        this.occupiedSlots = new HashMap();
        int firstDay = this.firstJulianDay;
        for (int dayIndex = 0; dayIndex < this.config.numDays; ++dayIndex) {
            SparseBooleanArray dayAllDayRows = new SparseBooleanArray();
            for (int r = 0; r < this.config.weekViewMode; ++r) {
                dayAllDayRows.put(r, false);
            }
            this.occupiedSlots.put(firstDay++, dayAllDayRows);
        }
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /**
     * config.monthStartDay is read as a size in sp and converted with the display metrics into
     * whole pixels for event titles.
     */
    protected void updateTextSize() {
        int textSizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.config.monthStartDay, this.context.getResources().getDisplayMetrics());
        this.eventTextPaint2.setTextSize((float) textSizeInPx);
    }

    protected void initGridPaint() {
        this.gridPaint.setDither(true);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(1.0f);
        // Default grid colour; drawHourLines replaces it with getGridLineColor before drawing.
        this.gridPaint.setColor(-1513240);
    }

    protected void initPaints() {
        initGridPaint();
        initOutlinePaint();
    }

    /**
     * Counts the all-day rows needed for the visible days.
     */
    protected void updateAllDayRowCount() {
        // Dry run of all-day row allocation to find how many rows to reserve. When this condition
        // fails, allDayRowCount keeps its earlier value, but draw hides the row in each of those
        // cases anyway.
        if (this.allDayEvents != null && this.allDayEvents.size() != 0 && this.config.weekViewMode != 0) {
            int maxRowCount = 0;
            int eventCount = this.allDayEvents.size();
            // A private map with config.weekViewMode free rows per visible day, so occupiedSlots
            // is not disturbed before the real drawing.
            HashMap occupiedSlots = new HashMap();
            SparseBooleanArray sparseBooleanArray;
            for (int dayIndex = this.firstJulianDay; dayIndex < this.firstJulianDay + this.config.numDays; dayIndex++) {
                sparseBooleanArray = new SparseBooleanArray();
                occupiedSlots.put(dayIndex, sparseBooleanArray);

                for (int rowIndex = 0; rowIndex < this.config.weekViewMode; rowIndex++) {
                    sparseBooleanArray.put(rowIndex, false);
                }
            }

            for (int index = 0; index < eventCount; index++) {
                CalendarEvent2 event = (CalendarEvent2) this.allDayEvents.get(index);
                int startDay = event.getStartDay();
                // An event that began earlier is clipped to the first visible day, so only visible
                // days are consulted.
                if (startDay <= this.firstJulianDay) {
                    startDay = this.firstJulianDay;
                }
                int endDay = event.getEndDay();
                if (endDay >= this.firstJulianDay && startDay < this.firstJulianDay + this.config.numDays) {
                    // findFreeRow returns a zero-based row, so position is a row count. Reaching
                    // the limit ends the scan at the maximum, since later events could not raise
                    // it.
                    int position = 1 + findFreeRow(occupiedSlots, startDay, endDay);
                    if (position >= this.config.weekViewMode) {
                        maxRowCount = this.config.weekViewMode;
                        break;
                    } else if (position > maxRowCount) {
                        maxRowCount = position;
                    }
                }
            }
            this.allDayRowCount = maxRowCount;
        }
    }

    protected void initOutlinePaint() {
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(2.0f);
    }

    /**
     * Sums descent minus ascent, where ascent is negative, over the first lineCount lines, so two
     * 20 px lines give 40.
     */
    protected int getTextHeight(StaticLayout layout, int lineCount) {
        int height = 0;

        for (int i = 0; i < lineCount; ++i) {
            height += layout.getLineDescent(i) - layout.getLineAscent(i);
        }

        return height;
    }

    public boolean usesAltWeekStart() {
        return this.config.colorScheme == 1;
    }

    /**
     * LTR columns run rightward from the time column. In RTL the time column sits at the right and
     * columns run leftward: width 1080, an 84 px time column and 7 days give startX 996, so column
     * 0 spans 854 to 996 and column 1 spans 712 to 854.
     */
    public int getDayLeft(int i) {
        if (!this.rtl) {
            return this.timeColumnWidth + (i * getDayWidth());
        }
        int startX = this.width - this.timeColumnWidth;
        return startX - ((i + 1) * (startX / this.config.numDays));
    }

    /**
     * The right edge is the neighbouring column's left edge, taken from column i + 1 in LTR and
     * column i − 1 in RTL; for RTL column 0 that yields startX.
     */
    public int getDayRight(int i) {
        if (this.rtl) {
            return getDayLeft(i - 1);
        }
        return getDayLeft(i + 1);
    }

    protected void initLayoutManager() {
        this.mLayoutManager = new EventLayoutManager();
    }

    /**
     * Places one all-day chip. It clamps the start to the first visible day, takes the lowest row
     * free on every spanned day, marks that row, builds a rect in it, and draws the chip with a
     * single-line title centred vertically. An event that finds no free row, or starts after the
     * last visible day, is skipped.
     */
    protected void drawAllDayEvent(Canvas canvas, CalendarEvent2 event, int index) {
        int startDay = event.getStartDay();
        int i2 = this.firstJulianDay;
        if (startDay < i2) {
            startDay = i2;
        }
        int endDay = event.getEndDay();
        int span = getEventSpan(startDay, endDay, event) + 1;
        // Starts beyond the last allowed row, so the test below skips the event when the search
        // finds nothing.
        int rowIndex = this.config.weekViewMode + 1;
        SparseBooleanArray sparseBooleanArray = (SparseBooleanArray) this.occupiedSlots.get(startDay);

        // A row qualifies when it is free on the start day and, through isSlotFree, on the rest of
        // the span. resetOccupancy guarantees an array for every visible startDay.
        for (int r = 0; r < this.config.weekViewMode; r++) {
            if (!sparseBooleanArray.get(r) && isSlotFree(r, span, startDay)) {
                rowIndex = r;
                break;
            }
        }
        if (rowIndex >= this.config.weekViewMode) {
            return;
        }
        if (startDay >= this.firstJulianDay + this.config.numDays) {
            return;
        }
        // mark the row as used on every day of the event
        for (int m = startDay; m <= endDay; m++) {
            // Days past the visible range get arrays on demand, so the row is marked through the
            // real end day.
            SparseBooleanArray sparseBooleanArray2 = (SparseBooleanArray) this.occupiedSlots.get(m);
            if (sparseBooleanArray2 == null) {
                sparseBooleanArray2 = new SparseBooleanArray();
                this.occupiedSlots.put(m, sparseBooleanArray2);
            }
            sparseBooleanArray2.put(rowIndex, true);
        }
        int dayOffset = startDay - this.firstJulianDay;

        int eventColor = getEventColor(event);
        RectF rectF = new RectF();
        int dayWidth = getDayWidth();

        boolean isLastDay = false;
        // isLastDay means the chip reaches the grid edge. In LTR it runs to or past the last
        // column, as with offset 5 and span 3 of 7 columns. In RTL it starts in column 0, at the
        // right edge.
        if (!this.rtl ? dayOffset + span >= this.config.numDays : dayOffset == 0) {
            isLastDay = true;
        }
        if (!this.rtl) {
            rectF.left = (float) getDayLeft(dayOffset);
            if (isLastDay) {
                // Edge-reaching LTR chips extend to the right margin, while others cover span
                // whole columns. Both stop cornerRadius short.
                rectF.right = (this.width - getLeftMargin()) - this.cornerRadius;
            } else {
                rectF.right = (rectF.left + (dayWidth * span)) - this.cornerRadius;
            }
        } else if (span == 1) {
            // rtl chip
            rectF.left = ((float) getDayLeft(dayOffset)) + this.cornerRadius;
            rectF.right = (float) getDayRight(dayOffset);
        } else {
            // In RTL a multi-day chip's left edge comes from column dayOffset + span − 1, clamped
            // to the last column.
            int lastOffset = span + dayOffset - 1;
            rectF.left = ((float) getDayLeft(lastOffset >= this.config.numDays ? this.config.numDays - 1 : lastOffset)) + this.cornerRadius;
            if (isLastDay) {
                rectF.right = (float) ((this.width - this.timeColumnWidth) - getLeftMargin());
            } else {
                rectF.right = (float) getDayRight(dayOffset);
            }
        }
        // Each row is allDayRowHeight plus eventGap tall, and the chip leaves eventGap free at its
        // bottom. Row 1 with 60 px rows and a 3 px gap spans from 63 to 120 px below gridTop +
        // headerPadding.
        rectF.top = (float) (this.gridTop + this.headerPadding + ((this.allDayRowHeight + this.eventGap) * rowIndex));
        rectF.bottom = (rectF.top + ((float) this.allDayRowHeight)) - ((float) this.eventGap);
        this.eventPaint.setColor(eventColor);

        int attendence = ((EventRecord) event).getAttendanceStatus();
        if (attendence != 2 && attendence != 3) {
            this.eventPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            this.eventPaint.setStyle(Paint.Style.STROKE);
            this.eventPaint.setStrokeWidth(this.strokeScale);
        }

        canvas.drawRoundRect(rectF, this.cornerRadius, this.cornerRadius, this.eventPaint);
        onEventChipDrawn(rectF, event);
        Rect rect2 = new Rect();
        rect2.left = (int) rectF.left;
        rect2.right = ((int) rectF.right) - this.eventRightInset;
        rect2.top = (int) rectF.top;
        rect2.bottom = (int) rectF.bottom;

        int textColor = getEventTextColor();
        int tintedColor = this.config.showEventDots && ColorPalette.shouldTintText(this.eventPaint.getColor(), textColor) ? -14804202 : textColor;
        int color = isPastEvent(event) ? 1996488704 : tintedColor;
        this.eventTextPaint2.setColor(color);
        // Title text is truncated to the prefix that fits the chip width minus eventRightInset.
        StaticLayout eventLayout = getEventLayout(this.allDayLayouts, index, event, this.eventTextPaint2, rect2, true, false);

        if (eventLayout != null) {
            int h = getTextHeight(eventLayout, eventLayout.getLineCount());
            // Drawn only when all lines fit the row height, centred vertically because alignBottom
            // is true.
            if (h <= rect2.height()) {
                rect2.right = (int) rectF.right;
                drawTextLayout(eventLayout, rect2, h, canvas, true);
            }
        }
    }

    /**
     * Counts the rows set on any day from position through rowIndex; the day scan for a row stops
     * at its first hit. It then marks the row numbered by that count on each day of the span and
     * returns it. With 3 rows, row 0 taken on day 10 and row 1 on day 11, the count is 2, so row 2
     * is marked on both days. At or above the limit, nothing is marked.
     */
    protected int findFreeRow(HashMap hashMap, int position, int rowIndex) {
        int sum = 0;
        for (int row = 0; row < config.weekViewMode; row++) {
            for (int day = position; day <= rowIndex; day++) {
                SparseBooleanArray sparseBooleanArray = (SparseBooleanArray) hashMap.get(day);
                if (sparseBooleanArray != null && sparseBooleanArray.get(row)) {
                    sum++;
                    day = rowIndex;
                }
            }
        }
        if (sum >= this.config.weekViewMode) {
            return sum;
        }
        while (position <= rowIndex) {
            SparseBooleanArray sparseBooleanArray2 = (SparseBooleanArray) hashMap.get(position);
            if (sparseBooleanArray2 != null) {
                sparseBooleanArray2.put(sum, true);
            }
            position++;
        }
        return sum;
    }

    /**
     * Events are drawn in their sorted order, so earlier events take lower rows.
     */
    protected void drawAllDayEvents(Canvas canvas) {
        // draw all-day event
        if (this.allDayEvents != null && this.allDayEvents.size() > 0) {
            this.allDayLayouts = new StaticLayout[this.allDayEvents.size()];
            for (int count = this.allDayEvents.size(), i = 0; i < count; i++) {
                drawAllDayEvent(canvas, (CalendarEvent2) this.allDayEvents.get(i), i);
            }
        }
    }

    /**
     * Draws a timed event whose start and end fall on one julian day, reading both in mTimeZone as
     * fractional hours. A start before the first visible hour is clamped to it, and an event
     * ending at or before that hour is not drawn. With start hour 8, an event from 7:30 to 9:15
     * gives begin 8.0 and duration 1.25.
     */
    protected void drawMilestone(Canvas canvas, CalendarEvent2 event, int index) {
        Calendar beginDay = Calendar.getInstance(TimeZone.getTimeZone(this.mTimeZone));
        beginDay.setTimeInMillis(event.getBegin());
        int julianDay = JulianDayUtils.getDayNumber(beginDay);
        int day = julianDay - this.firstJulianDay;
        if (julianDay <= this.lastJulianDay && day >= 0) {
            Calendar endDay = Calendar.getInstance(TimeZone.getTimeZone(this.mTimeZone));
            endDay.setTimeInMillis(event.getEnd());
            int beginHour = beginDay.get(Calendar.HOUR_OF_DAY);
            int beginHourMinutes = beginDay.get(Calendar.MINUTE);
            int endHour = endDay.get(Calendar.HOUR_OF_DAY);
            int endHourMinutes = endDay.get(Calendar.MINUTE);
            float endTime = ((float) endHour) + (((float) endHourMinutes) / 60.0f);
            // An end of exactly 00:00 counts as 24.0, so the chip runs to the end of the day
            // instead of having a negative length.
            if (endHour == 0 && endHourMinutes == 0) {
                endTime = 24.0f;
            }
            if (endTime > ((float) getStartHour())) {
                float beginTime = ((float) beginHour) + (((float) beginHourMinutes) / 60.0f);
                if (beginTime <= ((float) getStartHour())) {
                    beginDay.set(Calendar.HOUR_OF_DAY, getStartHour());
                    beginDay.set(Calendar.MINUTE, 0);
                    beginDay.set(Calendar.SECOND, 0);
                    beginDay.set(Calendar.MILLISECOND, 0);
                    beginTime = (float) getStartHour();
                }
                // reachesDayEnd is true when the end meets or passes the display end hour, which
                // makes drawEventChip stretch the chip to the bottom.
                drawTimedEvent(canvas, julianDay, beginTime, endTime - beginTime, event, endTime >= ((float) getDisplayEndHour()), index);
            }
        }
    }

    /**
     * Shades the past days and the elapsed part of today.
     *
     * @param canvas
     */
    protected void drawDayBackground(Canvas canvas) {
        // Themes other than 0 skip the shading unless config.drawBackgroundsOverSkin is set.
        if (this.config.theme > 0 && !this.config.drawBackgroundsOverSkin) {
            return;
        }
        // RTL mirrors every rectangle, so it has its own routine.
        if (rtl) {
            drawDayBackgroundRtl(canvas);
            return;
        }

        int coordinateXRight = (this.width - getLeftMargin());
        boolean withHeader = this.config.theme == 0;
        int alpha = getEventAlpha();
        int headerColor = this.config.theme == 0 ? getSecondaryBgColor() : ThemeColors.getIndicatorColor(0);
        if (this.config.theme == 1 || this.config.theme == 6) {
            headerColor = ThemeColors.getIndicatorColor(1);
        }
        // Theme 0 first fills everything below gridTop with the past colour, then overlays the
        // time-column strip below the all-day row with the header colour, both at getEventAlpha.
        if (withHeader) {
            this.scratchRect.left = getLeftMargin();
            this.scratchRect.top = this.gridTop;
            this.scratchRect.right = coordinateXRight;
            this.scratchRect.bottom = this.height - getBottomMargin();
            this.fillPaint.setColor(ColorPalette.withAlpha(getPastColor(), alpha));
            canvas.drawRect(this.scratchRect, this.fillPaint);

            this.scratchRect.top = getAllDayBottom();
            this.scratchRect.right = this.timeColumnWidth;
            this.fillPaint.setColor(ColorPalette.withAlpha(getHeaderColor(), alpha));
            canvas.drawRect(this.scratchRect, this.fillPaint);
        }

        // Days before today are shaded from the time column through the day before today, clamped
        // to the right limit; a fully past range covers every column. With first day 100, today
        // 103 and 142 px columns, the shade is 426 px wide.
        if (this.firstJulianDay <= this.todayJulianDay) {
            this.scratchRect.left = this.timeColumnWidth;
            this.scratchRect.right = this.scratchRect.left + (getDayWidth() * (this.todayJulianDay - this.firstJulianDay));
            if (this.scratchRect.right > coordinateXRight) {
                this.scratchRect.right = coordinateXRight;
            }
            // Shading starts below the all-day row when it is shown, otherwise at the
            // theme-dependent y from getDayBackgroundColor.
            this.scratchRect.top = this.showAllDayRow ? getAllDayBottom() : getDayBackgroundColor(this.config.theme);
            this.scratchRect.bottom = this.height - getBottomMargin();
            this.fillPaint.setColor(ColorPalette.withAlpha(headerColor, alpha));
            canvas.drawRect(this.scratchRect, this.fillPaint);

            // Today's column is shaded from its top down to the current time, clamped at the
            // bottom margin; 14:30 with start hour 0 covers 14.5 rows. The paint keeps headerColor
            // from the previous fill.
            if (isCurrentDayVisible()) {
                int hour = this.currentTime.get(Calendar.HOUR_OF_DAY);
                if (hour >= getStartHour()) {
                    float minute = this.currentTime.get(Calendar.MINUTE) / 60.0f;
                    float elapsedHours = hour - getStartHour() + minute;
                    this.scratchRect.left = this.scratchRect.right;
                    this.scratchRect.right = this.scratchRect.left + getDayWidth();
                    if (this.scratchRect.right > coordinateXRight) {
                        this.scratchRect.right = coordinateXRight;
                    }
                    this.scratchRect.bottom = this.scratchRect.top + (int) (getRowHeight() * elapsedHours);
                    if (this.scratchRect.bottom > (this.height - getBottomMargin())) {
                        this.scratchRect.bottom = (this.height - getBottomMargin());
                    }
                    canvas.drawRect(this.scratchRect, this.fillPaint);
                }
            }
        }
    }

    /**
     * Replaces the list and splits it at once. The filters read the range fields and config, so
     * setDateRange and setViewSettings must come first.
     */
    public void setEvents(List events) {
        this.events = events;
        filterAllDayEvents();
        filterTimedEvents();
    }

    /**
     * Draws a bar 3 dp tall across today's column. currentTime is captured in setTimeZone and not
     * refreshed here, so the bar marks the moment of that call. Hours outside the visible span
     * draw nothing.
     */
    protected void drawNowLine(Canvas canvas) {
        if (isCurrentDayVisible()) {
            int dayIndex = this.todayJulianDay - this.firstJulianDay;
            this.scratchRect.left = getDayLeft(dayIndex);
            this.scratchRect.right = this.scratchRect.left + getDayWidth();
            int currentHour = this.currentTime.get(Calendar.HOUR_OF_DAY);
            if (currentHour >= getStartHour() && currentHour < getDisplayEndHour()) {
                int lineColor = getNowLineColor();
                this.fillPaint.setColor(lineColor);
                int minute = this.currentTime.get(Calendar.MINUTE);
                float hours = currentHour - getStartHour() + minute / 60.0f;
                // The bar's y is the all-day bottom plus elapsed hours times the row height; 10:15
                // with start hour 8 and 100 px rows lands 225 px below it.
                this.scratchRect.top = getAllDayBottom() + (int) (hours * getRowHeight());
                this.scratchRect.bottom = this.scratchRect.top + DensityHelper.dpToPx(this.context, 3);
                canvas.drawRect(this.scratchRect, this.fillPaint);
            }
        }
    }

    /**
     * Forwarded to the layout manager; a later setViewSettings overwrites this from config, as it
     * does the scroll delta.
     */
    public void setScrollOffset(int i) {
        this.mLayoutManager.setScrollOffset(i);
    }

    public void setScrollDelta(int i) {
        this.mLayoutManager.setScrollDelta(i);
    }

    /**
     * Derives the millisecond bounds and the julian day span from the range. config.numDays must
     * be set, since lastJulianDay is firstJulianDay + numDays − 1.
     */
    public void setDateRange(DateRange dateRange) {
        this.range = dateRange;
        this.rangeStart = dateRange.getStartMillis();
        this.rangeEnd = this.range.getEndMillis();
        this.firstJulianDay = JulianDayUtils.getDayNumber(this.range.getStartCalendar());
        this.lastJulianDay = this.firstJulianDay + (this.config.numDays - 1);
        this.mLayoutManager.setLastDay(this.lastJulianDay);
    }

    /**
     * Writes one two-digit label per visible hour, the first baseline one label height below the
     * all-day row and each later one a row lower. LTR labels sit 10 dp from the left. RTL labels
     * are placed using the bounds of "12", 10 dp inside the right margin.
     */
    protected void drawHourLabels(Context context, Canvas canvas) {
        int range = (getDisplayEndHour() - getStartHour());
        int hours = getVisibleHourCount();

        this.hourLabelPaint.setColor(getHourTextColor());
        this.hourLabelPaint.setTextSize(40.0f);

        int hourHeight = getHourTextHeight();
        // getHourTextHeight must follow setTextSize(40) so the measurement uses the label size.
        int h = getAllDayBottom() + hourHeight;
        int hourX;
        if (this.rtl) {
            Rect rect = new Rect();
            Rect textBounds = TextBoundsUtils.getTextBounds(this.hourLabelPaint, "12", rect);
            hourX = (((this.width - getLeftMargin()) - textBounds.width()) - DensityHelper.dpToPx(context, 10));
        } else {
            hourX = DensityHelper.dpToPx(context, 10);
        }
        // Labels are drawn only when an hour row is at least as tall as the label text. A visible
        // hour count of 0 makes the whole grid one row, as in getRowHeight.
        int hourGridHeight = getRowHeight();
        if (hourGridHeight >= hourHeight) {
            int i = getStartHour();

            // range and hours both equal the visible hour count; i counts up from the start hour,
            // and formatHour produces the text.
            for (int j = 0; j < range; j++) {
                canvas.drawText(formatHour(i), (float) hourX, (float) h, this.hourLabelPaint);
                h += hourGridHeight;
                i++;
            }
        }
    }

    /**
     * Outline colour for overlapping timed chips: one constant when darkTheme is set, another
     * otherwise.
     */
    protected void updateGridColor() {
        if (this.darkTheme) {
            this.outlinePaint.setColor(-15262683);
        } else {
            this.outlinePaint.setColor(-2104593);
        }
    }

    /**
     * Draws a horizontal line at the top of each hour row and a vertical line at the leading edge
     * of each day column, all in getGridLineColor. Nothing is drawn without visible hours.
     */
    protected void drawHourLines(Canvas canvas) {
        int visibleHours = getVisibleHourCount();
        if (visibleHours == 0) {
            return;
        }
        int gridTop = getAllDayBottom();
        int rowHeight = getGridHeight() / visibleHours;
        int dayWidth = getDayWidth();
        // some themes skip the first horizontal line when there is no all-day row
        boolean skipFirstLine = this.config.theme > 0 && this.config.theme != 3 && !this.showAllDayRow;
        int lineY;
        int hourIndex;
        // Skipping starts one row lower at index 1, so one fewer horizontal line is drawn.
        if (skipFirstLine) {
            lineY = gridTop + rowHeight;
            hourIndex = 1;
        } else {
            lineY = gridTop;
            hourIndex = 0;
        }
        this.gridPaint.setColor(getGridLineColor());
        for (; hourIndex < visibleHours; hourIndex++) {
            float startX = getLeftMargin();
            canvas.drawLine(startX, (float) lineY, (float) (this.width - getLeftMargin()), (float) lineY, this.gridPaint);
            lineY += rowHeight;
        }

        int dayIndex;
        // RTL columns begin at the time column's left edge and step leftward by one day width.
        if (this.rtl) {
            int startX2 = this.width - this.timeColumnWidth;
            for (dayIndex = 0; dayIndex < this.config.numDays; dayIndex++) {
                canvas.drawLine((float) startX2, (float) gridTop, (float) startX2, (float) (this.height - getBottomMargin()), this.gridPaint);
                startX2 = startX2 - dayWidth;
            }
        } else {
            int startX = this.timeColumnWidth;
            for (dayIndex = 0; dayIndex < this.config.numDays; dayIndex++) {
                canvas.drawLine((float) startX, (float) gridTop, (float) startX, (float) (this.height - getBottomMargin()), this.gridPaint);
                startX = startX + dayWidth;
            }
        }
    }

    /**
     * Stores the settings and pushes the values the layout manager needs; call before
     * setDateRange, setEvents and draw.
     */
    public void setViewSettings(WeekViewSettings config) {
        this.config = config;
        updateLayoutManager();
        this.mLayoutManager.setEventTextSize(config.eventTextSize);
        this.mLayoutManager.setScrollOffset(config.scrollMode);
        this.mLayoutManager.setScrollDelta(this.config.maxDaysShown);
    }

    /**
     * Mirror of drawDayBackground: the time-column strip sits at the right, past days run from
     * today's right edge to the time column, and today's column is shaded down to the current
     * time.
     */
    protected void drawDayBackgroundRtl(Canvas canvas) {
        boolean withHeader = this.config.theme == 0;
        int headerColor = this.config.theme == 0 ? getSecondaryBgColor() : ThemeColors.getIndicatorColor(0);
        int i = getEventAlpha();
        if (this.config.theme == 1 || this.config.theme == 6) {
            headerColor = ThemeColors.getIndicatorColor(1);
        }
        if (withHeader) {
            this.scratchRect.left = 0;
            this.scratchRect.top = this.gridTop;
            this.scratchRect.right = this.width - getLeftMargin();
            this.scratchRect.bottom = this.height - getBottomMargin();
            this.fillPaint.setColor(ColorPalette.withAlpha(getPastColor(), i));
            canvas.drawRect(this.scratchRect, this.fillPaint);
            this.scratchRect.left = (this.width - this.timeColumnWidth) - getLeftMargin();
            this.scratchRect.top = getAllDayBottom();
            this.scratchRect.right = this.width - getLeftMargin();
            this.fillPaint.setColor(ColorPalette.withAlpha(getHeaderColor(), i));
            canvas.drawRect(this.scratchRect, this.fillPaint);
        }
        if (this.firstJulianDay <= this.todayJulianDay) {
            int todayIndex = this.todayJulianDay - this.firstJulianDay;
            // In RTL, getDayRight of today's column is its right edge, so the block covers earlier
            // days to its right.
            this.scratchRect.left = getDayRight(todayIndex);
            this.scratchRect.right = this.width - this.timeColumnWidth;
            this.scratchRect.top = this.showAllDayRow ? getAllDayBottom() : getDayBackgroundColor(this.config.theme);
            this.scratchRect.bottom = this.height - getBottomMargin();
            this.fillPaint.setColor(ColorPalette.withAlpha(headerColor, i));
            canvas.drawRect(this.scratchRect, this.fillPaint);
            if (isCurrentDayVisible()) {
                int hour = this.currentTime.get(Calendar.HOUR_OF_DAY);
                if (hour >= getStartHour()) {
                    float minute = this.currentTime.get(Calendar.MINUTE) / 60.0f;
                    float elapsedHours = hour - getStartHour() + minute;
                    // Today's block runs from its own left edge to the previous fill's left edge,
                    // which is today's right edge.
                    this.scratchRect.right = this.scratchRect.left;
                    this.scratchRect.left = getDayLeft(todayIndex);
                    this.scratchRect.bottom = this.scratchRect.top + (int) (getRowHeight() * elapsedHours);
                    if (this.scratchRect.bottom > this.height - getBottomMargin()) {
                        this.scratchRect.bottom = this.height - getBottomMargin();
                    }
                    canvas.drawRect(this.scratchRect, this.fillPaint);
                }
            }
        }
    }

    /**
     * Sets the zone and captures the current moment in it. currentTime and todayJulianDay are not
     * refreshed elsewhere, so shading and the now bar reflect this call.
     */
    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
        this.mLayoutManager.setTimeZone(timeZone);
        this.currentTime = Calendar.getInstance(TimeZone.getTimeZone(this.mTimeZone));
        this.todayJulianDay = JulianDayUtils.getDayNumber(this.currentTime);
    }

    /**
     * RTL placement of one timed chip on one day, with columns measured from the right. The
     * vertical extent comes from the start offset and the duration, and the horizontal extent from
     * the node. Packed nodes take a fixed slot, while others share space with peers and
     * precedents. The left edge is clamped to leftBound before drawEventChip.
     */
    protected void drawTimedEventRtl(Canvas canvas, int julianDay, float startTime, float duration, float hiddenOffset, CalendarEvent2 event, boolean reachesDayEnd, int index) {
        int dayIndex = julianDay - this.firstJulianDay;
        EventNode node = this.mLayoutManager.getNode(event, julianDay);
        if (node == null) {
            return;
        }
        EventNode precedent = node.precedent;
        boolean hasPrecedent = precedent != null;
        List peers = node.peers;
        boolean hasOverlappedEvent = this.mLayoutManager.hasOverlappingPeers(peers);
        boolean hasPeers = node.hasPeers();
        int numPeers = hasPeers ? peers.size() : 0;
        boolean isLastDay = dayIndex == this.config.numDays - 1;
        int eventColor = getEventColor(event);
        RectF rectF = new RectF();
        int rowHeight = getRowHeight();
        // Top sits at the visible part of the start. A negative hiddenOffset trims the length:
        // with start hour 8, an event at 7:00 lasting 3 hours gets top at row 0 and a height of 2
        // rows.
        float offset = startTime - getStartHour();
        float visibleOffset = offset < 0.0f ? 0.0f : offset;
        float top = getAllDayBottom() + visibleOffset * rowHeight;
        rectF.top = top;
        rectF.bottom = (int) ((duration + hiddenOffset) * rowHeight) + top;
        node.top = (int) top;
        node.bottom = (int) rectF.bottom;
        int spacing = this.eventGap * 2;
        // Packed mode divides the column, less cornerRadius, into maxColumns slots. Slot 0 sits
        // against the right edge, and each further slot moves left by one width plus spacing.
        if (this.mLayoutManager.isPacked()) {
            PackedEvent packedNode = (PackedEvent) node;
            int columnWidth = EventNode.divideSpace(getDayWidth() - (int) this.cornerRadius, packedNode.maxColumns, spacing);
            rectF.right = getDayRight(dayIndex) - (spacing + columnWidth) * packedNode.slot;
            rectF.left = rectF.right - columnWidth;
        } else {
            int dayLeft = getDayLeft(dayIndex) + (int) this.cornerRadius;
            int leftBound = isLastDay ? getLeftMargin() + (int) this.cornerRadius : dayLeft;
            int dayRight = getDayRight(dayIndex);
            // Without peers, a chip fills the column. Under a precedent, it hangs from the
            // precedent's right edge less chipInset, unless isBefore and layoutBetween on the node
            // supply a span.
            if (!hasPeers) {
                if (hasPrecedent) {
                    int precedentRight = precedent.right - this.chipInset;
                    int precedentLeft = precedent.left;
                    if (node.isBefore(precedentRight - precedentLeft, (int) (getDayWidth() * getSizeFactor()))) {
                        if (node.layoutBetween(leftBound, dayRight, precedentLeft, precedentRight, spacing, numPeers)) {
                            rectF.left = node.spanStart;
                            rectF.right = node.spanEnd;
                        } else {
                            node.right = precedentRight;
                            rectF.left = !node.hasSiblingBeyond(false, precedentRight) ? leftBound : precedentLeft;
                            rectF.right = precedentRight;
                        }
                    } else {
                        node.right = precedentRight;
                        rectF.left = !node.hasSiblingBeyond(false, precedentRight) ? leftBound : precedentLeft;
                        rectF.right = precedentRight;
                    }
                } else {
                    rectF.right = dayRight;
                    rectF.left = leftBound;
                }
            } else {
                // Two overlapping peers share the width by weight. Otherwise peers split it
                // equally after the gaps: 130 px among 3 peers with 4 px spacing gives (130 − 8) /
                // 3 = 40.
                boolean pairOverlapping = hasOverlappedEvent && numPeers == 2;
                EventNode firstPeer = node.getFirstPeer();
                float weight = node.getWeight(hasOverlappedEvent);
                int availableWidth;
                int rightBound;
                // Peers under a precedent are bounded on the right by it, less chipInset;
                // otherwise they take the column from leftBound to dayRight.
                if (firstPeer.hasPrecedent()) {
                    EventNode peerPrecedent = firstPeer.precedent;
                    rightBound = peerPrecedent.right - this.chipInset;
                    int precedentLeft = peerPrecedent.left;
                    int computedLeft = firstPeer.computeLeftBound(firstPeer, precedentLeft, spacing, leftBound);
                    availableWidth = rightBound - (computedLeft < precedentLeft ? computedLeft : precedentLeft);
                } else {
                    rightBound = dayRight;
                    availableWidth = dayRight - leftBound;
                }
                int eventWidth;
                if (pairOverlapping) {
                    eventWidth = (int) (availableWidth * weight);
                } else {
                    eventWidth = (availableWidth - (numPeers - 1) * spacing) / numPeers;
                }
                int eventLeft = rightBound - eventWidth;
                int peerWidth = availableWidth / numPeers;
                int minWidth = (int) (getDayWidth() * getSizeFactor());
                // When firstPeer.isBefore holds for the per-peer width and minimum width, the
                // segment may become the span that layoutBetween finds. Peers are then placed
                // inside it by weight or in equal columns.
                if (firstPeer.isBefore(peerWidth, minWidth)) {
                    if (firstPeer.layoutBetween(leftBound, dayRight, eventLeft, rightBound, spacing, numPeers)) {
                        rightBound = firstPeer.spanEnd;
                        availableWidth = rightBound - firstPeer.spanStart - spacing;
                    }
                    int segmentWidth = (int) (availableWidth * weight);
                    int segmentLeft = rightBound - segmentWidth;
                    if (node.isFirstPeer()) {
                        rectF.right = rightBound;
                        rectF.left = segmentLeft;
                    } else if (pairOverlapping) {
                        rectF.right = segmentLeft - spacing;
                        rectF.left = rectF.right - segmentWidth;
                    } else {
                        int columnWidth = (availableWidth - (numPeers - 1) * spacing) / numPeers;
                        rectF.right = rightBound - spacing - node.peerIndex * (spacing + columnWidth);
                        if (node.isLastPeer() && !node.hasSiblingBeyond(false, (int) rectF.right)) {
                            rectF.left = leftBound;
                        } else {
                            rectF.left = rectF.right - columnWidth;
                        }
                    }
                } else if (node.isFirstPeer()) {
                    rectF.right = rightBound;
                    rectF.left = rectF.right - eventWidth;
                } else if (pairOverlapping) {
                    // The second chip of an overlapping pair takes what remains after the first
                    // and a gap. Below minWidth it tries layoutBetween, falling back to the first
                    // peer's position.
                    int secondWidth = availableWidth - eventWidth - spacing;
                    if (secondWidth < minWidth) {
                        int secondRight = eventLeft - spacing;
                        if (node.layoutBetween(leftBound, dayRight, secondRight - secondWidth, secondRight, spacing, numPeers)) {
                            rectF.left = node.spanStart;
                            rectF.right = node.spanEnd;
                        } else {
                            rectF.right = rightBound;
                            rectF.left = eventLeft;
                        }
                    } else {
                        rectF.right = eventLeft - spacing;
                        rectF.left = rectF.right - secondWidth;
                    }
                } else {
                    // Other peers take equal columns moving left by peerIndex. The last one
                    // stretches to leftBound when hasSiblingBeyond finds nothing further left.
                    int columnWidth = EventNode.divideSpace(availableWidth, numPeers, spacing);
                    float columnRight = rightBound - node.peerIndex * (columnWidth + spacing);
                    rectF.right = columnRight;
                    node.left = (int) (rectF.left = (int) columnRight - columnWidth);
                    node.right = (int) columnRight;
                    if (node.isLastPeer() && !node.hasSiblingBeyond(false, (int) rectF.left)) {
                        rectF.left = leftBound;
                    } else {
                        rectF.left = rectF.right - columnWidth;
                    }
                }
            }
            if (rectF.left < (float) leftBound) {
                rectF.left = (float) leftBound;
            }
        }
        drawEventChip(canvas, node, rectF, event, eventColor, index, reachesDayEnd, hasPrecedent);
    }

    public void updateLayoutManager() {
        this.mLayoutManager.setHeaderShown(isHeaderShown());
    }

    /**
     * Entry point for one timed slice on one day. It rejects slices wholly outside the visible
     * hours or days, computes the part hidden above the first hour, and delegates to
     * drawTimedEventRtl in RTL. In LTR it mirrors that routine with columns measured from the left
     * and clamps the right edge to dayRight.
     */
    protected void drawTimedEvent(Canvas canvas, int julianDay, float startTime, float duration, CalendarEvent2 event, boolean reachesDayEnd, int index) {
        if (startTime >= ((float) getDisplayEndHour())) {
            return;
        }
        // negative part of the event hidden above the first visible hour
        float hiddenOffset;
        // A slice ending before the start hour is dropped; one straddling it keeps a negative
        // hiddenOffset equal to the hidden hours.
        if (startTime < ((float) getStartHour())) {
            if ((startTime + duration) < ((float) getStartHour())) {
                return;
            }
            hiddenOffset = startTime - ((float) getStartHour());
        } else {
            hiddenOffset = 0.0f;
        }

        int dayIndex = julianDay - this.firstJulianDay;
        if (julianDay <= this.lastJulianDay && dayIndex >= 0) {
            if (this.rtl) {
                drawTimedEventRtl(canvas, julianDay, startTime, duration, hiddenOffset, event, reachesDayEnd, index);
                return;
            }
            EventNode node = this.mLayoutManager.getNode(event, julianDay);
            if (node == null) {
                return;
            }
            EventNode precedent = node.precedent;
            boolean hasPrecedent = precedent != null;
            List peers = node.peers;
            boolean hasOverlapping = this.mLayoutManager.hasOverlappingPeers(peers);
            boolean hasSiblings = node.hasPeers();
            int siblingCount = hasSiblings ? peers.size() : 0;
            boolean lastDay = dayIndex + 1 >= this.config.numDays;
            int eventColor = this.getEventColor(event);
            RectF rectF = new RectF();
            // leftBound starts at the precedent's left edge plus chipInset; without a precedent,
            // it becomes the column's left edge below.
            int leftBound = hasPrecedent ? precedent.left + this.chipInset : 0;
            int dayLeft = this.getDayLeft(dayIndex);
            // The last column extends to the right margin, and every column's right edge stops
            // cornerRadius short.
            int dayRight = (lastDay ? this.width - this.getLeftMargin() : this.getDayRight(dayIndex)) - (int) this.cornerRadius;
            int rowHeight = this.getRowHeight();
            float offset = startTime - getStartHour();
            float visibleOffset = offset < 0.0f ? 0.0f : offset;
            float top = this.getAllDayBottom() + visibleOffset * rowHeight;
            rectF.top = top;
            rectF.bottom = (int) ((duration + hiddenOffset) * rowHeight) + top;
            node.top = (int) top;
            node.bottom = (int) rectF.bottom;
            if (!hasPrecedent) {
                leftBound += dayLeft;
            }
            int spacing = this.eventGap * 2;
            // Packed nodes get their x and width from PackedEvent over the column width less
            // cornerRadius.
            if (this.mLayoutManager.isPacked()) {
                PackedEvent packedNode = (PackedEvent) node;
                int chipWidth = getDayWidth() - (int) this.cornerRadius;
                rectF.left = packedNode.getX(dayLeft, chipWidth, spacing);
                rectF.right = rectF.left + packedNode.getWidthFor(chipWidth, spacing);
            } else if (!hasSiblings) {
                // A lone chip under a precedent starts at the precedent's left plus chipInset. It
                // runs to dayRight unless hasSiblingBeyond reports a chip further right, in which
                // case it stops at the precedent's right.
                if (hasPrecedent) {
                    int precedentLeft = precedent.left + this.chipInset;
                    int precedentRight = precedent.right;
                    if (node.isBefore(precedentRight - precedentLeft, (int) (getDayWidth() * getSizeFactor()))) {
                        if (node.layoutBetween(dayLeft, dayRight, precedentLeft, precedentRight, spacing, siblingCount)) {
                            rectF.left = node.spanStart;
                            rectF.right = node.spanEnd;
                        } else {
                            rectF.left = precedentLeft;
                            rectF.right = !node.hasSiblingBeyond(true, precedentLeft) ? dayRight : precedentRight;
                        }
                    } else {
                        rectF.left = precedentLeft;
                        rectF.right = !node.hasSiblingBeyond(true, precedentLeft) ? dayRight : precedentRight;
                    }
                } else {
                    rectF.left = leftBound;
                    rectF.right = dayRight;
                }
            } else {
                boolean pairOverlapping = hasOverlapping && siblingCount == 2;
                EventNode firstPeer = node.getFirstPeer();
                float weight = node.getWeight(hasOverlapping);
                int availableWidth;
                int segmentStart;
                // Under a precedent, the segment starts at its left edge plus chipInset, and
                // computeRightBound supplies the right limit; the width is then capped so the
                // segment ends by dayRight.
                if (firstPeer.hasPrecedent()) {
                    EventNode peerPrecedent = firstPeer.precedent;
                    segmentStart = peerPrecedent.left + this.chipInset;
                    availableWidth = firstPeer.computeRightBound(firstPeer, peerPrecedent.right - spacing, spacing, dayRight) - segmentStart;
                } else {
                    availableWidth = dayRight - leftBound;
                    segmentStart = leftBound;
                }
                int maxWidth = dayRight - segmentStart;
                if (availableWidth > maxWidth) {
                    availableWidth = maxWidth;
                }
                int eventWidth;
                if (pairOverlapping) {
                    eventWidth = (int) (availableWidth * weight);
                } else {
                    eventWidth = (availableWidth - (siblingCount - 1) * spacing) / siblingCount;
                }
                int eventRight = segmentStart + eventWidth;
                int peerWidth = availableWidth / siblingCount;
                int minWidth = (int) (getDayWidth() * getSizeFactor());
                // Same isBefore and layoutBetween handling as the RTL routine, with positions
                // growing rightward.
                if (firstPeer.isBefore(peerWidth, minWidth)) {
                    if (firstPeer.layoutBetween(dayLeft, dayRight, segmentStart, eventRight, spacing, siblingCount)) {
                        segmentStart = firstPeer.spanStart;
                        availableWidth = firstPeer.spanEnd - spacing - segmentStart;
                    }
                    int segmentWidth = (int) (availableWidth * weight);
                    int segmentEnd = segmentStart + segmentWidth;
                    if (node.isFirstPeer()) {
                        rectF.left = segmentStart;
                        rectF.right = segmentEnd;
                    } else if (pairOverlapping) {
                        rectF.left = segmentEnd + spacing;
                        rectF.right = rectF.left + segmentWidth;
                    } else {
                        int columnWidth = EventNode.divideSpace(availableWidth, siblingCount, spacing);
                        rectF.left = segmentStart + spacing + node.peerIndex * (spacing + columnWidth);
                        if (node.isLastPeer() && !node.hasSiblingBeyond(true, (int) rectF.left)) {
                            rectF.right = dayRight;
                        } else {
                            rectF.right = rectF.left + columnWidth;
                        }
                    }
                } else if (node.isFirstPeer()) {
                    rectF.left = leftBound;
                    rectF.right = rectF.left + eventWidth;
                } else if (pairOverlapping) {
                    int secondWidth = availableWidth - eventWidth - spacing;
                    if (secondWidth < minWidth) {
                        int secondLeft = leftBound + eventWidth + spacing;
                        if (node.layoutBetween(dayLeft, dayRight, secondLeft, secondLeft + secondWidth, spacing, siblingCount)) {
                            rectF.left = node.spanStart;
                            rectF.right = node.spanEnd;
                        } else {
                            rectF.left = secondLeft;
                            rectF.right = rectF.left + secondWidth;
                        }
                    } else {
                        rectF.left = leftBound + eventWidth + spacing;
                        rectF.right = rectF.left + secondWidth;
                    }
                } else {
                    int columnWidth = EventNode.divideSpace(availableWidth, siblingCount, spacing);
                    rectF.left = segmentStart + node.peerIndex * (spacing + columnWidth);
                    if (node.isLastPeer() && !node.hasSiblingBeyond(true, (int) rectF.left)) {
                        rectF.right = dayRight;
                    } else {
                        rectF.right = rectF.left + columnWidth;
                    }
                }
            }
            if (rectF.right > (float) dayRight) {
                rectF.right = dayRight;
            }

            this.drawEventChip(canvas, node, rectF, event, eventColor, index, reachesDayEnd, hasPrecedent);
        }
    }

    /**
     * Keeps events that overlap both the millisecond range and the julian day span and that
     * isAllDayLike accepts. Sorting with EventComparator sets the order in which rows are claimed
     * in drawAllDayEvent and updateAllDayRowCount.
     */
    protected void filterAllDayEvents() {
        this.allDayEvents = null;
        if (this.events != null && this.events.size() > 0) {
            for (Object o : this.events) {
                CalendarEvent2 event = (CalendarEvent2) o;
                // Both ends are inclusive, so an event ending exactly at rangeStart still passes.
                boolean isEventInRange = (event.getBegin() <= this.rangeEnd) && (event.getEnd() >= this.rangeStart);
                if (isEventInRange) {
                    if (event.getStartDay() <= this.lastJulianDay && event.getEndDay() >= this.firstJulianDay && isAllDayLike(event)) {
                        if (this.allDayEvents == null) {
                            this.allDayEvents = new ArrayList();
                        }
                        this.allDayEvents.add(event);
                    }
                }
            }
        }
        if (this.allDayEvents != null) {
            Collections.sort(this.allDayEvents, this.eventComparator);
        }
    }

    /**
     * Draws timed events day by day. Single-day events go to drawMilestone; longer ones are cut
     * into one slice per visible day. An event from Monday 22:00 to Wednesday 01:30 gives slices
     * 22–24, 0–24 and 0–1.5. Every slice of an event shares layout slot i.
     */
    protected void drawTimedEvents(Canvas canvas) {
        if (this.timedEvents != null && this.timedEvents.size() > 0) {
            this.timedLayouts = new StaticLayout[this.timedEvents.size()];
            for (int count = this.timedEvents.size(), i = 0; i < count; i++) {
                CalendarEvent2 event = (CalendarEvent2) this.timedEvents.get(i);
                int startJulianDay = event.getStartDay();
                int endJulianDay = event.getEndDay();
                if (startJulianDay == endJulianDay) {
                    drawMilestone(canvas, event, i);
                } else {
                    // startTime/endTime
                    Calendar startDay = Calendar.getInstance(TimeZone.getTimeZone(this.mTimeZone));
                    startDay.setTimeInMillis(event.getBegin());
                    Calendar endDay = Calendar.getInstance(TimeZone.getTimeZone(this.mTimeZone));
                    endDay.setTimeInMillis(event.getEnd());
                    int startHour = startDay.get(Calendar.HOUR_OF_DAY);
                    int startMinute = startDay.get(Calendar.MINUTE);
                    int endHour = 24;
                    int endMinute = 0;
                    // Days outside the visible range are iterated without drawing, so startHour
                    // and endHour still carry the right values into later days.
                    for (int day = startJulianDay; day <= endJulianDay; day++) {
                        if (day >= this.firstJulianDay && day <= this.lastJulianDay) {
                            if (day > startJulianDay) {
                                startHour = 0;
                                startMinute = 0;
                            }

                            if (day < endJulianDay) {
                                endHour = 24;
                                endMinute = 0;
                            }

                            if (day == endJulianDay) {
                                endHour = endDay.get(Calendar.HOUR_OF_DAY);
                                endMinute = endDay.get(Calendar.MINUTE);
                            }
                            // Slices starting at or after the end hour, or ending before the start
                            // hour, are not drawn.
                            if (startHour < getDisplayEndHour() && endHour >= getStartHour()) {
                                float endTime = ((float) endHour) + (((float) endMinute) / 60.0f);
                                float beginTime = ((float) startHour) + (((float) startMinute) / 60.0f);
                                float duration = endTime - beginTime;
                                drawTimedEvent(canvas, day, beginTime, duration, event, endTime >= getDisplayEndHour(), i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds timedEvents, then clears and reruns the layout manager so its nodes match the new
     * list. With no events at all, the method returns before the manager is cleared.
     */
    protected void filterTimedEvents() {
        this.timedEvents = null;
        if (this.events != null && this.events.size() > 0) {
            for (Object o : this.events) {
                addTimedEvent((CalendarEvent2) o);
            }

            this.mLayoutManager.clearLayouts();
            if (this.timedEvents != null) {
                this.mLayoutManager.layoutEvents(this.timedEvents);
            }
        }
    }

    /**
     * Fits the layout's lines into rect's height. style ends as the number of whole lines that
     * fit, except that it is 1 when the overflow comes on the first or second line. colorIndex
     * holds the fitted height, and isDimmed marks overflow. With 20 px lines, a 50 px rect gives
     * style 2 and height 40. A 15 px rect gives style 1 and height 0, so drawEventChip compares 20
     * > 15 and draws no text.
     */
    protected ViewSettings measureTextLayout(StaticLayout layout, Rect rect, ViewSettings viewSettings) {
        if (layout == null) {
            return null;
        } else {
            if (viewSettings == null) {
                viewSettings = new ViewSettings();
            }

            viewSettings.reset();
            int lineCount = layout.getLineCount();
            int availableHeight = rect.height();
            int fullHeight = 0;
            for (int i = 0; i < lineCount; ++i) {
                int nextHeight = layout.getLineDescent(i) - layout.getLineAscent(i) + fullHeight;
                if (nextHeight > availableHeight) {
                    viewSettings.colorIndex = fullHeight;
                    if (i <= 1) {
                        viewSettings.isSelected = true;
                        viewSettings.style = 1;
                    } else {
                        viewSettings.isSelected = false;
                        viewSettings.style = i;
                    }
                    viewSettings.isDimmed = true;
                    break;
                }
                fullHeight = nextHeight;
            }

            // With no overflow every line fits, so style is the line count and isSelected marks a
            // single line.
            if (!viewSettings.isDimmed) {
                viewSettings.isSelected = lineCount > 1 ? false : true;
                viewSettings.style = lineCount;
            }

            viewSettings.colorIndex = fullHeight;
            if (fullHeight > rect.height()) {
                viewSettings.style = 0;
            }

            return viewSettings;
        }
    }
}
