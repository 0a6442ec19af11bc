/*
 * Looks up, once at construction, the spinners, the calendars button and the event switches of one
 * configure-screen section under root, and holds them as fields for the screen's code to wire.
 * Each lookup uses requireViewById, so a layout that lacks any of these ids makes the constructor
 * throw IllegalArgumentException instead of leaving a null field.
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
class SettingsBindingSecondary(val root: View) {
    /**
     * The five spinners: alignment, calendar, day-of-week alignment, defaults and week-number
     * standard. No adapter or selection is set here.
     */
    val alignmentSpinner: AppCompatSpinner = root.requireViewById(R.id.alignment_spinner)
    val calendarSpinner: AppCompatSpinner = root.requireViewById(R.id.calendar_spinner)
    val dayOfWeekAlignmentSpinner: AppCompatSpinner = root.requireViewById(R.id.day_of_week_alignment_spinner)
    val defaultsSpinner: AppCompatSpinner = root.requireViewById(R.id.defaults_spinner)
    val weekNumberStandardSpinner: AppCompatSpinner = root.requireViewById(R.id.week_number_standard_spinner)
    val calendarsButton: Button = root.requireViewById(R.id.calendars_button)
    /**
     * Eight switches for which events and event details show. This class only finds them and keeps
     * no checked state of its own.
     */
    val showAllDayEventsSwitch: SwitchCompat = root.requireViewById(R.id.show_all_day_events_switch)
    val showBirthdaysSwitch: SwitchCompat = root.requireViewById(R.id.show_birthdays_switch)
    val showCompletedTasksSwitch: SwitchCompat = root.requireViewById(R.id.show_completed_tasks_switch)
    val showEndTimeSwitch: SwitchCompat = root.requireViewById(R.id.show_end_time_switch)
    val showLocationSwitch: SwitchCompat = root.requireViewById(R.id.show_location_switch)
    val showPastEventsSwitch: SwitchCompat = root.requireViewById(R.id.show_past_events_switch)
    val showTasksSwitch: SwitchCompat = root.requireViewById(R.id.show_tasks_switch)
    val showTimeSwitch: SwitchCompat = root.requireViewById(R.id.show_time_switch)
}
