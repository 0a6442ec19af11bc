// Stand-in for ColorPickerSwatch of the Android colour picker library (com.android.colorpicker), which no registry serves.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** One round colour cell of a palette, with a check mark when it is the selected colour. */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final View swatch;
    private final TextView checkmark;
    private final OnColorSelectedListener listener;
    private int color;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.listener = listener;
        swatch = new View(context);
        addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        checkmark = new TextView(context);
        // A text tick takes the place of the library's check-mark image, and the colour circle
        // lacks the pressed-state darkening that the library's drawable gives.
        checkmark.setText("\u2713");
        checkmark.setTextColor(0xFFFFFFFF);
        checkmark.setGravity(Gravity.CENTER);
        checkmark.setVisibility(checked ? VISIBLE : GONE);
        addView(checkmark, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setColor(color);
        setOnClickListener(this);
    }

    protected void setColor(int color) {
        this.color = color;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        swatch.setBackground(circle);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
