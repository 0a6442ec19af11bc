/*
 * Draws a row under the week rows: a background split between an in-month colour and an
 * out-of-month colour at the cell where the month changes, an optional week-number strip, and
 * vertical grid lines. The owner must call setTimezone, then setMonth, then
 * setLastWeekStartTimeInMillis, which marks for each of the seven days of that week whether it
 * falls in the month. onDraw reads those flags only in full-month mode. Right-to-left layouts
 * mirror the cell positions and move the week-number strip to the right.
 */
package com.jalvivex.vera.calendarplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

import drawing.DrawingUtils;
import app.settings.CalendarSettings;

public class WeekDummyView extends View {

    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * One flag per day of the last week, true when that day is in month; filled by
     * setLastWeekStartTimeInMillis and read when fullMonth is set.
     */
    protected boolean[] daysInMonth;

    private int month;
    private boolean rtl = false;

    private int daysPerWeek = 7;
    private String timezone;
    private Calendar calendar;
    private boolean fullMonth;
    private long lastWeekStart;

    private static final CalendarSettings settings = CalendarSettings.getInstance();

    public WeekDummyView(Context context) {
        super(context);

        this.initPaints();
    }

    public WeekDummyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Left edge of cell x in pixels. Left to right, with width 720, spacing 20 and week numbers
     * shown, x = 3 gives 20 + 3 * 700 / 7 = 320. Right to left counts from the right: 720 - 20 - 4
     * * 100 = 300; x = -1 gives 700, the right edge of the day area.
     */
    private int getCellX(int x) {
        int width = this.getWidth();

        if (settings.showWeekNumber) {
            width -= this.getWeekNumberSpacing();
        }
        int lineX = 0;
        if (this.rtl) {
            lineX = this.getWidth() - this.getWeekNumberSpacing() -
                    (x + 1) * getCellWidth();
        } else {
            lineX = this.getWeekNumberSpacing() + x * width / (this.daysPerWeek);
        }

        return lineX;
    }

