/*
 * An image view that shows the platform's dark horizontal divider, stretched by FIT_XY across the
 * full width at its own height, for use as a horizontal rule in a LinearLayout.
 */
package com.jalvivex.vera.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class HRule extends AppCompatImageView {

  public HRule(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setImageResource(android.R.drawable.divider_horizontal_dark);
    setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setScaleType(ScaleType.FIT_XY);
  }
}
