package com.jalvivex.widgets.presentation.activities

import listeners.ActivityClickListener
import listeners.CheckedChangeListener
import listeners.ItemSelectedListener
import listeners.SeekBarChangeListener2
import sectionbinding.SettingsBindingSecondary
import sectionbinding.WidgetSettingsBinding
import extrasbinding.SettingsBindingExtras
import activitybinding.ActivitySettingsBinding
import coordinators.MonthByWeekModelCoordinator
import themes.ThemeColors
import permissions.PermissionResultListener

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.jalvivex.widgets.presentation.R

import java.util.TimeZone

/**
 * Covers the String.format call for the migration key, which formats with the default locale.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase :
    AppCompatActivity(),
    PermissionResultListener {
    abstract fun syncPreferences()

    abstract fun onSettingsChanged()

    abstract fun onActivityReady(activity: Activity)

    abstract fun onActivityChanged(
        activity: Activity,
        modelId: Int,
    )

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // Fields
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    var lastAppliedKind: Int = -1

    lateinit var modelCoordinator: MonthByWeekModelCoordinator
    var appWidgetId: Int = 0
    /**
     * When true, both text size seek bars get a maximum of 40 instead of 30. It must be set before
     * setupViews2 runs.
     */
    var extendedRange = false

    /**
     * Set once refreshAll has run from setupViews2.
     */
    var initDone = false
    /**
     * When true, setupViews2 ends with a single refreshAll.
     */
    var initPending = false
    lateinit var binding: ActivitySettingsBinding
    /**
     * Needs at least two entries, because only the first two are used when hasExplicitWidth is
     * false.
     */
    val rangeOptions: Array<String> by lazy { resources.getStringArray(R.array.range_options) }
    val layoutOptions: Array<String> by lazy { this.resources.getStringArray(R.array.event_layouts) }
    /**
     * The calendar spinner's ArrayAdapter keeps this same list, so names added later appear after
     * notifyDataSetChanged.
     */
    val calendarNames: ArrayList<String> by lazy { ArrayList<String>() }
    val alignmentOptions: Array<String> by lazy { this.resources.getStringArray(R.array.month_layout) }
    val colorSchemeOptions: Array<String> by lazy { this.resources.getStringArray(R.array.color_schemes) }
    val tertiaryOptions: Array<String> by lazy { this.resources.getStringArray(R.array.highlight_colors) }
    /**
     * Holds all time zone IDs known to the runtime, fetched once on first use by the timezone
     * spinner.
     */
    val lazyTimezone: Array<String> by lazy { TimeZone.getAvailableIDs() }
    val lazyDefaults: Array<String> by lazy { this.resources.getStringArray(R.array.defaults_options) }
    val lazyHolder by lazy { Any() }

    var cellHeight = 0

    val DATA_LOCK = Any()

    val modelHelper: Any = Any()

    val colorPrefsLazy: Array<String> by lazy { resources.getStringArray(R.array.widget_color_opacity) }

    open fun setupViews2() {
        (binding.colorSection as WidgetSettingsBinding).colorPrefsSpinner.adapter =
            createSpinnerAdapter(colorPrefsLazy)
        val colorSchemes = resources.getStringArray(R.array.color_schemes)
        (binding.colorSection as WidgetSettingsBinding).colorSchemeSpinner.adapter =
            createSpinnerAdapter(colorSchemes)

        (binding.layoutSection as SettingsBindingSecondary).alignmentSpinner.adapter =
            createSpinnerAdapter(alignmentOptions)
        val todayHighlightTypes = resources.getStringArray(R.array.today_highlight_type)
        (binding.colorSection as WidgetSettingsBinding).todayHighlightTypeSpinner.adapter =
            createSpinnerAdapter(todayHighlightTypes)

        (binding.colorSection as WidgetSettingsBinding).colorSchemeOptionsSpinner.adapter =
            createSpinnerAdapter(colorSchemeOptions)

        ((binding.extrasSection as SettingsBindingExtras).timezoneSpinner as AppCompatSpinner).adapter =
            createSpinnerAdapter(lazyTimezone)
        ((binding.extrasSection as SettingsBindingExtras).tertiarySpinner as AppCompatSpinner).adapter =
            createSpinnerAdapter(tertiaryOptions)

        // The limit is set before bindSettings so that a stored text size above 30 is not clamped
        // by the seek bar when extendedRange is true.
        if (extendedRange) {
            (binding.colorSection as WidgetSettingsBinding).eventTextSizeSeekBar.max = 40
            (binding.colorSection as WidgetSettingsBinding).dateTextSizeSeekBar.max = 40
        } else {
            (binding.colorSection as WidgetSettingsBinding).eventTextSizeSeekBar.max = 30
            (binding.colorSection as WidgetSettingsBinding).dateTextSizeSeekBar.max = 30
        }
        (binding.colorSection as WidgetSettingsBinding).paddingSeekBar.max = 50

        (binding.colorSection as WidgetSettingsBinding).maxLinesSeekBar.max = 7

        // Without an explicit width only the first two range options are offered
        val options =
            if (hasExplicitWidth()) {
                rangeOptions
            } else {
                // Copies entries 0 and 1 only, so rangeOptions must hold at least two entries.
                // With five range options, the spinner offers two.
                val lazyRange = arrayOfNulls<String>(2)
                for (i in 0..1) {
                    lazyRange[i] = rangeOptions[i]
                }
                // The loop fills every slot, so the cast leaves no null in the array.
                @Suppress("UNCHECKED_CAST")
                lazyRange as Array<String>
            }
        ((binding.extrasSection as SettingsBindingExtras).rangeSpinner as AppCompatSpinner).adapter =
            createSpinnerAdapter(options)

        (binding.layoutSection as SettingsBindingSecondary).defaultsSpinner.adapter =
            createSpinnerAdapter(lazyDefaults)

        val dayOfWeekAlignments = resources.getStringArray(R.array.day_of_week_alignment)
        (binding.layoutSection as SettingsBindingSecondary).dayOfWeekAlignmentSpinner.adapter =
            createSpinnerAdapter(dayOfWeekAlignments)

        val weekNumberStandards = resources.getStringArray(R.array.week_number_standard)
        (binding.layoutSection as SettingsBindingSecondary).weekNumberStandardSpinner.adapter =
            createSpinnerAdapter(weekNumberStandards)
        (binding.layoutSection as SettingsBindingSecondary).weekNumberStandardSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 12)

        val calendarAdapter =
            ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                calendarNames,
            )
        // The closed spinner uses the plain item layout, and the open list uses the dropdown
        // layout.
        calendarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (binding.layoutSection as SettingsBindingSecondary).calendarSpinner.adapter = calendarAdapter

        // Mark the colors as migrated when no custom colors are set yet
        if (getThemeVo().customBackgroundColor == Int.MIN_VALUE && getThemeVo().customTextColor == Int.MIN_VALUE) {
            // For appWidgetId 7 the key is "appwidget7_color_migrated", so each widget keeps its
            // own flag.
            val migrationKey = String.format("appwidget%d_color_migrated", appWidgetId)
            // Writes only when the flag is not yet true, so repeated opens leave the prefs
            // untouched.
            if (!getWidgetPrefs().getBoolean(migrationKey, false)) {
                val editor = getWidgetPrefs().edit()
                editor.putBoolean(migrationKey, true)
                editor.apply()
            }
        }

        // Adapters and seek bar limits are set above so the stored values can be selected.
        // Listeners are attached only below, so binding these values does not pass through any of
        // the change listeners.
        bindSettings(getOriginal())

        // findViewById returns null when the layout has no save button, and then no listener is
        // set.
        findViewById<Button>(R.id.save_button)?.setOnClickListener(ActivityClickListener(this, 0))

        // Ids are counted per listener class. Ids 23 to 26 occur below for both
        // ActivityClickListener and CheckedChangeListener, so an id is unique only within one
        // class.
        val actionListener = ActivityClickListener(this, 1)
        (binding.actionButton as AppCompatButton).setOnClickListener(actionListener)

        (binding.layoutSection as SettingsBindingSecondary).alignmentSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 2)
        (binding.layoutSection as SettingsBindingSecondary).calendarSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 3)
        (binding.layoutSection as SettingsBindingSecondary).defaultsSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 4)
        (binding.layoutSection as SettingsBindingSecondary).dayOfWeekAlignmentSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 5)

        (binding.layoutSection as SettingsBindingSecondary).showAllDayEventsSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 22))
        (binding.layoutSection as SettingsBindingSecondary).showPastEventsSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 23))
        (binding.layoutSection as SettingsBindingSecondary).showLocationSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 24))
        (binding.layoutSection as SettingsBindingSecondary).showTimeSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 25))
        (binding.layoutSection as SettingsBindingSecondary).showEndTimeSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 26))

        (binding.layoutSection as SettingsBindingSecondary).calendarsButton
            .setOnClickListener(ActivityClickListener(this, 23))

        ((binding.extrasSection as SettingsBindingExtras).widgetBackgroundButton as MaterialButton)
            .setOnClickListener(ActivityClickListener(this, 24))
        ((binding.extrasSection as SettingsBindingExtras).widgetTextButton as MaterialButton)
            .setOnClickListener(ActivityClickListener(this, 25))

        (binding.colorSection as WidgetSettingsBinding).textColorButton
            .setOnClickListener(ActivityClickListener(this, 26))
        (binding.colorSection as WidgetSettingsBinding).boldTextSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 27))

        (binding.colorSection as WidgetSettingsBinding).colorPrefsSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 6)
        (binding.colorSection as WidgetSettingsBinding).colorSchemeSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 9)
        (binding.colorSection as WidgetSettingsBinding).textSizeSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 10)

        (binding.colorSection as WidgetSettingsBinding).backgroundColorButton
            .setOnClickListener(ActivityClickListener(this, 2))
        (binding.colorSection as WidgetSettingsBinding).headerColorButton
            .setOnClickListener(ActivityClickListener(this, 12))
        (binding.colorSection as WidgetSettingsBinding).headerTextColorButton
            .setOnClickListener(ActivityClickListener(this, 13))
        (binding.colorSection as WidgetSettingsBinding).dateTextColorButton
            .setOnClickListener(ActivityClickListener(this, 14))
        (binding.colorSection as WidgetSettingsBinding).weekendColorButton
            .setOnClickListener(ActivityClickListener(this, 15))
        (binding.colorSection as WidgetSettingsBinding).saturdayColorButton
            .setOnClickListener(ActivityClickListener(this, 16))
        (binding.colorSection as WidgetSettingsBinding).sundayColorButton
            .setOnClickListener(ActivityClickListener(this, 17))
        (binding.colorSection as WidgetSettingsBinding).weekNumberColorButton
            .setOnClickListener(ActivityClickListener(this, 18))
        (binding.colorSection as WidgetSettingsBinding).weekNumberBackgroundColorButton
            .setOnClickListener(ActivityClickListener(this, 19))
        (binding.colorSection as WidgetSettingsBinding).gridLineColorButton
            .setOnClickListener(ActivityClickListener(this, 20))
        (binding.colorSection as WidgetSettingsBinding).otherMonthColorButton
            .setOnClickListener(ActivityClickListener(this, 3))
        (binding.colorSection as WidgetSettingsBinding).eventTextColorButton
            .setOnClickListener(ActivityClickListener(this, 4))
        (binding.colorSection as WidgetSettingsBinding).eventBackgroundColorButton
            .setOnClickListener(ActivityClickListener(this, 5))
        (binding.colorSection as WidgetSettingsBinding).holidayColorButton
            .setOnClickListener(ActivityClickListener(this, 6))
        (binding.colorSection as WidgetSettingsBinding).dayOfWeekColorButton
            .setOnClickListener(ActivityClickListener(this, 7))
        (binding.colorSection as WidgetSettingsBinding).borderColorButton
            .setOnClickListener(ActivityClickListener(this, 8))
        (binding.colorSection as WidgetSettingsBinding).selectedDayColorButton
            .setOnClickListener(ActivityClickListener(this, 9))
        (binding.colorSection as WidgetSettingsBinding).todayTextColorButton
            .setOnClickListener(ActivityClickListener(this, 10))

        (binding.colorSection as WidgetSettingsBinding).fontFamilySpinner.onItemSelectedListener =
            ItemSelectedListener(this, 7)
        (binding.colorSection as WidgetSettingsBinding).todayHighlightTypeSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 8)

        (binding.colorSection as WidgetSettingsBinding).todayHighlightColorButton
            .setOnClickListener(ActivityClickListener(this, 11))

        (binding.colorSection as WidgetSettingsBinding).maxLinesSeekBar
            .setOnSeekBarChangeListener(SeekBarChangeListener2(this, 0))
        (binding.colorSection as WidgetSettingsBinding).transparencySeekBar
            .setOnSeekBarChangeListener(SeekBarChangeListener2(this, 1))
        (binding.colorSection as WidgetSettingsBinding).paddingSeekBar
            .setOnSeekBarChangeListener(SeekBarChangeListener2(this, 2))
        (binding.colorSection as WidgetSettingsBinding).eventTextSizeSeekBar
            .setOnSeekBarChangeListener(SeekBarChangeListener2(this, 3))
        (binding.colorSection as WidgetSettingsBinding).dateTextSizeSeekBar
            .setOnSeekBarChangeListener(SeekBarChangeListener2(this, 4))

        (binding.colorSection as WidgetSettingsBinding).showHeaderSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 0))
        (binding.colorSection as WidgetSettingsBinding).showWeekNumberSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 1))
        (binding.colorSection as WidgetSettingsBinding).showBorderSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 2))
        (binding.colorSection as WidgetSettingsBinding).showGridLinesSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 3))
        (binding.colorSection as WidgetSettingsBinding).showDayOfWeekSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 4))
        (binding.colorSection as WidgetSettingsBinding).customEventTextSizeSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 5))
        (binding.colorSection as WidgetSettingsBinding).customDateTextSizeSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 6))
        (binding.colorSection as WidgetSettingsBinding).showWeekendColorSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 7))
        (binding.colorSection as WidgetSettingsBinding).showHolidaysSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 8))
        (binding.colorSection as WidgetSettingsBinding).showOtherMonthDaysSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 9))
        (binding.colorSection as WidgetSettingsBinding).showDeclinedEventsSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 10))

        (binding.layoutSection as SettingsBindingSecondary).showCompletedTasksSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 11))
        (binding.layoutSection as SettingsBindingSecondary).showTasksSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 12))
        (binding.layoutSection as SettingsBindingSecondary).showBirthdaysSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 13))

        (binding.colorSection as WidgetSettingsBinding).darkModeSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 14))
        (binding.colorSection as WidgetSettingsBinding).todayBoldSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 15))
        (binding.colorSection as WidgetSettingsBinding).shadowSwitch
            .setOnCheckedChangeListener(CheckedChangeListener(this, 16))

        (binding.colorSection as WidgetSettingsBinding).colorSchemeOptionsSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 11)

        ((binding.extrasSection as SettingsBindingExtras).transparentBackgroundSwitch as MaterialSwitch)
            .setOnCheckedChangeListener(CheckedChangeListener(this, 17))
        ((binding.extrasSection as SettingsBindingExtras).roundedCornersSwitch as MaterialSwitch)
            .setOnCheckedChangeListener(CheckedChangeListener(this, 18))
        ((binding.extrasSection as SettingsBindingExtras).showTitleSwitch as MaterialSwitch)
            .setOnCheckedChangeListener(CheckedChangeListener(this, 19))

        ((binding.extrasSection as SettingsBindingExtras).startDayText as TextView)
            .setOnClickListener(ActivityClickListener(this, 21))
        ((binding.extrasSection as SettingsBindingExtras).endDayText as TextView)
            .setOnClickListener(ActivityClickListener(this, 22))

        ((binding.extrasSection as SettingsBindingExtras).timezoneSpinner as AppCompatSpinner).onItemSelectedListener =
            ItemSelectedListener(this, 0)
        ((binding.extrasSection as SettingsBindingExtras).tertiarySpinner as AppCompatSpinner).onItemSelectedListener =
            ItemSelectedListener(this, 1)

        ((binding.extrasSection as SettingsBindingExtras).showAddButtonSwitch as MaterialSwitch)
            .setOnCheckedChangeListener(CheckedChangeListener(this, 20))
        ((binding.extrasSection as SettingsBindingExtras).showSettingsButtonSwitch as MaterialSwitch)
            .setOnCheckedChangeListener(CheckedChangeListener(this, 21))

        // refreshAll runs here at most once per activity. initDone is set before the call, so a
        // nested or later call of setupViews2 skips it, and nothing is refreshed here unless
        // initPending was set beforehand.
        if (initPending && !initDone) {
            initDone = true
            refreshAll()
        }
    }

    // Applies the preset colors of the selected theme
    fun applyWidgetSettings() {
        // themeIndex must be a valid index into all nine ThemeColors arrays read here.
        val todayColor = ThemeColors.todayColors[getThemeVo().themeIndex]
        val backgroundColor = ThemeColors.backgroundColors[getThemeVo().themeIndex]
        val headerColor = ThemeColors.headerColors[getThemeVo().themeIndex]
        val dateTextColor = ThemeColors.dateTextColors[getThemeVo().themeIndex]
        val weekendTextColor = ThemeColors.weekendTextColors[getThemeVo().themeIndex]
        val gridColor = ThemeColors.gridColors[getThemeVo().themeIndex]
        val eventColor = ThemeColors.eventColors[getThemeVo().themeIndex]
        val eventTextColor = ThemeColors.eventTextColors[getThemeVo().themeIndex]
        val todayTextColor = ThemeColors.todayTextColors[getThemeVo().themeIndex]

        val themeHolder = getThemeHolder()
        // The copy replaces only the listed colors and keeps every other field. The grid color is
        // used for both the horizontal and the vertical lines.
        val vo =
            getThemeVo().copy(
                backgroundColor = backgroundColor,
                headerColor = headerColor,
                dateTextColor = dateTextColor,
                weekendTextColor = weekendTextColor,
                eventColor = eventColor,
                eventTextColor = eventTextColor,
                horizontalLineColor = gridColor,
                verticalLineColor = gridColor,
                todayColor = todayColor,
                todayTextColor = todayTextColor,
            )
        themeHolder.settingsFlow.publish(vo)
        // primaryColor is not among the copied fields, so it is the same value before and after
        // the publish.
        updatePaintColors(getThemeVo().primaryColor)
        applyColorFilters()
    }
}
