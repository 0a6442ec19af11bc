/*
 * Draws a whole year in onDraw and keeps up to twelve sibling views laid over the month cells as
 * tap targets. The constructor reads attributes and theme colours into fields and paints.
 * onSizeChanged splits the content area into the month cells that both drawing and target
 * placement use. Targets are placed again when they are given, when the year changes and after
 * each size change. Dates use the view's time zone, the default one until setTimezone names
 * another.
 */
package mitavio.yearview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.jalvivex.vera.calendarplus.library.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One year as a grid of small months (columns x rows): each month's name, the day names and its
 * days, with weekends and today marked. The twelve month tap targets it is given are laid over the
 * months; a tap reports the month's first day to the MonthGestureListener. Colours set to 0 (or
 * Integer.MIN_VALUE, the app's "no colour") keep the ones the attributes or the theme give. The
 * attributes are those of the given R$styleable.YearView; they are read through the generated R,
 * since Debian's aapt gives attributes other ids than the given ones.
 */
public class YearView extends View {

    /**
     * Set through setMonthGestureListener; with none set, taps do nothing.
     */
    public interface MonthGestureListener {
        /** A month was tapped; timeStamp is its first day at 00:00 in the view's time zone. */
        void onMonthClick(long timeStamp);

        /** Shows the time of a tapped month; called after onMonthClick. By default nothing. */
        default void goToTime(long time) {
        }
    }

    /**
     * Months fill the grid row by row: with 3 columns, month 4 (May) lands in row 1, column 1.
     * Rows only divide the height.
     */
    private int columns;
    private int rows;
    /**
     * The shown year; by default the current year in the default zone.
     */
    private int year;
    /**
     * A Calendar day constant, 1 (Sunday) to 7 (Saturday); the column formulas rely on that range.
     */
    private int firstDayOfWeek;
    /**
     * Bit mask with bit (day - 1) for each weekend Calendar day: the default Saturday and Sunday
     * gives 1 << 6 | 1 << 0 = 65.
     */
    private int weekendDays;
    private int horizontalSpacing;
    private int verticalSpacing;
    private int marginBelowMonthName;
    /**
     * Pressed-state tint of a tap target, inset by monthSelectionMargin from the target's edges.
     */
    private int monthSelectionColor;
    private int monthSelectionMargin;
    private int monthTitleGravity;
    /**
     * When true, weekend day names take the weekend colours; otherwise every day name uses
     * dayNameColor.
     */
    private boolean nameWeekTranscendWeekend;
    /**
     * For the circle, 0 makes the radius half the smaller cell side; for the rounded square, it is
     * the corner radius.
     */
    private int todayBackgroundRadius;
    /**
     * 1 draws a rounded square behind today; any other value draws a circle.
     */
    private int todayBackgroundShape;

    private int dayNameColor;
    private int monthNameColor;
    private int simpleDayColor;
    private int todayTextColor;
    private int todayBackgroundColor;
    private int todayMonthNameColor;
    /**
     * Whether the attribute fixed the current month's name colour; if not, setTodayBackgroundColor
     * moves it along with today's background.
     */
    private boolean todayMonthNameColorGiven;
    private int weekendColor;
    /**
     * Saturday and Sunday start at 0, which dayColor treats as unset and replaces with
     * weekendColor.
     */
    private int saturdayColor;
    private int sundayColor;

    /**
     * The paints are reused on every draw; their colour, and the title's alignment, are set just
     * before each use.
     */
    private final Paint monthNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todayMonthNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dayNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint simpleDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint weekendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todayBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String timezone;
    private MonthGestureListener monthGestureListener;
    /**
     * Tap targets indexed by month; entries past the twelfth are ignored.
     */
    private ArrayList buttons;
    /**
     * Each month's cell in view coordinates, filled by onSizeChanged; until then they are empty,
     * and drawMonth and updateButtons skip them.
     */
    private final Rect[] monthRects = new Rect[12];

    public YearView(Context context) {
        this(context, null);
    }

