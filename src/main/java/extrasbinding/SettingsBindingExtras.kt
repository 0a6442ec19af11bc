/*
 * Each property finds its view once, when the object is built, through requireViewById, which
 * throws if root has no view with that id. So every id below must be in the section's layout
 * before construction, and later reads cost nothing.
 */
package extrasbinding

import afzkl.development.colorpickerview.view.ColorPanelView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.jalvivex.widgets.presentation.R

/** The views of one section of the month-by-week configure screen, looked up in its container. */
class SettingsBindingExtras(val root: View) {
    /**
     * The lookups run in declaration order, and the first missing id stops construction.
     */
    val presetSpinner: AppCompatSpinner = root.requireViewById(R.id.preset_spinner)
    val rangeSpinner: AppCompatSpinner = root.requireViewById(R.id.range_spinner)
    val tertiarySpinner: AppCompatSpinner = root.requireViewById(R.id.tertiary_spinner)
    val timezoneSpinner: AppCompatSpinner = root.requireViewById(R.id.timezone_spinner)
    val startDayText: TextView = root.requireViewById(R.id.start_day_text)
    val endDayText: TextView = root.requireViewById(R.id.end_day_text)
    /**
     * Both buttons are typed as MaterialButton, so a plain Button under these ids fails the cast
     * when the object is built.
     */
    val widgetBackgroundButton: MaterialButton = root.requireViewById(R.id.widget_background_button)
    val widgetTextButton: MaterialButton = root.requireViewById(R.id.widget_text_button)
    /**
     * The switches are MaterialSwitch. A SwitchCompat or other view under one of these ids throws
     * ClassCastException at construction.
     */
    val roundedCornersSwitch: MaterialSwitch = root.requireViewById(R.id.rounded_corners_switch)
    val showAddButtonSwitch: MaterialSwitch = root.requireViewById(R.id.show_add_button_switch)
    val showSettingsButtonSwitch: MaterialSwitch = root.requireViewById(R.id.show_settings_button_switch)
    val showTitleSwitch: MaterialSwitch = root.requireViewById(R.id.show_title_switch)
    val transparentBackgroundSwitch: MaterialSwitch = root.requireViewById(R.id.transparent_background_switch)
}
