/*
 * Preference row that shows a colour swatch in its widget area and keeps the colour in a field.
 * The colour can be set before or after binding: setColor saves it and pushes it to any bound
 * panel, and onBindViewHolder pushes the saved colour to the new panel view.
 */
package com.jalvivex.vera.calendarplus.preferences;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.jalvivex.vera.calendarplus.library.R;

public class ColorPanelPreference extends Preference {

    @ColorInt
    private int color;
    /**
     * Holds the panel from the latest bind and stays null until the first bind, so both setColor
     * and onBindViewHolder check for null.
     */
    private ColorPanelView colorPanelView;

    public ColorPanelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor sets the same widget layout, which is what supplies the color_panel
        // view looked up when binding.
        setWidgetLayoutResource(R.layout.preference_colorpanel_layout);
    }

    public ColorPanelPreference(Context context, AttributeSet attrs,
                                int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setWidgetLayoutResource(R.layout.preference_colorpanel_layout);
    }

    public ColorPanelPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_colorpanel_layout);
    }

    public int getColor() {
        return color;
    }

    /**
     * The saved value survives rebinding; without it, a recycled row would show whatever colour
     * its reused view held last.
     */
    public void setColor(int color) {
        this.color = color;

        if (colorPanelView != null) {
            colorPanelView.setColor(color);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The lookup runs on each bind because the holder's views may be recycled and the previous
        // panel may no longer belong to this row.
        colorPanelView = (ColorPanelView) holder.findViewById(R.id.color_panel);
        if (colorPanelView != null) {
            colorPanelView.setColor(color);
        }
    }
}