    private void initFillPaint() {
        this.fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    private void initLinePaint() {
        this.linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(settings.gridLineColor);
    }

    private int getWeekNumberSpacing() {
        return DrawingUtils.getWeekNumberWidth(settings.showWeekNumber);
    }

    protected void drawBackground(Canvas canvas) {

        if (this.rtl) {
            this.drawRtlBackground(canvas);
            return;
        }

        Rect r = new Rect();

        if (settings.showWeekNumber) {
            r.left = 0;
            r.right = this.getWeekNumberSpacing();
            r.top = 0;
            r.bottom = this.getHeight();

            // When weekNumberBGColor is Integer.MIN_VALUE, the strip is filled with
            // weekNumberTextColor instead.
            if (settings.weekNumberBGColor
                    == Integer.MIN_VALUE) {
                this.fillPaint.setColor(
                        settings.weekNumberTextColor);
            } else {
                this.fillPaint.setColor(
                        settings.weekNumberBGColor);
            }

            canvas.drawRect(r, this.fillPaint);
        }

        // colorA fills in-month days and colorB out-of-month days; each falls back to another
        // settings value when it is Integer.MIN_VALUE.
        int colorA =
                settings.primaryMonthColor;
        if (colorA == Integer.MIN_VALUE) {
            colorA = settings.lastVisibleHour;
        }

        int colorB =
                settings.secondaryMonthColor;
        if (colorB == Integer.MIN_VALUE) {
            colorB = settings.scrollOffset;
        }

        r.top = 0;
        r.bottom = this.getHeight();

        // Only full-month pages shade out-of-month days; other pages fill the whole day area with
        // colorA.
        if (this.fullMonth) {
            // The week starts in the previous month, so scan to the first in-month day:
            // [F,F,T,T,T,T,T] stops at 2, giving cells 0-1 colorB and the rest colorA; if no day
            // is in the month, the scan stops at 7.
            if (this.daysInMonth[0] == false) {
                int dayOfMonth = 0;

                do {
                    dayOfMonth++;
                } while (dayOfMonth < this.daysInMonth.length &&
                        this.daysInMonth[dayOfMonth] == false);

                r.right = this.getCellX(dayOfMonth);
                r.left = DrawingUtils.getWeekNumberWidth(
                        settings.showWeekNumber);
                this.fillPaint.setColor(colorB);
                canvas.drawRect(r, this.fillPaint);

                r.left = this.getCellX(dayOfMonth);
                r.right = this.getWidth();
                this.fillPaint.setColor(colorA);
                canvas.drawRect(r, this.fillPaint);
            } else if (this.daysInMonth[this.daysInMonth.length - 1] == false) {

                int dayOfMonth = this.daysInMonth.length - 1;

                do {
                    dayOfMonth -= 1;
                } while (dayOfMonth >= 0 &&
                        this.daysInMonth[dayOfMonth] == false);

                // The next month starts right after the last day in this month
                r.right = this.getWidth();
                r.left = this.getCellX(dayOfMonth + 1);
                this.fillPaint.setColor(colorB);
                canvas.drawRect(r, this.fillPaint);

                r.left = DrawingUtils.getWeekNumberWidth(
                        settings.showWeekNumber);
                r.right = this.getCellX(dayOfMonth + 1);
                this.fillPaint.setColor(colorA);
                canvas.drawRect(r, this.fillPaint);
            } else {
                r.right = this.getWidth();
                r.left = this.getCellX(0);
                this.fillPaint.setColor(colorA);
                canvas.drawRect(r, this.fillPaint);
            }
        } else {
            r.right = this.getWidth();
            r.left = this.getCellX(0);
            this.fillPaint.setColor(colorA);
            canvas.drawRect(r, this.fillPaint);
        }
    }

    /**
     * Left to right, a line sits at the left edge of each of the seven cells; right to left, i - 1
     * puts it at the right edge of each cell, starting at the day area's right edge.
     */
    protected void drawGridLines(Canvas canvas) {
        if (settings.showVerticalLine) {
            int lineX = 0;
            for (int i = 0; i < 7; i++) {
                if (this.rtl) {
                    lineX = this.getCellX(i - 1);
                    canvas.drawLine(lineX, 0, lineX,
                            this.getHeight(), this.linePaint);
                } else {
                    lineX = this.getCellX(i);
                    canvas.drawLine(lineX, 0, lineX,
                            this.getHeight(), this.linePaint);
                }
            }
        }
    }

    /**
     * Mirror of drawBackground: the strip sits at the right, cell 0 is rightmost, and the day area
     * runs from 0 to width minus the spacing.
     */
    protected void drawRtlBackground(Canvas canvas) {
        Rect r = new Rect();

        if (settings.showWeekNumber) {
            r.left = this.getWidth() - this.getWeekNumberSpacing();
            r.right = this.getWidth();
            r.top = 0;
            r.bottom = this.getHeight();

            if (settings.weekNumberBGColor ==
                    Integer.MIN_VALUE) {
                this.fillPaint.setColor(
                        settings.weekNumberTextColor);
            } else {
                this.fillPaint.setColor(
                        settings.weekNumberBGColor);
            }

            canvas.drawRect(r, this.fillPaint);
        }

        int colorA =
                settings.primaryMonthColor;
        if (colorA == Integer.MIN_VALUE) {
            colorA = settings.lastVisibleHour;
        }

        int colorB =
                settings.secondaryMonthColor;
        if (colorB == Integer.MIN_VALUE) {
            colorB = settings.scrollOffset;
        }

        r.top = 0;
        r.bottom = this.getHeight();

        if (this.fullMonth) {
            // With [F,F,T,...] the scan stops at 2, and getCellX(1) is the left edge of cell 1, so
            // the two rightmost cells get colorB and everything to their left gets colorA.
            if (this.daysInMonth[0] == false) {
                int dayOfMonth = 0;
                do {
                    dayOfMonth += 1;
                } while (dayOfMonth < this.daysInMonth.length &&
                        this.daysInMonth[dayOfMonth] == false);

                // Boundary is the last day of the previous month
                r.right = this.getWidth() - this.getWeekNumberSpacing();
                r.left = this.getCellX(dayOfMonth - 1);
                this.fillPaint.setColor(colorB);
                canvas.drawRect(r, this.fillPaint);

                r.left = 0;
                r.right = this.getCellX(dayOfMonth - 1);
                this.fillPaint.setColor(colorA);
                canvas.drawRect(r, this.fillPaint);
            } else if (this.daysInMonth[this.daysInMonth.length - 1] == false) {
                int dayOfMonth = this.daysInMonth.length - 1;
                do {
                    dayOfMonth -= 1;
                } while (dayOfMonth >= 0 &&
                        this.daysInMonth[dayOfMonth] == false);

                r.right = this.getWidth() - this.getWeekNumberSpacing();
                r.left = this.getCellX(dayOfMonth);
                this.fillPaint.setColor(colorA);
                canvas.drawRect(r, this.fillPaint);

                r.left = 0;
                r.right = this.getCellX(dayOfMonth);
                this.fillPaint.setColor(colorB);
                canvas.drawRect(r, this.fillPaint);
            } else {
                r.right = this.getWidth() - this.getWeekNumberSpacing();
                r.left = 0;
                this.fillPaint.setColor(colorA);
                canvas.drawRect(r, this.fillPaint);
            }
        } else {
            r.right = this.getWidth() - this.getWeekNumberSpacing();
            r.left = 0;
            this.fillPaint.setColor(colorA);
            canvas.drawRect(r, this.fillPaint);
        }
    }

    protected void initPaints() {
        this.initFillPaint();
        this.initLinePaint();
    }

    /**
     * Whole pixels per day after removing the week-number spacing; integer division drops any
     * remainder.
     */
    protected int getCellWidth() {
        int width = this.getWidth();

        int weekNumberSpacing = this.getWeekNumberSpacing();

        width = width - weekNumberSpacing;

        return width / this.daysPerWeek;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.drawBackground(canvas);

        this.drawGridLines(canvas);
    }

    /**
     * Needs setTimezone, which creates calendar, and setMonth beforehand. A week starting 29
     * March, with April as the month, gives [F,F,F,T,T,T,T].
     */
    public void setLastWeekStartTimeInMillis(long millis) {
        this.lastWeekStart = millis;

        if (this.daysInMonth == null) {
            this.daysInMonth = new boolean[this.daysPerWeek];
        }

        this.calendar.setTimeInMillis(millis);

        for (int i = 0; i < this.daysPerWeek; i++) {
            this.daysInMonth[i] = this.calendar.get(Calendar.MONTH)
                    == this.month ? true : false;
            // Setting DAY_OF_MONTH past the end of the month rolls into the next month, which is
            // what carries the walk across the boundary.
            this.calendar.set(Calendar.DAY_OF_MONTH,
                    this.calendar.get(Calendar.DAY_OF_MONTH) + 1);
        }
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
        this.calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
    }

    public void setIsFullMonth(boolean fullMonth) {
        this.fullMonth = fullMonth;
    }

    public void setIsRTL(boolean isRtl) {
        this.rtl = isRtl;
    }

    public void setMonth(int month) {
        this.month = month;
    }

}
