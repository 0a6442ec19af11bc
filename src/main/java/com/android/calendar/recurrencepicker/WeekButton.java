/*
 * A toggle button that makes itself square: after the toggle button's own measurement, the longer
 * side is cut down to the shorter one unless the parent fixed that side exactly. A static setter
 * records one suggested width that all instances share.
 */
package com.android.calendar.recurrencepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatToggleButton;

public class WeekButton extends AppCompatToggleButton {
  private static int suggestedWidth = 0;

  public WeekButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public WeekButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int height = getMeasuredHeight();
    int width = getMeasuredWidth();
    // Keep the button square by shrinking the longer side, unless that side is measured exactly
    if ((height > 0) && (width > 0)) {
      if (width < height) {
        if (View.MeasureSpec.getMode(heightMeasureSpec)
          != View.MeasureSpec.EXACTLY) {
          height = width;
        }
      } else if (height < width) {
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY) {
          width = height;
        }
      }
    }
    // Always reached, so a zero side or an exactly-specified longer side keeps the superclass
    // size; for example, 48x60 with a non-exact height spec becomes 48x48.
    setMeasuredDimension(width, height);
  }

  public static void setSuggestedWidth(int suggestedWidth) {
    WeekButton.suggestedWidth = suggestedWidth;
  }
}
