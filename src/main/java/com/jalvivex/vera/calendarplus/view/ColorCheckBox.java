/*
 * A checkbox whose button tint can be set to a single color at runtime. setColorFilter builds a
 * two-state color list that maps both the disabled and the enabled state to that color, so the box
 * looks the same either way.
 */
package com.jalvivex.vera.calendarplus.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class ColorCheckBox extends AppCompatCheckBox {
    /**
     * Holds Integer.MIN_VALUE until setColorFilter stores a real color.
     */
    private int tintColor = Integer.MIN_VALUE;

    public ColorCheckBox(Context context, AttributeSet attrs) {
        // Passes the theme's checkbox style attribute, so the platform checkbox styling is kept.
        this(context, attrs, androidx.appcompat.R.attr.checkboxStyle);
    }

    public ColorCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColorFilter(int color) {
        this.tintColor = color;

        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                // -- colors for each state above, needs to match with the number of states above
                new int[]{
                        this.tintColor, //disabled
                        this.tintColor  //enabled
                }
        );
        this.setSupportButtonTintList(colorStateList);
    }
}
