/*
 * Adds a preference row whose widget area is the circle-color layout; each bind looks up the
 * calendar_color view, keeps it in colorView for callers, and tints its background transparent
 * with SRC_ATOP.
 */
package com.jalvivex.vera.calendarplus.preferences

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View

import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.jalvivex.vera.calendarplus.library.R

class CircleColorPreference(
    context: Context?,
    attrs: AttributeSet?,
) : Preference(context!!, attrs) {

    /**
     * Null until onBindViewHolder runs, and null again after a bind whose row lacks
     * calendar_color.
     */
    var colorView: View? = null

    init {
        widgetLayoutResource = R.layout.preference_circle_color_layout
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        colorView = holder.findViewById(R.id.calendar_color)

        colorView?.let { view ->
            view.background?.let {
                DrawableCompat.setTint(it, Color.TRANSPARENT)
                DrawableCompat.setTintMode(it, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }
}
