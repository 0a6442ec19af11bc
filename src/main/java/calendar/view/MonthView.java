/*
 * Paints a month-style calendar grid of weekCount rows by dayCount columns onto a Canvas, with
 * cell backgrounds, a day-of-week header, grid lines, event chips, and day and week numbers. init,
 * or setup which also applies text sizes, must run first and needs settings already assigned. It
 * resolves the time zone, the first shown date and its Julian-day range, the column geometry
 * object grid, cell sizes, text metrics and the dayInMonth flags that later drawing reads. draw
 * and drawWithHighlight paint the layers in a fixed order. layoutEvents builds one
 * WeekEventRenderer per row into dayEvents, and drawDayNumbers reads those renderers for holiday
 * colors, so it has to run after layoutEvents.
 */
package calendar.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;

import com.jalvivex.calendar.common.R;

import app.calendar.DayColors;
import app.calendar.WidgetSettings;
import app.calendar.event.EventRecord;
import listener.EventClickListener;
import app.calendar.weekview.DayOfWeekHeader;
import app.calendar.weekview.WeekEventRenderer;
import app.calendar2.ColorPalette;
import app.calendar2.DateHelper;
import app.calendar2.JulianDayUtils;
import app.theme.AppUtils;
import app.theme.DensityHelper;
import app.theme.TextBoundsUtils;
import app.theme.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class MonthView implements GridView {

    /**
     * Static, so it is shared by every instance; filled once as 24 scaled pixels by the first init
     * (or getRightMargin) that sees it at zero, then used as the week-number column width.
     */
    private static int sDayPadding;
    /**
     * Static text size for week numbers, set to 10 times scaledDensity the first time init finds
     * it at zero; for example 20px at scaledDensity 2.
     */
    protected static int sDayTextSize;
    /**
     * Number of week rows, taken from init's eventCount; it divides the free height in init, so
     * zero would throw there.
     */
    protected int weekCount;
    /**
     * Visible columns per row: 7, 5 or 6, chosen in init from the settings.
     */
    public int dayCount = 7;

    /**
     * One flag per visible cell, row-major with dayCount entries per row, true when that cell's
     * date falls in the month computeMonth picks; hidden Saturday or Sunday dates get no slot.
     */
    protected boolean[] dayInMonth;
    /**
     * Lowest baseline for week numbers: topPadding plus the day padding plus the measured height
     * of the first shown day number; computed in drawDayNumbers.
     */
    protected int dayNumberHeight;

    /**
     * Julian day of the first shown week start; with rangeEnd, it bounds the days that
     * drawWeekHeader treats as on screen.
     */
    private int rangeStart;
    private int rangeEnd;

    /**
     * Lazily created by drawDayNumbers and reset to the current time on each call, so date
     * comparisons use the moment of drawing.
     */
    Calendar today = null;
    /**
     * Time zone ID resolved in init; every Calendar this class creates is built in this zone.
     */
    String timezone = null;
    private Context context = null;
    private float scaledDensity;
    /**
     * Calendar for init's anchorDate millis; its month is the default month for in-month flags and
     * event drawing.
     */
    private Calendar anchorDate = null;
    /**
     * Column geometry built in init from width, dayCount, settings and rtl; getGridLeft and
     * getColumnX give the x positions used by every drawing pass.
     */
    private EventClickListener grid = null;
    /**
     * Millis of the first cell's date; updateDayFlags, drawDayNumbers and layoutEvents all start
     * from it and step forward day by day.
     */
    private long anchorTime = 0;
    /**
     * Horizontal gap between a cell edge and its day number, set to 5dp by computeHeaderHeight;
     * drawDayNumbers recomputes it when it holds -1.
     */
    private int cellPadding;
    /**
     * Integer width of one column: (width - gridLeft) / dayCount, so 700px with no week-number
     * column and 7 columns gives 100.
     */
    private int cellWidth;
    /**
     * Integer row height: (height - topPadding) / weekCount, for example (640 - 40) / 6 = 100; the
     * remainder is absorbed by the last row in the background passes.
     */
    private int cellHeight;
    protected boolean rtl = false;
    private List events = null;
    /**
     * Space above row 0 for the day-of-week header; -1 until init sets it to 20dp in pixels.
     */
    private int topPadding = -1;
    /**
     * Inset applied to both ends of the horizontal grid lines; also passed to each row renderer
     * through setRightMargin.
     */
    private int leftPadding;
    /**
     * Vertical grid lines stop this many pixels above the bottom edge; also passed to each
     * renderer through setHeaderHeight.
     */
    private int bottomPadding;
    /**
     * Baseline y of row 0's day numbers; later rows add cellHeight per row.
     */
    private int dayNumberY = -1;
    /**
     * Day-number text height, descent minus ascent rounded to whole pixels, computed in
     * computeHeaderHeight.
     */
    private int textHeight;
    /**
     * Height of one event line, read from the bottom of the first line of headerLayout.
     */
    private int lineHeight = -1;
    /**
     * Chip corner radius; the default 2 is replaced in init by a dimension resource.
     */
    private float cornerRadius = 2;
    /**
     * When true, computeMonth returns the anchor's month even for views shorter than five weeks.
     */
    private boolean compact = false;
    /**
     * Row renderers rebuilt by every layoutEvents call; drawDayNumbers indexes it by row, so it is
     * null until events have been laid out once.
     */
    private List dayEvents = null;
    /**
     * Alpha applied by drawCellBackgrounds to the three background colors from settings.
     */
    public int colorAlpha;
    /**
     * Layout of a fixed sample string at cellWidth, used only to measure lineHeight.
     */
    private StaticLayout headerLayout = null;
    private HashMap dayMap = new HashMap<>();
    protected TextPaint dayTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    protected boolean enabled = true;

    public int width;
    public int height;
    /**
     * Must be assigned before init; nearly every method reads it, and init writes default Saturday
     * and Sunday colors into it.
     */
    public WidgetSettings settings = null;
    /**
     * Calendar reused by getDayNumberFor so each call avoids creating a new one.
     */
    protected Calendar tempCalendar = null;

    /**
     * Read from a boolean resource in layoutEvents and used by drawDayNumbers for the today text
     * color, so it is current only after events are laid out.
     */
    private boolean darkTheme = false;

    /**
     * Colors for out-of-month cells, in-month cells and the week-number column;
     * drawCellBackgrounds overwrites all three from settings on each pass.
     */
    private int backgroundColor = 0xffeeeeee;
    private int highlightColor = 0xFFFFFFFF;
    private int accentColor = 0xFFFFFFFF;

    // day is zero-based: 0 = Sunday ... 6 = Saturday
    public static boolean isSaturday(int day) {
        return day == 6;
    }

    public static boolean isSunday(int day) {
        return day == 0;
    }

    /**
     * Walks 7 dates per row from anchorTime; a hidden Saturday or Sunday advances the date but not
     * idx, so the array packs only visible cells, matching the column order drawDayNumbers uses.
     * Lenient Calendar rolls a day-of-month past the end into the next month. Only Calendar.MONTH
     * is compared, not the year.
     */
    private void updateDayFlags() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        cal.setTimeInMillis(anchorTime);
        dayInMonth = new boolean[weekCount * dayCount];

        int month = computeMonth();

        int idx = 0;
        for (int r = 0; r < weekCount; r++) {
            for (int c = 0; c < 7; c++) {
                int dayIndex = AppUtils.toZeroBasedDay(cal.get(Calendar.DAY_OF_WEEK));
                if ((!settings.showSaturday && dayIndex == 6) ||
                        (!settings.showSunday && dayIndex == 0)) {
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
                } else {
                    boolean dayInMonth_ = cal.get(Calendar.MONTH) == month;
                    dayInMonth[idx] = dayInMonth_;
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
                    idx++;
                }
            }
        }
    }

    /**
     * Scratch Rect and Paint reused by both background passes.
     */
    protected Rect cellRect = new Rect();
    protected Paint fillPaint = new Paint();

    /**
     * For each row, compares the first and last cells against dayInMonth. A row that holds the
     * month's first or last day is split at that boundary into a highlight part and a background
     * part. A row fully inside the month is all highlight, and a row with neither end in the month
     * is all background. The week-number column is then filled with the accent color.
     */
    private void drawCellBackgrounds(Canvas canvas) {
        // Cell backgrounds are painted only in theme 0.
        if (settings.theme != 0) {
            return;
        }

        this.highlightColor = ColorPalette.withAlpha(settings.primaryMonthBackgroundColor, colorAlpha);
        this.backgroundColor = ColorPalette.withAlpha(settings.secondaryMonthBackgroundColor, colorAlpha);
        this.accentColor = ColorPalette.withAlpha(settings.weekNumberBackgroundColor, colorAlpha);

        // 좌/우가 바뀜
        if (isRtl()) {
            drawRtlCellBackgrounds(canvas);
            return;
        }

        for (int row = 0; row < weekCount; row++) {

            // Bounds of this row in dayInMonth, end exclusive; for row 2 with 7 columns this is 14
            // up to 21.
            int firstDayIndex = row * dayCount, lastDayIndex = row * dayCount + dayCount;

            // The last row runs to the full view height so the pixels lost to cellHeight's integer
            // division are still painted.
            cellRect.top = getTopOffset() + (getCellHeight() * row);
            if (row == weekCount - 1) {
                cellRect.bottom = this.height;
            } else {
                cellRect.bottom = cellRect.top + getCellHeight();
            }

            // The month's days are contiguous, so a row whose first and last cells are both
            // outside it holds no in-month cell here.
            if (dayInMonth[firstDayIndex] || dayInMonth[lastDayIndex - 1]) {

                // The row holds the month's first day; the scan stops at its index, for example 3
                // when the month starts in the fourth column of row 0.
                if (!dayInMonth[firstDayIndex]) {

                    // 날짜가 달력 시작일보다 앞에 있다...

                    int day = firstDayIndex + 1;
                    while (day < lastDayIndex) {
                        if (dayInMonth[day]) break;
                        day++;
                    }

                    // Subtracting dayCount * row turns an array index into a column number for
                    // getColumnX.
                    cellRect.right = grid.getColumnX(day - (dayCount * row));
                    cellRect.left = grid.getGridLeft();
                    fillPaint.setColor(backgroundColor);
                    canvas.drawRect(cellRect, fillPaint);

                    cellRect.left = grid.getColumnX(day - (dayCount * row));
                    cellRect.right = this.getWidth();
                    fillPaint.setColor(highlightColor);
                    canvas.drawRect(cellRect, fillPaint);

                } else {

                    // 달력 시작일은 정상적이다....
                    // dayInMonth[lastDayIndex - 1]를 따져 백그라운드 설정하는데.
                    // 달력 시작일이 달과 정확히 8/1 -> 8/31로 겹치면 항상 true 일 수 밖에 없다..
                    // 그런데...이경우에는 backgroud색을 채우지 말아야 한다.

                    if (dayInMonth[lastDayIndex - 1]) {
                        cellRect.right = this.getWidth();
                        cellRect.left = grid.getColumnX(0);
                        fillPaint.setColor(highlightColor);
                        canvas.drawRect(cellRect, fillPaint);
                        continue;
                    }

                    // first index after the last day of the month in this row
                    int day = lastDayIndex - 1;
                    while (day - 1 >= 0) {
                        if (dayInMonth[day - 1]) break;
                        day--;
                    }

                    cellRect.right = this.getWidth();
                    cellRect.left = grid.getColumnX(day - (dayCount * row));
                    fillPaint.setColor(backgroundColor);
                    canvas.drawRect(cellRect, fillPaint);

                    cellRect.left = grid.getGridLeft();
                    cellRect.right = grid.getColumnX(day - (dayCount * row));
                    fillPaint.setColor(highlightColor);
                    canvas.drawRect(cellRect, fillPaint);
                }

            } else {

                // Row lies wholly outside the month, so one background rectangle spans from the
                // grid's left edge to the view's right edge.
                cellRect.left = grid.getGridLeft();
                cellRect.right = this.getWidth();
                fillPaint.setColor(backgroundColor);
                canvas.drawRect(cellRect, fillPaint);
            }

        }

        // Week-number column spans from x 0 to gridLeft over every row below the header.
        if (settings.showWeekNumber) {
            cellRect.top = getTopOffset();
            cellRect.bottom = this.height;
            cellRect.left = 0;
            cellRect.right = grid.getGridLeft();
            fillPaint.setColor(accentColor);
            canvas.drawRect(cellRect, fillPaint);
        }
    }

    /**
     * Same row cases as drawCellBackgrounds, but the cell area runs from x 0 to width - gridLeft
     * and the week-number column sits from width - gridLeft to the right edge. The split column
     * comes from a different scan in each case.
     */
    private void drawRtlCellBackgrounds(Canvas canvas) {

        for (int row = 0; row < weekCount; row++) {

            int firstDayIndex = row * dayCount, lastDayIndex = row * dayCount + dayCount;

            cellRect.top = getTopOffset() + (getCellHeight() * row);
            if (row == weekCount - 1) {
                cellRect.bottom = this.height;
            } else {
                cellRect.bottom = cellRect.top + getCellHeight();
            }

            if (dayInMonth[firstDayIndex] || dayInMonth[lastDayIndex - 1]) {

                if (!dayInMonth[firstDayIndex]) {

                    // 날짜가 달력 시작일보다 앞에 있다...

                    // last index before the first day of the month in this row
                    int day = firstDayIndex;
                    // Stops at the last index before the month's first day, and the split x is
                    // that column's getColumnX.
                    while (day + 1 < lastDayIndex) {
                        if (dayInMonth[day + 1]) break;
                        day++;
                    }

                    cellRect.right = this.getWidth() - grid.getGridLeft();
                    cellRect.left = grid.getColumnX(day - (dayCount * row));
                    fillPaint.setColor(backgroundColor);
                    canvas.drawRect(cellRect, fillPaint);

                    cellRect.left = 0;
                    cellRect.right = grid.getColumnX(day - (dayCount * row));
                    fillPaint.setColor(highlightColor);
                    canvas.drawRect(cellRect, fillPaint);

                } else {

                    // 달력 시작일은 정상적이다....
                    // dayInMonth[lastDayIndex - 1]를 따져 백그라운드 설정하는데.
                    // 달력 시작일이 달과 정확히 8/1 -> 8/31로 겹치면 항상 true 일 수 밖에 없다..
                    // 그런데...이경우에는 backgroud색을 채우지 말아야 한다.

                    if (dayInMonth[lastDayIndex - 1]) {
                        cellRect.right = this.getWidth() - grid.getGridLeft();
                        cellRect.left = 0;
                        fillPaint.setColor(highlightColor);
                        canvas.drawRect(cellRect, fillPaint);
                        continue;
                    }

                    // Finds the index of the month's last day in this row; the scan starts inside
                    // the row because its first cell is known to be in the month.
                    int day = lastDayIndex - 1;
                    while (day >= 0) {
                        if (dayInMonth[day]) break;
                        day--;
                    }

                    cellRect.right = this.getWidth() - grid.getGridLeft();
                    cellRect.left = grid.getColumnX(day - (dayCount * row));
                    fillPaint.setColor(highlightColor);
                    canvas.drawRect(cellRect, fillPaint);

                    cellRect.left = 0;
                    cellRect.right = grid.getColumnX(day - (dayCount * row));
                    fillPaint.setColor(backgroundColor);
                    canvas.drawRect(cellRect, fillPaint);
                }

            } else {

                // Row lies wholly outside the month and gets one background rectangle across the
                // cell area.
                cellRect.left = 0;
                cellRect.right = this.getWidth() - grid.getGridLeft();
                fillPaint.setColor(backgroundColor);
                canvas.drawRect(cellRect, fillPaint);
            }
        }

        if (settings.showWeekNumber) {
            cellRect.top = getTopOffset();
            cellRect.bottom = this.height;
            cellRect.left = this.getWidth() - grid.getGridLeft();
            cellRect.right = this.getWidth();
            fillPaint.setColor(accentColor);
            canvas.drawRect(cellRect, fillPaint);
        }
    }

    /**
     * Returns a Calendar.MONTH value from 0 to 11. Views of five or more weeks, or compact ones,
     * use the anchor's month. A shorter view uses today's month when today is on screen. If today
     * is not shown, it uses the later month when the span crosses a month boundary and that month
     * has more than half of the shown days. Example: with 2 weeks shown, Jan 28 to Feb 10 ends on
     * day 10, which is above 14 / 2 = 7, so February is used.
     */
    private int computeMonth() {
        int month = 0;

        if (weekCount >= 5 || compact) {
            month = anchorDate.get(Calendar.MONTH);
        } else {
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            today.setTimeInMillis(System.currentTimeMillis());
            int todayJd = JulianDayUtils.getDayNumber(today);

            Calendar firstShowDate = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            firstShowDate.setTimeInMillis(anchorTime);

            int firstShowJd = JulianDayUtils.getDayNumber(firstShowDate);
            Calendar endCal = JulianDayUtils.toCalendar(firstShowJd, timezone);
            // Last shown date, reached by adding weekCount * 7 - 1 days leniently to the first
            // shown date.
            endCal.set(Calendar.DAY_OF_MONTH, endCal.get(Calendar.DAY_OF_MONTH) + (weekCount * 7) - 1);
            int lastShowJd = firstShowJd + (weekCount * 7) - 1;
            // Today must fall between the first and last shown months and between the first and
            // last shown Julian days.
            if ((today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) >= firstShowDate.get(Calendar.YEAR) * 12 + firstShowDate.get(Calendar.MONTH)) &&
                    (today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) <= endCal.get(Calendar.YEAR) * 12 + endCal.get(Calendar.MONTH)) &&
                    (todayJd >= firstShowJd && todayJd <= lastShowJd)) {
                month = today.get(Calendar.MONTH);
            } else {

                if (firstShowDate.get(Calendar.MONTH) != endCal.get(Calendar.MONTH)) {
                    if (endCal.get(Calendar.DAY_OF_MONTH) > ((weekCount * 7) / 2)) {
                        month = endCal.get(Calendar.MONTH);
                    } else {
                        month = anchorDate.get(Calendar.MONTH);
                    }
                } else {
                    month = anchorDate.get(Calendar.MONTH);
                }
            }
        }

        return month;
    }

    /**
     * Returns 5dp converted to pixels for the given context.
     */
    public static int getDayPadding(Context context) {
        return DensityHelper.dpToPx(context, 5);
    }

    /**
     * Restores normal weight and the day size; needed after drawDayNumbers switches the paint to
     * sDayTextSize for week numbers.
     */
    private void applyDayTextStyle() {
        dayTextPaint.setFakeBoldText(false);
        dayTextPaint.setTextSize(textSize);
    }

    /**
     * 1px dithered stroke; the color comes from settings.lineColor through setGridColor, so
     * settings and context must be set.
     */
    private void initLinePaint() {
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.0f);
        setGridColor(settings.lineColor);
    }

    /**
     * Takes effect only if called before init, which reads it for the start-of-week choice and
     * rangeEnd.
     */
    public void setDisplayWeeks(int displayWeeks) {
        this.displayWeeks = displayWeeks;
    }

    public void setEvents(List events) {
        this.events = events;
    }

    /**
     * Scales by scaledDensity, which init sets, hence the context check; for example 14 at
     * scaledDensity 2 becomes 28px. It then re-measures the header.
     */
    public void setTextSize(int textSize) {
        if (context != null) {
            this.textSize = textSize * scaledDensity;

            dayNumberY = computeHeaderHeight(context);

            applyDayTextStyle();
        }
    }

    /**
     * Scales the same way, then re-measures the event line height at the current cellWidth, so it
     * is meaningful only after init has computed cellWidth.
     */
    public void setEventTextSize(int eventTextSize) {
        if (context != null) {
            this.eventTextSize = eventTextSize * scaledDensity;

            eventTextPaint.setTextSize(this.eventTextSize);

            // sample text used to measure the height of one event line
            StringBuilder monDay = new StringBuilder();
            monDay.append("\uac08\ub0a0\ub2ec\ub784\ub9d0\ubc1c\uc0b4\uc54c\uc798\ucc30\uce7c\ud0c8\ud314\ud560");
            // Wrapping width is cellWidth, so lineHeight is the bottom of the first wrapped line
            // of the sample text.
            this.headerLayout = new StaticLayout(monDay, 0, monDay.length(), eventTextPaint, this.cellWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true, null, this.cellWidth);

            lineHeight = headerLayout.getLineBottom(0);
        }
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    public void setCompact(boolean val) {
        compact = val;
    }

    private int alpha = 255;

    public void setAlpha(int val) {
        alpha = val;
    }

    /**
     * Integer.MIN_VALUE marks an unset color here, as it does for other colors in settings; the
     * theme's primary container color replaces it.
     */
    public void setGridColor(int color) {

        if (color == Integer.MIN_VALUE) {
            color = ThemeColors.getPrimaryContainerColor(context);
        }

        linePaint.setColor(color);
    }

    /**
     * Read by init, so it must be set first; true forces left-to-right layout whatever the device
     * direction.
     */
    public void setIgnoreLayoutDirection(boolean val) {
        ignoreLayoutDirection = val;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    /**
     * Layer order matters, since each layer paints over the one before. layoutEvents must come
     * before drawDayNumbers, which reads the renderers and darkTheme it sets.
     */
    @Override
    public void draw(Context context, Canvas canvas) {
        drawCellBackgrounds(canvas);
        drawWeekHeader(context, canvas);
        drawGridLines(canvas);
        layoutEvents(context, canvas, 0, 0, false);
        drawDayNumbers(context, canvas);
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    /**
     * Same sequence as draw, except the row at rowIndex gets a maximum of rows event rows and the
     * hovered flag as its today highlight.
     */
    public void drawWithHighlight(Context context, Canvas canvas, int rowIndex, int rows, boolean hovered) {

        drawCellBackgrounds(canvas);
        drawWeekHeader(context, canvas);
        drawGridLines(canvas);
        layoutEvents(context, canvas, rowIndex, rows, hovered);
        drawDayNumbers(context, canvas);
    }

    /**
     * Draws the optional week-number column first, then one number per visible cell. Text color
     * comes from the weekday, Saturday or Sunday setting. A holiday color then overrides it, and
     * the today color overrides that when the highlight type is 2 or 3. Out-of-month numbers fade
     * to alpha 70 when fadeSideMonths is set.
     */
    public void drawDayNumbers(Context context, Canvas canvas) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        date.setTimeInMillis(anchorTime);
        if (cellPadding == -1) {
            cellPadding = getDayPadding(context);
        }

        // In left-to-right layout, week numbers sit at the padding inside the left margin column.
        int x = cellPadding;
        int y = dayNumberY;

        Calendar dayOfLine = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        dayOfLine.setTimeInMillis(date.getTimeInMillis());

        if (today == null) {
            today = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        }
        today.setTimeInMillis(System.currentTimeMillis());

        // Week numbers use sDayTextSize, and their baseline is pushed down to at least
        // dayNumberHeight so the larger day-number baseline does not leave them too high.
        if (settings.showWeekNumber) {
            dayTextPaint.setTextSize(sDayTextSize);
            textBounds = TextBoundsUtils.getTextBounds(dayTextPaint, Integer.toString(date.get(Calendar.DAY_OF_MONTH)), textBounds);
            dayNumberHeight = topPadding + getDayPadding(context) + textBounds.height();

            if (y < dayNumberHeight) {
                y = dayNumberHeight;
            }

            for (int lineIdx = 0; lineIdx < weekCount; lineIdx++) {

                if (isRtl()) {
                    // In RTL the week number moves into the right margin, getRightMargin pixels
                    // wide.
                    x = getWidth() - getRightMargin() + cellPadding;
                }

                // Week-of-year of the row's first date.
                int weekNumber = getDayNumberFor(dayOfLine.getTimeInMillis(), context);

                dayTextPaint.setColor(settings.weekNumberColor);
                canvas.drawText(Integer.toString(weekNumber), x, y, dayTextPaint);

                dayOfLine.set(Calendar.DAY_OF_MONTH, dayOfLine.get(Calendar.DAY_OF_MONTH) + 7);

                y += cellHeight;
            }
        }

        // Switches back to the day-number size before the day pass and restarts the baseline at
        // row 0.
        applyDayTextStyle();
        y = dayNumberY;

        int idx = 0;
        for (int line = 0; line < weekCount; line++) {

            WeekEventRenderer eventRenderer = (WeekEventRenderer) dayEvents.get(line);

            // Keys are day offsets from the row's first Julian day for timed events whose owner
            // account contains #holiday; an event starting 3 days after the row start gives key 3.
            // The key is compared with c, which counts all 7 dates, hidden ones included.
            HashMap<Integer, Boolean> holidayMap = new HashMap<>();
            int jd = eventRenderer.getFirstJulianDay();

            if (eventRenderer.timedEvents != null) {
                int size = eventRenderer.timedEvents.size();
                for (int i = 0; i < size; i++) {
                    EventRecord record = (EventRecord) eventRenderer.timedEvents.get(i);
                    if (record.getOwnerAccount() != null && record.getOwnerAccount().contains("#holiday")) {
                        int index = record.startDay - jd;
                        holidayMap.put(index, true);
                    }
                }
            }

            // c counts every date, while idx moves only on visible ones, in the same way as
            // updateDayFlags, so dayInMonth[idx] refers to this cell.
            for (int c = 0; c < 7; c++) {
                int dayIndex = AppUtils.toZeroBasedDay(date.get(Calendar.DAY_OF_WEEK));
                if ((!settings.showSaturday && dayIndex == 6) ||
                        (!settings.showSunday && dayIndex == 0)) {
                    date.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH) + 1);
                } else {
                    // In RTL the number is right-aligned in its cell: column x plus cellWidth
                    // minus padding minus text width, for example 300 + 100 - 10 - 20 = 370. A
                    // Monday-first week with Saturday hidden places the seventh date at column 5.
                    if (isRtl()) {
                        textBounds = TextBoundsUtils.getTextBounds(dayTextPaint, Integer.toString(date.get(Calendar.DAY_OF_MONTH)), textBounds);

                        if (settings.startDayOfWeek == Calendar.MONDAY && !settings.showSaturday && c == 6) {
                            x = grid.getColumnX(5) - cellPadding - textBounds.width();
                            x += getCellWidth();
                        } else {
                            x = grid.getColumnX(idx - (line * dayCount)) - cellPadding - textBounds.width();
                            x += getCellWidth();
                        }
                    } else {
                        // Left-aligned at the padding from the column's left edge.
                        x = grid.getColumnX(idx - (line * dayCount)) + cellPadding;
                    }

                    boolean isCurMonth = dayInMonth[idx];
                    int dayOfWeek = AppUtils.toZeroBasedDay(date.get(Calendar.DAY_OF_WEEK));

                    int textColor = settings.weekdayColor;
                    if (isSunday(dayOfWeek)) {
                        textColor = settings.sundayColor;
                    } else if (isSaturday(dayOfWeek)) {
                        textColor = settings.saturdayColor;
                    }

                    // A holiday replaces the weekday, Saturday or Sunday color.
                    if (holidayMap.get(c) != null && holidayMap.get(c)) {
                        textColor = settings.holidayColor;
                    }

                    dayTextPaint.setColor(textColor);

                    // Daynumber
                    if (!isCurMonth && settings.fadeSideMonths) {
                        dayTextPaint.setAlpha(70);
                    } else {
                        dayTextPaint.setAlpha(255);
                    }

                    // Today is matched on year, month and day in the view's time zone. An unset
                    // today color picks one of two fixed colors by darkTheme; any other value
                    // takes the allday_text_color resource.
                    if (settings.todayHighlightType == 2 || settings.todayHighlightType == 3) {
                        if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                                date.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                                date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                            textColor = settings.todayHighlightColor;
                            if (textColor == Integer.MIN_VALUE) {
                                textColor = darkTheme ? 0xFF1F1B16 : 0xFFF9EFE7;
                            } else {
                                textColor = this.context.getResources().getColor(R.color.allday_text_color);
                            }
                            dayTextPaint.setColor(textColor);
                        }
                    }

                    canvas.drawText(Integer.toString(date.get(Calendar.DAY_OF_MONTH)), x, y, dayTextPaint);
                    // Advances one date leniently, rolling into the next month when needed.
                    date.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH) + 1);

                    idx++;

                }
            }

            // Each row's numbers sit one cellHeight below the previous row's.
            y += cellHeight;
        }
    }

    /**
     * Builds seven labels starting at startDayOfWeek and wrapping from Saturday to Sunday, so a
     * Monday start gives Monday through Sunday. When the medium and short forms match, the
     * shortest form is used so the two label sets differ. The labels, grid and colors from
     * settings go to a DayOfWeekHeader drawn at the top offset.
     */
    public void drawWeekHeader(Context context, Canvas canvas) {

        int weekStart = settings.startDayOfWeek;
        String weekText[] = new String[7];
        String fullWeekText[] = new String[7];

        int v = 0;
        for (int c = 0; c < 7; c++) {
            weekText[v] = DateUtils.getDayOfWeekString(weekStart, DateUtils.LENGTH_MEDIUM).toUpperCase();
            fullWeekText[v] = DateUtils.getDayOfWeekString(weekStart, DateUtils.LENGTH_SHORT).toUpperCase();
            if (weekText[v].equals(fullWeekText[v])) {
                fullWeekText[v] = DateUtils.getDayOfWeekString(weekStart, DateUtils.LENGTH_SHORTEST).toUpperCase();
            }
            v++;
            weekStart++;
            if (weekStart > Calendar.SATURDAY) {
                weekStart = Calendar.SUNDAY;
            }
        }

        boolean styleToday = false;

        // Today's label is styled only when today is in rangeStart to rangeEnd and either the view
        // is shorter than five weeks or today is in the anchor's month.
        if (settings.highlightTodayDayOfWeek) {
            Calendar today = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            int todayJd = JulianDayUtils.getDayNumber(today);
            if (!(todayJd < rangeStart || todayJd > rangeEnd) &&
                    ((weekCount < 5 && displayWeeks < 5) || today.get(Calendar.MONTH) == anchorDate.get(Calendar.MONTH))) {
                styleToday = true;
            }
        }

        DayColors dayColors = new DayColors();
        // The header's colors are enabled only for theme 0.
        dayColors.enabled = settings.theme == 0 ? true : false;
        dayColors.primaryColor = settings.startDayOfWeek;
        dayColors.secondaryColor = settings.dayOfWeekAlignment;
        dayColors.accentColor = settings.dayOfWeekTextColor;
        dayColors.textColor = settings.dayOfWeekBackgroundColor;
        dayColors.borderColor = settings.alpha;
        dayColors.backgroundColor = settings.todayHighlightColor;
        dayColors.showLabels = settings.showSaturday;
        dayColors.showBadge = settings.showSunday;

        DayOfWeekHeader weekHeader = new DayOfWeekHeader(context, weekText, fullWeekText, grid, dayColors, getTopOffset(), timezone, styleToday, isRtl());
        weekHeader.draw(canvas);

    }

    /**
     * Themes 0, 1 and 5 show the week header, which also decides whether drawGridLines draws the
     * line above row 0.
     */
    protected boolean showsWeekHeader() {
        return settings.theme == 0 ||
                settings.theme == 1 ||
                settings.theme == 5;
    }

    /**
     * Stores the context, then for each row creates a WeekEventRenderer from the row's first date
     * in millis, its baseline and its top, configures it, and lets it draw the events in the
     * anchor's month. Each row starts 7 days and one cellHeight after the last, and dayEvents is
     * replaced so drawDayNumbers sees this pass's renderers.
     */
    public void layoutEvents(Context context, Canvas canvas, int rowIndex, int rows, boolean hovered) {
        this.context = context;

        int y = dayNumberY;
        int eventTop = topPadding;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calendar.setTimeInMillis(anchorTime);

        dayEvents = new ArrayList<>();

        // Dark mode comes from a boolean resource and switches the renderers to use alpha.
        darkTheme = context.getResources().getBoolean(R.bool.dark);
        int textColor = context.getResources().getColor(R.color.allday_text_color);

        for (int line = 0; line < weekCount; line++) {

            WeekEventRenderer eventRenderer = new WeekEventRenderer(context, calendar.getTimeInMillis(), y, eventTop, this, textSize, eventTextSize);

            eventRenderer.useAlpha = darkTheme;
            eventRenderer.setListener(grid);
            eventRenderer.cornerRadius = cornerRadius;
            eventRenderer.eventTextColor = settings.alldayEventColor;
            // An unset all-day event color falls back to the allday_text_color resource.
            if (eventRenderer.eventTextColor == Integer.MIN_VALUE) {
                eventRenderer.eventTextColor = textColor;
            }
            eventRenderer.colorUnset = settings.colorUnset;
            eventRenderer.setRowsPerPage(weekCount);
            eventRenderer.setRowIndex(line);
            // Only the row at rowIndex gets the caller's row limit and highlight flag; others get
            // -1.
            if (line == rowIndex) {
                eventRenderer.setMaxRowsOverride(rows);
                eventRenderer.setHighlightToday(hovered);
            } else {
                eventRenderer.setMaxRowsOverride(-1);
            }
            eventRenderer.setRightMargin(leftPadding);
            eventRenderer.setHeaderHeight(bottomPadding);
            eventRenderer.drawWeekView(anchorDate.get(Calendar.MONTH), events, canvas);

            y += cellHeight;
            eventTop += cellHeight;
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 7);

            dayEvents.add(eventRenderer);
        }
    }

    /**
     * Draws horizontal lines at each row's top from leftPadding to width - leftPadding. If
     * enabled, it also draws vertical lines at column boundaries from y 0 to height -
     * bottomPadding.
     */
    public void drawGridLines(Canvas canvas) {
        // The line at the top of row 0 is drawn only when the week header is shown (theme 0,
        // 1 or 5).
        int idx = showsWeekHeader() ? 0 : 1;

        for (int line = idx; line < weekCount; line++) {
            int left = leftPadding, right = width - leftPadding;
            int y = topPadding + (line * cellHeight);
            canvas.drawLine(left, y, right, topPadding + (line * cellHeight), linePaint);
        }

        // With week numbers shown, boundary 0 is drawn too, separating the week-number column from
        // the first day column.
        idx = settings.showWeekNumber ? 0 : 1;

        if (settings.showVerticalLine) {

            if (isRtl()) {
                for (int day = idx; day < dayCount; day++) {
                    // In RTL each line uses the x of the previous column index.
                    float x = grid.getColumnX(day - 1);
                    canvas.drawLine(x, 0, x, height - bottomPadding, linePaint);
                }
            } else {
                for (int day = idx; day < dayCount; day++) {
                    float x = grid.getColumnX(day);
                    canvas.drawLine(x, 0, x, height - bottomPadding, linePaint);
                }
            }
        }
    }

    public int getCellHeight() {
        return this.cellHeight;
    }

    public int getCellWidth() {
        return this.cellWidth;
    }

    public int getTextHeight() {
        return this.textHeight;
    }

    public int getTopOffset() {
        return this.topPadding;
    }

    /**
     * Measures with a fresh TextPaint at textSize. The baseline is the rounded negative ascent
     * below topPadding plus 5dp: with ascent -26.4, topPadding 40 and a 10px padding it is 40 + 10
     * + 25 = 75. It also sets cellPadding, textHeight, textBounds and lineHeight, and it depends
     * on cellWidth and topPadding already being set.
     */
    public int computeHeaderHeight(Context context) {
        TextPaint dayTextPaint = new TextPaint();
        dayTextPaint.setTextSize(textSize);

        this.cellPadding = getDayPadding(context);

        int height = (int) ((dayTextPaint.ascent() + 0.5f) * -1.0f);
        dayNumberY = topPadding + getDayPadding(context) + height;

        // Adding 0.5 before the int cast rounds: descent 7 and ascent -26.4 give 33.4, stored as
        // 33.
        this.textHeight = (int) (dayTextPaint.descent() - dayTextPaint.ascent() + 0.5f);

        // sample text used to measure the height of one event line
        StringBuilder monDay = new StringBuilder();
        monDay.append("\uac08\ub0a0\ub2ec\ub784\ub9d0\ubc1c\uc0b4\uc54c\uc798\ucc30\uce7c\ud0c8\ud314\ud560");
        this.headerLayout = new StaticLayout(monDay, 0, monDay.length(), eventTextPaint, this.cellWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true, null, this.cellWidth);

        // textBounds is first allocated here, and drawDayNumbers reuses it.
        textBounds = new Rect();
        textBounds = TextBoundsUtils.getTextBounds(dayTextPaint, "27", textBounds);
        lineHeight = headerLayout.getLineBottom(0);

        return dayNumberY;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    private Rect textBounds = null;

    /**
     * Returns the week-of-year number for the given time, counted from settings.startDayOfWeek
     * under settings.weekNumberStandard.
     */
    public int getDayNumberFor(long time, Context context) {
        if (tempCalendar == null) {
            tempCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        }
        // The zone is reapplied on each call, so a changed timezone field reaches the cached
        // calendar.
        tempCalendar.setTimeZone(TimeZone.getTimeZone(timezone));
        tempCalendar.setTimeInMillis(time);
        tempCalendar.get(Calendar.DAY_OF_WEEK);

        return AppUtils.getWeekOfYear(settings.startDayOfWeek, tempCalendar, settings.weekNumberStandard);
    }

    /**
     * Width of the week-number column: 24 scaled pixels, for example 48 at scaledDensity 2, or 0
     * when week numbers are hidden.
     */
    public int getRightMargin() {
        if (settings.showWeekNumber) {
            if (sDayPadding == 0 && context != null) {
                sDayPadding = (int) (24.0f * scaledDensity);
            }

            return sDayPadding;
        } else {
            return 0;
        }
    }

    /**
     * -1 means unset; rangeEnd then spans weekCount weeks instead.
     */
    public int displayWeeks = -1;

    /**
     * Returns without setting anything when context is null. The steps depend on earlier ones: the
     * time zone comes before any Calendar, grid before cellWidth, and cell sizes and topPadding
     * before computeHeaderHeight. updateDayFlags runs last, once weekCount, dayCount, anchorTime
     * and anchorDate are set.
     */
    public void init(Context context, int width, int height, long anchorDate, long anchorTime, int eventCount, int colors) {

        if (context == null) {
            return;
        }

        this.context = context;

        this.weekCount = eventCount;

        // RTL comes from the device configuration unless ignoreLayoutDirection forces
        // left-to-right.
        if (!ignoreLayoutDirection) {

            Configuration c = context.getResources().getConfiguration();
            if (c.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                this.rtl = true;
            }
        } else {
            this.rtl = false;
        }

        Resources resources = context.getResources();
        scaledDensity = resources.getDisplayMetrics().scaledDensity;

        cornerRadius = resources.getDimensionPixelOffset(R.dimen.chip_corner_radius);

        // These statics are filled once with the density of the first init that finds them at
        // zero.
        if (sDayPadding == 0) {
            sDayPadding = (int) (24.0f * scaledDensity);
        }

        if (sDayTextSize == 0) {
            sDayTextSize = (int) (10.0f * scaledDensity);
        }

        eventTextPaint.setTextSize(eventTextSize);
        // 20dp reserved above row 0 for the header.
        topPadding = DensityHelper.dpToPx(context, 20);

        WeekEventRenderer.setUntitledText(resources.getString(R.string.no_title_label));

        // Unset Saturday and Sunday colors are filled from resources directly into the settings
        // object.
        if (settings.saturdayColor == Integer.MIN_VALUE) {
            settings.saturdayColor = resources.getColor(R.color.week_saturday);
        }

        if (settings.sundayColor == Integer.MIN_VALUE) {
            settings.sundayColor = resources.getColor(R.color.week_sunday);
        }

        timezone = AppUtils.getTimeZoneId(context);
        // Falls back to the device zone when AppUtils.getTimeZoneId gives null.
        if (timezone == null) {
            timezone = Time.getCurrentTimezone();
        }

        this.anchorDate = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        this.anchorDate.setTimeInMillis(anchorDate);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        // Views shorter than five weeks use startOfWeekLocal, others startOfWeek; both align
        // anchorDate to settings.startDayOfWeek.
        calendar.setTimeInMillis(weekCount < 5 && displayWeeks < 5
                ? DateHelper.startOfWeekLocal(anchorDate, settings.startDayOfWeek, timezone)
                : DateHelper.startOfWeek(anchorDate, settings.startDayOfWeek, timezone));

        rangeStart = JulianDayUtils.getDayNumber(calendar);
        if (displayWeeks != -1) {
            // For example displayWeeks 2 gives a 14-day range, rangeStart to rangeStart + 13.
            rangeEnd = rangeStart + (displayWeeks * 7) - 1;
        } else {
            rangeEnd = rangeStart + (weekCount * 7) - 1;
        }

        this.anchorTime = anchorTime;
        this.width = width;
        this.height = height;

        if (settings.showsSevenDays()) {
            dayCount = 7;
        } else if (settings.showsFiveDays()) {
            dayCount = 5;
        } else {
            dayCount = 6;
        }

        grid = new EventClickListener(context, width, dayCount, settings, rtl);
        // Columns share the width left after grid's left offset, so grid must be built first.
        cellWidth = (width - grid.getGridLeft()) / dayCount;
        cellHeight = (height - topPadding) / weekCount;

        // Needs topPadding, textSize and cellWidth already set.
        this.dayNumberY = computeHeaderHeight(context);

        updateDayFlags();
        initLinePaint();
        applyDayTextStyle();
    }

    /**
     * init must come first because setTextSize and setEventTextSize scale by the density that init
     * stores and skip all work while context is null.
     */
    public void setup(Context context, int width, int height, long anchorDate, long anchorTime, int eventCount, int colors, int textSize, int eventTextSize) {
        init(context, width, height, anchorDate, anchorTime, eventCount, colors);
        setTextSize(textSize);
        setEventTextSize(eventTextSize);
    }

    protected boolean ignoreLayoutDirection = false;

    /**
     * Fixed during init from the layout direction or ignoreLayoutDirection.
     */
    public boolean isRtl() {
        return rtl;
    }

    protected Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Day-number size in pixels after scaling; -1 until setTextSize runs.
     */
    public float textSize = -1;

    public float eventTextSize = -1;

    public int spacing = 1;
}
