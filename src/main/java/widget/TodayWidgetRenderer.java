/*
 * Paints a today icon for a widget onto a supplied canvas. It draws the icon bitmap scaled and
 * centred, and the day of month inside it. When the event count is positive it adds a red circle
 * holding the count near the icon's top-right corner. draw takes the sizes and derives scale,
 * badge radius and text sizes into fields, then calls the private draw helpers that read those
 * fields.
 */
package widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.jalvivex.vera.calendarplus.library.R;

import com.android.calendar.CalendarUtils;

import app.theme.DensityHelper;
import app.theme.TextBoundsUtils;

public class TodayWidgetRenderer {
    /**
     * Percentage of the fit-to-widget scale given to the icon; at 80 the icon fills four fifths of
     * the limiting dimension.
     */
    public int scalePercent = 80;
    /**
     * The badge radius is multiplied by sizePercent / 80, so the default of 80 leaves it
     * unchanged.
     */
    public int sizePercent = 80;

    /**
     * These layout fields hold -1 until draw fills them.
     */
    private int widgetWidth = -1;
    private int widgetHeight = -1;
    private BitmapDrawable icon = null;
    private Rect iconSrcRect = null;
    private Rect iconDstRect = null;
    private TextPaint countPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
            | Paint.LINEAR_TEXT_FLAG);
    private TextPaint datePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
            | Paint.LINEAR_TEXT_FLAG);
    private TextPaint circlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
            | Paint.LINEAR_TEXT_FLAG);

    private Rect dateBounds = new Rect();
    private Rect countBounds = new Rect();

    private int count = -1;
    private int dayOfMonth = -1;
    private int dateX = -1;
    private int dateY = -1;

    private int margin = -1;
    private int inset = -1;
    private int iconWidth = -1;
    private int iconHeight = -1;
    private int scaledWidth = -1;
    private int scaledHeight = -1;
    private int textOffset = -1;
    private int circleRadius = -1;
    private float scale = -1;
    private float scaledDensity;

    private final int baseIconSize = 39;

    public boolean showBorder = false;

    /**
     * Added to the icon's vertical position, moving icon, date and badge together; positive values
     * move them down.
     */
    public int offsetY = 0;

    private void drawIcon(Canvas canvas) {
        scaledWidth = (int) (scale * iconWidth);
        scaledHeight = (int) (scale * iconHeight);

        CalendarUtils.getHeaderColor(0);
        textOffset = (int) (scale * baseIconSize);
        // Centres the scaled icon; a widget 200 wide with the icon scaled to 160 gives dateX 20.
        dateX = (widgetWidth - scaledWidth) / 2;
        dateY = (widgetHeight - scaledHeight) / 2 + offsetY;

        iconDstRect.left = dateX;
        iconDstRect.right = dateX + scaledWidth;
        iconDstRect.top = dateY;
        iconDstRect.bottom = dateY + scaledHeight;

        // Multiplies the bitmap's colours by a fixed tint before drawing.
        ColorFilter filter =
                new PorterDuffColorFilter(-1249295,
                        PorterDuff.Mode.MULTIPLY);
        Paint p = new Paint();
        p.setColorFilter(filter);
        canvas.drawBitmap(icon.getBitmap(), iconSrcRect, iconDstRect, p);
    }

    private void drawBadge(Canvas canvas) {
        // A zero or negative count shows no badge, and drawCount applies the same test so circle
        // and number appear together.
        if (count <= 0)
            return;

        circlePaint.setColor(Color.RED);
        canvas.drawCircle(badgeCenterX(), badgeCenterY(), circleRadius, circlePaint);
    }

    private void drawBorder(Canvas canvas) {
        if (!showBorder)
            return;

        float maxWidth = widgetWidth;
        float maxHeight = widgetHeight;

        countPaint.setColor(Color.WHITE);
        canvas.drawLine(0, 0, maxWidth, 0, countPaint);
        canvas.drawLine(maxWidth, 0, maxWidth, maxHeight, countPaint);
        canvas.drawLine(maxWidth, maxHeight, 0, maxHeight, countPaint);
        canvas.drawLine(0, maxHeight, 0, 0, countPaint);
    }

    private void drawDate(Canvas canvas) {
        datePaint.setColor(Color.WHITE);

        // ascent is negative, so it is negated, and adding 0.5 before truncating rounds to the
        // nearest pixel.
        int textAscent = (int) (datePaint.ascent() * -1 + 0.5f);
        int textDescent = (int) (datePaint.descent() + 0.5f);

        // With scaledHeight 100, ascent 30 and descent 8, topSpace is 39 and the baseline lands 61
        // pixels below dateY.
        int topSpace = (scaledHeight - textAscent + textDescent) / 2;

        int textWidth = (int) datePaint.measureText(String.valueOf(dayOfMonth), 0,
                String.valueOf(dayOfMonth).length());
        // Centres the digits horizontally; scaledWidth 160 and text 40 wide give a 60 pixel left
        // gap.
        int leftSpace = (scaledWidth - textWidth) / 2;

        float xPos = dateX + leftSpace;
        float yPos = dateY + (textAscent - textDescent) + topSpace;

        canvas.drawText(String.valueOf(dayOfMonth), xPos, yPos, datePaint);
    }

    private void drawCount(Canvas canvas) {
        if (count <= 0)
            return;

        int x = badgeLeft() + countOffsetX();
        int y = countBaseline() + countOffsetY();
        canvas.drawText(String.valueOf(count), x, y, countPaint);
    }

    /**
     * With icon right edge 190, inset 4, radius 15 and widget width 200, the centre starts at 186,
     * overhangs by 1 and becomes 185.
     */
    private int badgeCenterX() {
        // right, aligned inward by inset
        int centerX = dateX + scaledWidth - inset;

        // if circle is offscreen, nudge it in the other direction
        int offScreenDist = (centerX + circleRadius) - widgetWidth;
        if (offScreenDist > 0)
            centerX -= offScreenDist;

        return centerX;
    }

    /**
     * The centre is clamped against the bottom and top edges.
     */
    private int badgeCenterY() {
        // top, aligned inward by inset
        int centerY = dateY + inset;

        // if circle is offscreen, nudge it in the other direction
        int offScreenDist = (centerY + circleRadius) - widgetHeight;
        if (offScreenDist > 0)
            centerY -= offScreenDist;

        // if circle is off the top, nudge it down
        int offTopDist = circleRadius - centerY;
        // The top check runs last, so a circle taller than the widget stays inside at the top and
        // overhangs the bottom.
        if (offTopDist > 0)
            centerY += offTopDist;

        return centerY;
    }

    private int badgeLeft() {
        return badgeCenterX() - circleRadius;
    }

    private int badgeTop() {
        return badgeCenterY() - circleRadius;
    }

    /**
     * ascent is negative, so ascent -12 with descent 3 gives -9, placing countBaseline 9 pixels
     * below the badge top.
     */
    private int countTextHeight() {
        return (int) (countPaint.ascent() + countPaint.descent());
    }

    private int countBaseline() {
        return badgeTop() - countTextHeight();
    }

    private int countOffsetX() {
        // Cancels the text's left bearing and centres its bound width in the diameter; radius 10
        // with bounds left 1 and width 12 gives (20 - 12 - 1) / 2 = 3.
        int leftAlign = -1 * countBounds.left;
        int centeredAlign = (circleRadius * 2 - countBounds.width() + leftAlign) / 2;
        return centeredAlign;
    }

    private int countOffsetY() {
        // center the count vertically within the badge
        return (circleRadius * 2 - countBounds.height()) / 2;
    }

    /**
     * Uses sizes from the most recent draw; before any draw all three fields are -1 and this
     * returns 1.
     */
    public int getIconTop() {
        return widgetHeight - scaledHeight - circleRadius;
    }

    public void draw(Context context, Canvas canvas, int widgetWidth,
            int widgetHeight, int eventCount, int dayOfMonth) {

        Resources res = context.getResources();

        this.widgetWidth = widgetWidth;
        this.widgetHeight = widgetHeight;

        // The drawable is fetched on every call, but its intrinsic size is read only on the first,
        // while iconSrcRect is still null.
        this.icon = (BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.widget_today_icon);
        this.dayOfMonth = dayOfMonth;

        if (iconSrcRect == null) {
            iconWidth = icon.getIntrinsicWidth();
            iconHeight = icon.getIntrinsicHeight();
            iconSrcRect = new Rect(0, 0, iconWidth, iconHeight);
        }

        if (iconDstRect == null)
            iconDstRect = new Rect();

        // The smaller ratio keeps the icon inside both dimensions before scalePercent applies; a
        // 200x100 widget and 50x50 icon give ratios 4 and 2, so scale is 2 * 0.8 = 1.6.
        float widthScale = (float) this.widgetWidth / (float) iconWidth;
        float heightScale = (float) this.widgetHeight / (float) iconHeight;
        scale = (widthScale > heightScale) ? heightScale : widthScale;
        scale = scale * (scalePercent / 100.0f);
        scaledDensity = res.getDisplayMetrics().scaledDensity;

        int width = (int) (scale * iconWidth);
        double temp = (sizePercent / 80.0f);
        // The radius is 12% of the scaled icon width times sizePercent/80 and scaledDensity/3;
        // width 80 at density 3 with default size gives 9.6, truncated to 9.
        circleRadius = (int) ((double) width * .12 * temp * ((double) scaledDensity)
                / (3.0));
        inset = DensityHelper.dpToPx(context, 2);
        margin = DensityHelper.dpToPx(context, 4);

        datePaint.setTextSize(19 * scaledDensity * scale);
        datePaint.setTextAlign(Paint.Align.LEFT);
        datePaint.setFakeBoldText(true);

        // The count text is 1.6 times the badge radius, truncated to a whole size.
        countPaint.setTextSize((int) (circleRadius * 1.6));
        countPaint.setTextAlign(Paint.Align.LEFT);
        countPaint.setFakeBoldText(true);
        countPaint.setColor(Color.WHITE);

        // count is set before countBounds is measured below, so the bounds match the number
        // drawCount paints.
        this.count = eventCount;
        dateBounds = TextBoundsUtils.getTextBounds(datePaint,
                String.valueOf(dayOfMonth), dateBounds);
        countBounds = TextBoundsUtils.getTextBounds(countPaint,
                String.valueOf(count), countBounds);

        // drawIcon sets dateX, dateY and the scaled size that the following calls read, and the
        // circle is drawn before the count so the digits sit on top.
        drawBorder(canvas);
        drawIcon(canvas);
        drawDate(canvas);
        drawBadge(canvas);
        drawCount(canvas);
    }
}
