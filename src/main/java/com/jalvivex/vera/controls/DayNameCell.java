/*
 * Draws one day-name cell of a calendar header: bold text centred both ways at a size taken from a
 * dimension resource, over a solid fill when the cell is marked as a week header. onDraw runs the
 * fill, text and overlay steps in turn, and subclasses can override each of them.
 */
package com.jalvivex.vera.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.jalvivex.R;

import app.theme.TextBoundsUtils;

public class DayNameCell extends View {

  private int textColor;
  private int textSize;

  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
  Paint strokePaint = new Paint();
  /**
   * Stays null until setIsWeekHeader(true); drawHeaderFill only uses it while that flag is set.
   */
  Paint fillPaint = null;
  private RectF bounds = new RectF();

  Path clipPath = new Path();
  private boolean showStroke = true;
  private String text;
  /**
   * -1 marks the baseline as not yet measured; drawText computes it on the first draw that has
   * text and reuses it after that.
   */
  private int textY = -1;
  Rect textBounds = null;

  private boolean isWeekHeader = false;

  public DayNameCell(Context contextInput) {
    super(contextInput);
    initPaints();
  }

  private void initPaints() {

    // LinePaint
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(1f);
    strokePaint.setColor(0xffe8e8e8);

    textSize = getResources().getDimensionPixelSize(R.dimen.day_of_week_size);
    // Text color
    textPaint.setTextSize(textSize);
    textPaint.setFakeBoldText(true);
    textColor = Color.GRAY;
  }

  protected void drawHeaderFill(Canvas c) {
    if (isWeekHeader) {
      c.drawRect(bounds, fillPaint);
    }
  }

  /**
   * Empty hook, drawn last, for subclasses to paint over the text.
   */
  protected void drawOverlay(Canvas c) {

  }

  protected void drawText(Canvas c) {
    if (TextUtils.isEmpty(text)) return;
    textPaint.setColor(textColor);

    final int textWidth = (int) Math.ceil(textPaint.measureText(text));
    // Centres the text: in a cell 100 px wide with text 30 px wide, x is (100 - 30) / 2 = 35.
    final int x = (getWidth() - textWidth) / 2;

    if (textY == -1) {
      textBounds = new Rect();
      textBounds = TextBoundsUtils.getTextBounds(textPaint, text, textBounds);
      // The top of the returned bounds is negative above the baseline, so subtracting it moves the
      // baseline down; in a cell 40 px high with bounds from -12 to 0, textY is (40 - 12) / 2 + 12
      // = 26.
      textY = (getHeight() - textBounds.height()) / 2 - textBounds.top;
    }
    c.drawText(text, x, textY, textPaint);
  }

  /**
   * Later steps paint over earlier ones, so the header fill is drawn first, beneath the text and overlay.
   */
  @Override protected void onDraw(Canvas c) {
    super.onDraw(c);

    // Reset on every draw so that the header fill matches the current size.
    bounds.set(0, 0, getWidth(), getHeight());

    // draw weekheader background color
    drawHeaderFill(c);

    // draw some text
    drawText(c);

    // draw some extra graphics
    drawOverlay(c);
  }

  public void setIsWeekHeader(boolean isWeekHeader) {
    this.isWeekHeader = isWeekHeader;
    if (isWeekHeader) {
      fillPaint = new Paint();
      fillPaint.setStyle(Paint.Style.FILL);
    }
  }

  public void setText(String text) {
    // Redraws only when the stored text is null or differs, so setting the same non-null text
    // again causes no invalidate.
    if (this.text == null || this.text != null && !this.text.equals(text)) {
      this.text = text;
      invalidate();
    }
  }

  public void setTextColor(int color) {
    this.textColor = color;
    invalidate();
  }

  public void setTextSize(int size) {
    this.textSize = size;
    textPaint.setTextSize(size);
    invalidate();
  }

  public int getTextColor() {
    return textColor;
  }

  public int getTextSize() {
    return textSize;
  }

  public void setShowStroke(boolean b) {
    showStroke = b;
  }
}