    public YearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Theme colours are read first so they can serve as attribute defaults; the hex values
        // apply only when the theme has no such attribute.
        int textPrimary = themeColor(android.R.attr.textColorPrimary, 0xFF212121);
        int textSecondary = themeColor(android.R.attr.textColorSecondary, 0xFF757575);
        int accent = themeColor(android.R.attr.colorAccent, 0xFF1E88E5);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YearView);
        // Clamped to at least 1, so the cell-size divisions in onSizeChanged never divide by zero.
        columns = Math.max(1, a.getInt(R.styleable.YearView_columns, 3));
        rows = Math.max(1, a.getInt(R.styleable.YearView_rows, 4));
        year = a.getInt(R.styleable.YearView_current_year, Calendar.getInstance().get(Calendar.YEAR));
        firstDayOfWeek = a.getInt(R.styleable.YearView_firstDayOfWeek, Calendar.SUNDAY);
        weekendDays = a.getInt(R.styleable.YearView_weekend_days, dayBit(Calendar.SATURDAY) | dayBit(Calendar.SUNDAY));
        horizontalSpacing = a.getDimensionPixelSize(R.styleable.YearView_horizontal_spacing, dp(8));
        verticalSpacing = a.getDimensionPixelSize(R.styleable.YearView_vertical_spacing, dp(8));
        marginBelowMonthName = a.getDimensionPixelSize(R.styleable.YearView_margin_below_month_name, dp(2));
        monthSelectionColor = a.getColor(R.styleable.YearView_month_selection_color, 0x33808080);
        monthSelectionMargin = a.getDimensionPixelSize(R.styleable.YearView_month_selection_margin, dp(2));
        monthTitleGravity = a.getInt(R.styleable.YearView_month_title_gravity, Gravity.START);
        nameWeekTranscendWeekend = a.getBoolean(R.styleable.YearView_name_week_transcend_weekend, false);
        todayBackgroundRadius = a.getDimensionPixelSize(R.styleable.YearView_today_background_radius, 0);
        todayBackgroundShape = a.getInt(R.styleable.YearView_today_background_shape, 0);

        monthNameColor = a.getColor(R.styleable.YearView_month_name_text_color, textPrimary);
        dayNameColor = a.getColor(R.styleable.YearView_day_name_text_color, textSecondary);
        simpleDayColor = a.getColor(R.styleable.YearView_simple_day_text_color, textPrimary);
        weekendColor = a.getColor(R.styleable.YearView_weekend_text_color, textPrimary);
        todayTextColor = a.getColor(R.styleable.YearView_today_text_color, 0xFFFFFFFF);
        todayBackgroundColor = a.getColor(R.styleable.YearView_today_background_color, accent);
        // Defaults to today's background colour; hasValue records whether the attribute was given,
        // which setTodayBackgroundColor checks.
        todayMonthNameColor = a.getColor(R.styleable.YearView_today_month_name_text_color, todayBackgroundColor);
        todayMonthNameColorGiven = a.hasValue(R.styleable.YearView_today_month_name_text_color);

        setUpPaint(a, monthNamePaint, R.styleable.YearView_month_name_font, R.styleable.YearView_month_name_font_type,
                R.styleable.YearView_month_name_text_size, 13);
        setUpPaint(a, todayMonthNamePaint, R.styleable.YearView_today_month_name_font,
                R.styleable.YearView_today_month_name_font_type, R.styleable.YearView_today_month_name_text_size, 13);
        setUpPaint(a, dayNamePaint, R.styleable.YearView_day_name_font, R.styleable.YearView_day_name_font_type,
                R.styleable.YearView_day_name_text_size, 8);
        setUpPaint(a, simpleDayPaint, R.styleable.YearView_simple_day_font, R.styleable.YearView_simple_day_font_type,
                R.styleable.YearView_simple_day_text_size, 9);
        setUpPaint(a, weekendPaint, R.styleable.YearView_weekend_font, R.styleable.YearView_weekend_font_type,
                R.styleable.YearView_weekend_text_size, 9);
        setUpPaint(a, todayPaint, R.styleable.YearView_today_font, R.styleable.YearView_today_font_type,
                R.styleable.YearView_today_text_size, 9);
        // All reads happen before recycle; the array must not be used after it.
        a.recycle();
        // Day texts are centred on column midpoints from centerX; the title paints get their
        // alignment per draw from the gravity.
        dayNamePaint.setTextAlign(Paint.Align.CENTER);
        simpleDayPaint.setTextAlign(Paint.Align.CENTER);
        weekendPaint.setTextAlign(Paint.Align.CENTER);
        todayPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 12; i++) {
            monthRects[i] = new Rect();
        }
    }

    /**
     * Reads a single attribute from the context's theme, with fallback when the theme lacks it.
     */
    private int themeColor(int attr, int fallback) {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }

    /**
     * Rounds dp to pixels: dp(8) at density 2.75 gives 22.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Calendar.SUNDAY (1) maps to bit 0 and Calendar.SATURDAY (7) to bit 6.
     */
    private static int dayBit(int calendarDay) {
        return 1 << (calendarDay - 1);
    }

    private static boolean isSet(int color) {
        return color != 0 && color != Integer.MIN_VALUE;
    }

    /** The font (a font resource) in the style of the font-type enum (normal, bold, italic, both). */
    private void setUpPaint(TypedArray a, Paint paint, int fontIndex, int typeIndex, int sizeIndex, int defaultSp) {
        // A missing font attribute gives id 0 and a null typeface, which Typeface.create turns
        // into the default family in the requested style.
        int fontId = a.getResourceId(fontIndex, 0);
        Typeface font = fontId != 0 ? ResourcesCompat.getFont(getContext(), fontId) : null;
        paint.setTypeface(Typeface.create(font, a.getInt(typeIndex, Typeface.NORMAL)));
        // Size in pixels: the attribute's dimension, else defaultSp converted with the display
        // metrics.
        paint.setTextSize(a.getDimension(sizeIndex, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                defaultSp, getResources().getDisplayMetrics())));
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
        invalidate();
    }

    /**
     * The cells depend only on size, so updateButtons here renames the targets for the new year.
     */
    public void setYear(int year) {
        this.year = year;
        updateButtons();
        invalidate();
    }

    public int getYear() {
        return year;
    }

    public void setMonthGestureListener(MonthGestureListener monthGestureListener) {
        this.monthGestureListener = monthGestureListener;
    }

    /** A Calendar day constant, Calendar.SUNDAY to Calendar.SATURDAY. */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        invalidate();
    }

    public void setDayLabelColor(int color) {
        if (isSet(color)) dayNameColor = color;
        invalidate();
    }

    public void setSimpleDayTextColor(int color) {
        if (isSet(color)) simpleDayColor = color;
        invalidate();
    }

    /**
     * No isSet check: 0 clears the override, since dayColor then uses weekendColor.
     */
    public void setSaturdayColor(int color) {
        saturdayColor = color;
        invalidate();
    }

    public void setSundayColor(int color) {
        sundayColor = color;
        invalidate();
    }

    public void setTodayTextColor(int color) {
        if (isSet(color)) todayTextColor = color;
        invalidate();
    }

    /**
     * Also moves the current month's name colour unless an attribute fixed it.
     */
    public void setTodayBackgroundColor(int color) {
        if (isSet(color)) {
            todayBackgroundColor = color;
            if (!todayMonthNameColorGiven) todayMonthNameColor = color;
        }
        invalidate();
    }

    /**
     * The month tap targets, index i for month i (January is 0); null entries are skipped. They
     * must share this view's parent, which places them by their margins.
     */
    public void setButtonsList(ArrayList buttons) {
        this.buttons = buttons;
        // Only the first twelve entries get a listener; month is copied per iteration so each
        // click reports its own month.
        for (int i = 0; i < buttons.size() && i < 12; i++) {
            final View button = (View) buttons.get(i);
            if (button == null) continue;
            final int month = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMonthTapped(month);
                }
            });
            // Only the pressed state has a drawable, so an unpressed target shows nothing and the
            // drawn month stays visible.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new InsetDrawable(
                    new ColorDrawable(monthSelectionColor), monthSelectionMargin));
            button.setBackground(background);
        }
        // Places the targets at once if a layout has already filled the cells.
        updateButtons();
    }

    private Calendar newCalendar() {
        // A new calendar on each call; TimeZone.getTimeZone gives GMT for an id it does not know.
        return Calendar.getInstance(timezone != null ? TimeZone.getTimeZone(timezone) : TimeZone.getDefault());
    }

    /** The first day of month (0 to 11) of the shown year, at 00:00 in the view's zone. */
    public long getMonthStart(int month) {
        Calendar calendar = newCalendar();
        // clear drops the current time fields, so the result is midnight on day 1 and not that day
        // at the current time.
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getTimeInMillis();
    }

    protected void onMonthTapped(int month) {
        if (monthGestureListener != null) {
            // Both callbacks get the same time, onMonthClick first and then goToTime.
            long time = getMonthStart(month);
            monthGestureListener.onMonthClick(time);
            monthGestureListener.goToTime(time);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Spacing lies only between cells: with width 1000, no padding, 3 columns and 8 px
        // spacing, each cell is (1000 - 16) / 3 = 328 px.
        int cellWidth = (w - getPaddingLeft() - getPaddingRight() - (columns - 1) * horizontalSpacing) / columns;
        int cellHeight = (h - getPaddingTop() - getPaddingBottom() - (rows - 1) * verticalSpacing) / rows;
        for (int i = 0; i < 12; i++) {
            int column = i % columns;
            int row = i / columns;
            // In right-to-left layouts January takes the rightmost column.
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) column = columns - 1 - column;
            int left = getPaddingLeft() + column * (cellWidth + horizontalSpacing);
            int top = getPaddingTop() + row * (cellHeight + verticalSpacing);
            monthRects[i].set(left, top, left + cellWidth, top + cellHeight);
        }
        // The targets' layout params change after this layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                updateButtons();
            }
        });
    }

    /** Lays each month's tap target over it and names it for accessibility. */
    private void updateButtons() {
        // Nothing to place before setButtonsList.
        if (buttons == null) return;
        // Each description is the default locale's full month name, a space and the year.
        String[] monthNames = DateFormatSymbols.getInstance(Locale.getDefault()).getMonths();
        for (int i = 0; i < buttons.size() && i < 12; i++) {
            View button = (View) buttons.get(i);
            if (button == null) continue;
            button.setContentDescription(monthNames[i] + " " + year);
            Rect rect = monthRects[i];
            ViewGroup.LayoutParams params = button.getLayoutParams();
            // Skips months not yet laid out and targets whose layout params carry no margins.
            if (rect.isEmpty() || !(params instanceof ViewGroup.MarginLayoutParams)) continue;
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            // The targets share this view's parent, so their margins are this view's position plus
            // the cell; setLayoutParams, which requests a new layout, runs only when a value
            // differs.
            if (margins.width != rect.width() || margins.height != rect.height()
                    || margins.leftMargin != getLeft() + rect.left || margins.topMargin != getTop() + rect.top) {
                margins.width = rect.width();
                margins.height = rect.height();
                margins.leftMargin = getLeft() + rect.left;
                margins.topMargin = getTop() + rect.top;
                button.setLayoutParams(margins);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Today is taken in the view's zone, so the marked day follows setTimezone.
        Calendar now = newCalendar();
        String[] monthNames = DateFormatSymbols.getInstance(Locale.getDefault()).getMonths();
        String[] dayNames = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
        for (int month = 0; month < 12; month++) {
            // -1 matches no day, so months other than the current one mark nothing.
            boolean thisMonth = now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) == month;
            drawMonth(canvas, monthRects[month], month, monthNames[month], dayNames,
                    thisMonth ? now.get(Calendar.DAY_OF_MONTH) : -1);
        }
    }

    /**
     * The Saturday and Sunday overrides win when set; any other weekend day, or an unset override,
     * uses weekendColor.
     */
    private int dayColor(int calendarDay) {
        if (calendarDay == Calendar.SATURDAY && isSet(saturdayColor)) return saturdayColor;
        if (calendarDay == Calendar.SUNDAY && isSet(sundayColor)) return sundayColor;
        return weekendColor;
    }

    private void drawMonth(Canvas canvas, Rect cell, int month, String name, String[] dayNames, int today) {
        if (cell.isEmpty()) return;
        // The current month's name has its own paint and colour.
        Paint titlePaint = today > 0 ? todayMonthNamePaint : monthNamePaint;
        titlePaint.setColor(today > 0 ? todayMonthNameColor : monthNameColor);
        // Resolves START and END to LEFT and RIGHT for the layout direction; any horizontal
        // gravity other than right or centre aligns left.
        int gravity = Gravity.getAbsoluteGravity(monthTitleGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        float titleX;
        if (gravity == Gravity.RIGHT) {
            titlePaint.setTextAlign(Paint.Align.RIGHT);
            titleX = cell.right;
        } else if (gravity == Gravity.CENTER_HORIZONTAL) {
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titleX = cell.exactCenterX();
        } else {
            titlePaint.setTextAlign(Paint.Align.LEFT);
            titleX = cell.left;
        }
        Paint.FontMetrics titleMetrics = titlePaint.getFontMetrics();
        // Ascent is negative, so a baseline at cell.top - ascent puts the text's top on the cell's
        // top.
        canvas.drawText(name, titleX, cell.top - titleMetrics.ascent, titlePaint);

        // Below the name: one row of day names and six rows of weeks, seven columns.
        float top = cell.top + titleMetrics.descent - titleMetrics.ascent + marginBelowMonthName;
        // Six week rows are enough: a 31-day month whose day 1 lands in the last column runs from
        // index 6 to 36, rows 1 to 6.
        float rowHeight = (cell.bottom - top) / 7f;
        float columnWidth = cell.width() / 7f;
        for (int column = 0; column < 7; column++) {
            // Column to Calendar day: with Monday (2) first, column 6 gives (2 - 1 + 6) % 7 + 1 =
            // 1, Sunday.
            int calendarDay = (firstDayOfWeek - 1 + column) % 7 + 1;
            boolean weekend = (weekendDays & dayBit(calendarDay)) != 0;
            dayNamePaint.setColor(weekend && nameWeekTranscendWeekend ? dayColor(calendarDay) : dayNameColor);
            // getShortWeekdays is indexed by the Calendar day constants, so calendarDay indexes it
            // directly; only the first character is drawn.
            String label = dayNames[calendarDay];
            canvas.drawText(label.isEmpty() ? label : label.substring(0, 1), centerX(cell, columnWidth, column),
                    baseline(dayNamePaint, top, rowHeight), dayNamePaint);
        }

        Calendar calendar = newCalendar();
        calendar.clear();
        calendar.set(year, month, 1);
        // Column of day 1: a month starting on Sunday (1) with Monday first gives (1 - 2 + 7) % 7
        // = 6, the last column.
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int index = offset + day - 1;
            int column = index % 7;
            // Row 0 holds the day names, so week rows start at 1.
            float rowTop = top + rowHeight * (1 + index / 7);
            float x = centerX(cell, columnWidth, column);
            int calendarDay = (firstDayOfWeek - 1 + column) % 7 + 1;
            Paint paint;
            if (day == today) {
                // Circle radius: the attribute when positive, else half the smaller cell side.
                float radius = todayBackgroundRadius > 0 ? todayBackgroundRadius
                        : Math.min(columnWidth, rowHeight) / 2f;
                float y = rowTop + rowHeight / 2f;
                todayBackgroundPaint.setColor(todayBackgroundColor);
                // The square's side is the smaller cell side and its corners use the attribute
                // radius; 0 gives sharp corners.
                if (todayBackgroundShape == 1) {
                    float half = Math.min(columnWidth, rowHeight) / 2f;
                    canvas.drawRoundRect(new RectF(x - half, y - half, x + half, y + half),
                            todayBackgroundRadius, todayBackgroundRadius, todayBackgroundPaint);
                } else {
                    canvas.drawCircle(x, y, radius, todayBackgroundPaint);
                }
                paint = todayPaint;
                paint.setColor(todayTextColor);
            } else if ((weekendDays & dayBit(calendarDay)) != 0) {
                paint = weekendPaint;
                paint.setColor(dayColor(calendarDay));
            } else {
                paint = simpleDayPaint;
                paint.setColor(simpleDayColor);
            }
            canvas.drawText(String.valueOf(day), x, baseline(paint, rowTop, rowHeight), paint);
        }
    }

    private float centerX(Rect cell, float columnWidth, int column) {
        // Mirrors the columns in right-to-left layouts, so the first day of the week sits at the
        // right.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) column = 6 - column;
        return cell.left + columnWidth * (column + 0.5f);
    }

    private static float baseline(Paint paint, float rowTop, float rowHeight) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this puts the midpoint between ascent and descent on the row's
        // middle, centring the text vertically.
        return rowTop + (rowHeight - metrics.descent - metrics.ascent) / 2f;
    }
}
