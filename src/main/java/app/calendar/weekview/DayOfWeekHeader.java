/*
 * Draws a strip of weekday names across columns reported by a ColumnProvider. draw first fills an
 * optional translucent background, then lays out one name per visible column. The starting
 * weekday, the alignment and the background alpha are all read from the DayColors passed to the
 * constructor. The constructor also fixes the height and loads a text size capped at 50 px. When
 * any long name is wider than a column, every column switches to the short names. Hidden Saturday
 * or Sunday entries are skipped without leaving an empty column, and today's name can take a
 * highlight colour.
 */
package app.calendar.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.jalvivex.calendar.common.R;

import java.util.Calendar;
import java.util.TimeZone;

import app.calendar.DayColors;
import app.calendar2.ColorPalette;
import calendar.view.MonthView;
import app.theme.TextBoundsUtils;
import app.theme.ThemeColors;

public class DayOfWeekHeader {

    private int height;
    private int textSize;
    private DayColors style;
    private int backgroundAlpha;
    private int padding;
    private boolean rightAligned;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private int dayOfWeek = Calendar.SUNDAY;
    private String[] dayNames, shortDayNames;
    private int textBaseline = -1;
    Rect textBounds;
    private boolean highlightToday = false;
    private String timeZone;
    private int defaultTodayColor;

    /**
     * Supplies the geometry: the total width for the background, one shared column width used for
     * both name fitting and alignment, and each column's x position.
     */
    public static interface ColumnProvider {
        public int getWidth();

        public int getColumnWidth();

        public int getColumnX(int columnIndex);

        public void setAlpha(int alpha);
    }

    private ColumnProvider callback = null;
    // 0 = left, 1 = center, anything else = right
    protected int alignment = 1;
    protected Rect bounds = new Rect();
    protected Paint backgroundPaint = new Paint();

    /**
     * Creates a day-of-week header.
     *
     * @param context  The context used to load dimensions and colors.
     * @param callback Supplies the column geometry.
     */
    public DayOfWeekHeader(Context context, String[] longDayNames,
                           String[] shortDayNames, ColumnProvider callback, DayColors style, int height, String timeZone
            , boolean highlightToday, boolean rightAligned) {
        this.dayNames = longDayNames;
        this.shortDayNames = shortDayNames;
        this.callback = callback;
        // The starting weekday and the alignment code come from DayColors fields. The alpha is 255
        // minus borderColor, so a borderColor of 55 gives an alpha of 200.
        this.dayOfWeek = style.primaryColor;
        this.alignment = style.secondaryColor;
        this.padding = MonthView.getDayPadding(context);
        this.rightAligned = rightAligned;
        this.height = height;
        this.style = style;
        this.backgroundAlpha = 255 - style.borderColor;
        this.timeZone = timeZone;
        this.highlightToday = highlightToday;
        defaultTodayColor = ThemeColors.getAccentColorPrimary(context);

        loadTextSize(context);
    }

    private void drawBackground(Canvas g) {
        // Nothing is painted when style.enabled is false.
        if (!style.enabled) return;
        backgroundPaint.setColor(ColorPalette.withAlpha(style.textColor, backgroundAlpha));
        bounds.top = 0;
        bounds.bottom = height;
        bounds.left = 0;
        bounds.right = callback.getWidth();
        g.drawRect(bounds, backgroundPaint);
    }

    private void loadTextSize(Context context) {
        textSize = context.getResources().getDimensionPixelSize(R.dimen.day_of_week_size);
        // Caps the size at 50 px however large the resource dimension is.
        if (textSize > 50) textSize = 50;
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
    }

    public void draw(Canvas g) {
        drawBackground(g);
        drawDayNames(g);
    }

    protected void drawDayNames(Canvas g) {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        int todayDayOfWeek = today.get(Calendar.DAY_OF_WEEK);
        // -1 marks a baseline not yet measured; it is computed once from the first long name and
        // reused, and height never changes after construction. bounds.top is negative, so height
        // 40 with bounds -12..2 gives (40 - 14) / 2 + 12 = 25, centring the text vertically.
        if (textBaseline == -1) {
            textBounds = new Rect();
            textBounds = TextBoundsUtils.getTextBounds(textPaint, dayNames[0], textBounds);
            textBaseline = (height - textBounds.height()) / 2 - textBounds.top;
        }
        textPaint.setColor(style.accentColor);
        int x;
        boolean useShort = false;
        //first, figure out whether or not we should use the short or long names
        for (int i = 0; i < dayNames.length; i++) {
            // A single long name too wide for its column switches every column to short names, so
            // all columns use the same set.
            if ((int) Math.ceil(textPaint.measureText(dayNames[i])) > callback.getColumnWidth()) {
                useShort = true;
                break;
            }
        }
        int j = 0;//we use this because some might be hidden
        for (int i = 0; i < dayNames.length; i++) {
            // && binds tighter than ||, so Sunday is hidden when showBadge is off and Saturday
            // when showLabels is off. A hidden day still advances dayOfWeek and the name index i
            // but not the column index j, so the next visible name takes its column.
            if (!style.showBadge && dayOfWeek == Calendar.SUNDAY || !style.showLabels && dayOfWeek == Calendar.SATURDAY) {
                dayOfWeek++;
                if (dayOfWeek > 7) {
                    dayOfWeek = 1;
                }
                continue;
            }

            int width;
            if (useShort) {
                width = (int) Math.ceil(textPaint.measureText(shortDayNames[i]));
            } else {
                width = (int) Math.ceil(textPaint.measureText(dayNames[i]));
            }
            // Centring example: a column at x 100 with width 80 and text width 30 puts the text at
            // 100 + 25 = 125. In the right branch without rightAligned, the edge comes from the
            // next column's x, so getColumnX(j + 1) must answer for one past the last visible
            // column.
            if (alignment == 0) {
                if (!rightAligned) {
                    x = padding + callback.getColumnX(j);
                } else {
                    x = callback.getColumnX(j) + callback.getColumnWidth() - width - padding;
                }
            } else if (alignment == 1) {
                //center
                x = callback.getColumnX(j) + (callback.getColumnWidth() - width) / 2;
            } else {
                if (!rightAligned) {
                    x = callback.getColumnX(j + 1) - width - padding;
                } else {
                    x = callback.getColumnX(j) + callback.getColumnWidth() - width - padding;
                }
            }

            // dayOfWeek tracks the weekday of name i, so it is compared with today's weekday in
            // the header's time zone.
            if (highlightToday && dayOfWeek == todayDayOfWeek) {
                textPaint.setColor(getTodayColor());
            } else {
                textPaint.setColor(style.accentColor);
            }

            if (useShort) {
                g.drawText(shortDayNames[i], x, textBaseline, textPaint);
            } else {
                g.drawText(dayNames[i], x, textBaseline, textPaint);
            }
            // With seven names, the wrap returns dayOfWeek to its starting value, so the next draw
            // begins on the same weekday.
            dayOfWeek++;
            if (dayOfWeek > 7) {
                dayOfWeek = 1;
            }
            j++;
        }
    }

    /**
     * Integer.MIN_VALUE in backgroundColor marks no custom colour, and the theme accent read at
     * construction is used instead.
     */
    public int getTodayColor() {
        return style.backgroundColor == Integer.MIN_VALUE ? defaultTodayColor : style.backgroundColor;
    }
}
