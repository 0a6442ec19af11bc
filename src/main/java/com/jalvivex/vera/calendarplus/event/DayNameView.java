/*
 * Draws one label centred horizontally. When marked as a week header, it first fills a background
 * that covers the whole view. The text baseline is computed on the first draw that has text and is
 * then cached in textY. Setters store the new colour, size or text and invalidate the view so it
 * redraws.
 */
package com.jalvivex.vera.calendarplus.event;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import f4.EdgeToEdgeHelper;

public class DayNameView extends View {
    public RectF bounds = new RectF();
    public boolean isWeekHeader;
    public String text;
    public Rect textBounds;
    public int textColor;
    public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means the baseline is not yet computed. Nothing resets it, so later text or size changes
     * reuse the first baseline.
     */
    public int textY = -1;
    public Paint weekHeaderPaint;
    public int textSize;

    public DayNameView(Context context) {
        super(context);
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getTextSize() {
        return this.textSize;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rectF = this.bounds;
        rectF.set(0.0f, 0.0f, getWidth(), getHeight());
        if (this.isWeekHeader) {
            // Drawn before the text, beneath it.
            canvas.drawRect(rectF, this.weekHeaderPaint);
        }
        if (!TextUtils.isEmpty(this.text)) {
            Paint paint = this.textPaint;
            paint.setColor(this.textColor);
            // Left x that centres the text. For a width of 100 and a measured text width of 41.2,
            // the ceiling is 42, giving (100 - 42) / 2 = 29.
            int width = (getWidth() - ((int) Math.ceil(paint.measureText(this.text)))) / 2;
            if (this.textY == -1) {
                // Baseline that centres the text vertically
                Rect rect = new Rect();
                this.textBounds = rect;
                EdgeToEdgeHelper.getTextBounds(paint, this.text, rect);
                this.textBounds = rect;
                // bounds.top is negative, above the baseline. For a height of 60 and bounds with
                // top -30 and height 40: (60 - 40) / 2 + 30 = 40, which puts the glyphs from 10 to
                // 50.
                this.textY = ((getHeight() - this.textBounds.height()) / 2) - this.textBounds.top;
            }
            canvas.drawText(this.text, width, this.textY, paint);
        }
    }

    public void setIsWeekHeader(boolean z) {
        this.isWeekHeader = z;
        // The paint is created only when the flag is turned on, with Paint's default black colour.
        // weekHeaderPaint stays null otherwise, and onDraw reads it only while isWeekHeader is
        // true.
        if (z) {
            Paint paint = new Paint();
            this.weekHeaderPaint = paint;
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * The argument is ignored and nothing is redrawn.
     */
    public void setShowStroke(boolean z) {
    }

    public void setText(String str) {
        String str2 = this.text;
        // Redraws only when the text actually changes. A null current text always counts as a
        // change.
        if (str2 == null || (str2 != null && !str2.equals(str))) {
            this.text = str;
            invalidate();
        }
    }

    public void setTextColor(int i) {
        this.textColor = i;
        invalidate();
    }

    public void setTextSize(int i) {
        this.textSize = i;
        this.textPaint.setTextSize(i);
        invalidate();
    }
}
