/*
 * Looks up, once at construction, the colour buttons, spinners, seek bars and switches of the look
 * section of the month-by-week configure screen under root, and exposes them as fields for the
 * screen's code. Properties initialise in declaration order, so the first id missing from the
 * layout stops construction there with the IllegalArgumentException that requireViewById throws.
 * No listener, adapter or value is set here, and the class holds no state beyond these references
 * and root.
 */
package sectionbinding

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
class WidgetSettingsBinding(val root: View) {
    /**
     * Twenty colour buttons, one for each colourable part of the grid, from the background and
     * border down to weekends. Each is a plain Button here, so any colour swatch it shows has to
     * be drawn onto it by the code that uses this binding.
     */
    val backgroundColorButton: Button = root.requireViewById(R.id.background_color_button)
    val borderColorButton: Button = root.requireViewById(R.id.border_color_button)
    val dateTextColorButton: Button = root.requireViewById(R.id.date_text_color_button)
    val dayOfWeekColorButton: Button = root.requireViewById(R.id.day_of_week_color_button)
    val eventBackgroundColorButton: Button = root.requireViewById(R.id.event_background_color_button)
    val eventTextColorButton: Button = root.requireViewById(R.id.event_text_color_button)
    val gridLineColorButton: Button = root.requireViewById(R.id.grid_line_color_button)
    val headerColorButton: Button = root.requireViewById(R.id.header_color_button)
    val headerTextColorButton: Button = root.requireViewById(R.id.header_text_color_button)
    val holidayColorButton: Button = root.requireViewById(R.id.holiday_color_button)
    val otherMonthColorButton: Button = root.requireViewById(R.id.other_month_color_button)
    val saturdayColorButton: Button = root.requireViewById(R.id.saturday_color_button)
    val selectedDayColorButton: Button = root.requireViewById(R.id.selected_day_color_button)
    val sundayColorButton: Button = root.requireViewById(R.id.sunday_color_button)
    val textColorButton: Button = root.requireViewById(R.id.text_color_button)
    val todayHighlightColorButton: Button = root.requireViewById(R.id.today_highlight_color_button)
    val todayTextColorButton: Button = root.requireViewById(R.id.today_text_color_button)
    val weekNumberBackgroundColorButton: Button = root.requireViewById(R.id.week_number_background_color_button)
    val weekNumberColorButton: Button = root.requireViewById(R.id.week_number_color_button)
    val weekendColorButton: Button = root.requireViewById(R.id.weekend_color_button)
    /**
     * Six spinners that choose between fixed options: the colour preferences, the colour scheme
     * and its options, the font family, the text size, and how today is highlighted.
     */
    val colorPrefsSpinner: AppCompatSpinner = root.requireViewById(R.id.color_prefs_spinner)
    val colorSchemeOptionsSpinner: AppCompatSpinner = root.requireViewById(R.id.color_scheme_options_spinner)
    val colorSchemeSpinner: AppCompatSpinner = root.requireViewById(R.id.color_scheme_spinner)
    val fontFamilySpinner: AppCompatSpinner = root.requireViewById(R.id.font_family_spinner)
    val textSizeSpinner: AppCompatSpinner = root.requireViewById(R.id.text_size_spinner)
    val todayHighlightTypeSpinner: AppCompatSpinner = root.requireViewById(R.id.today_highlight_type_spinner)
    /**
     * Seek bars for numeric values: date and event text size, maximum lines, padding and
     * transparency. Their ranges come from the layout, not from this class.
     */
    val dateTextSizeSeekBar: SeekBar = root.requireViewById(R.id.date_text_size_seek_bar)
    val eventTextSizeSeekBar: SeekBar = root.requireViewById(R.id.event_text_size_seek_bar)
    val maxLinesSeekBar: SeekBar = root.requireViewById(R.id.max_lines_seek_bar)
    val paddingSeekBar: SeekBar = root.requireViewById(R.id.padding_seek_bar)
    val transparencySeekBar: SeekBar = root.requireViewById(R.id.transparency_seek_bar)
    /**
     * The field name stands as it is in the layout id seek_bar. Nothing in this class ties it to a
     * particular setting.
     */
    val seekBar: SeekBar = root.requireViewById(R.id.seek_bar)
    /**
     * Fifteen on/off switches for text style, custom text sizes, dark mode, shadow, border and the
     * parts of the grid that show.
     */
    val boldTextSwitch: SwitchCompat = root.requireViewById(R.id.bold_text_switch)
    val customDateTextSizeSwitch: SwitchCompat = root.requireViewById(R.id.custom_date_text_size_switch)
    val customEventTextSizeSwitch: SwitchCompat = root.requireViewById(R.id.custom_event_text_size_switch)
    val darkModeSwitch: SwitchCompat = root.requireViewById(R.id.dark_mode_switch)
    val shadowSwitch: SwitchCompat = root.requireViewById(R.id.shadow_switch)
    val showBorderSwitch: SwitchCompat = root.requireViewById(R.id.show_border_switch)
    val showDayOfWeekSwitch: SwitchCompat = root.requireViewById(R.id.show_day_of_week_switch)
    val showDeclinedEventsSwitch: SwitchCompat = root.requireViewById(R.id.show_declined_events_switch)
    val showGridLinesSwitch: SwitchCompat = root.requireViewById(R.id.show_grid_lines_switch)
    val showHeaderSwitch: SwitchCompat = root.requireViewById(R.id.show_header_switch)
    val showHolidaysSwitch: SwitchCompat = root.requireViewById(R.id.show_holidays_switch)
    val showOtherMonthDaysSwitch: SwitchCompat = root.requireViewById(R.id.show_other_month_days_switch)
    val showWeekNumberSwitch: SwitchCompat = root.requireViewById(R.id.show_week_number_switch)
    val showWeekendColorSwitch: SwitchCompat = root.requireViewById(R.id.show_weekend_color_switch)
    val todayBoldSwitch: SwitchCompat = root.requireViewById(R.id.today_bold_switch)
}
