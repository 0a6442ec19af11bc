package com.jalvivex.widgets.presentation.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import databinding.ActivitySettingsBinding
import icons.IconResolver
import listeners.PermissionResultListener
import settings.MonthByWeekSettings
import kotlin.math.ceil

/**
 * Silences the default-locale lint check for the whole class.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(), PermissionResultListener {
    /**
     * Lazy because resources and colors can only be read once the activity has a context, not
     * while the property is initialised. getDimension returns pixels as a float, and toInt
     * truncates it.
     */
    protected val lazyDefaults = lazy {
        MonthByWeekDefaultSettings(
            widgetBgColor = ContextCompat.getColor(this, com.jalvivex.R.color.widget_bg_color_light),
            eventTextColor = ContextCompat.getColor(this, com.jalvivex.R.color.calendar_event_text_color),
            dayFontColor = ContextCompat.getColor(this, com.jalvivex.R.color.widget_default_day_font_color),
            headerFontColor = ContextCompat.getColor(this, com.jalvivex.R.color.widget_default_header_font_color),
            independentEventsFontSize = resources.getDimension(com.jalvivex.R.dimen.widget_event_text_font_size).toInt(),
            dayOfWeekHeaderFontSize = resources.getDimension(com.jalvivex.R.dimen.widget_date_header_font_size).toInt(),
            calendarDateFontSize = resources.getDimension(com.jalvivex.R.dimen.widget_day_font_size).toInt(),
            brightness = 75,
            todayColor = ContextCompat.getColor(this, com.jalvivex.R.color.widget_default_highlight_color),
            rowColor = ContextCompat.getColor(this, com.jalvivex.R.color.widget_default_day_background_color),
            widgetTheme = 0,
            eventBgColor = Color.TRANSPARENT,
            headerTextLightThemeColor = 0,
            dayTextLightThemeColor = 0,
            eventTextLightThemeColor = 0,
            weekDays = resources.getStringArray(com.jalvivex.R.array.cond_entry_day_codes),
            firstDay = "",
            lastDay = "",
            updatePeriod = resources.getStringArray(com.jalvivex.R.array.entry_widget_update_period).map { it.toInt() }.toTypedArray(),
            ugwMonthView = "",
            locale = "",
            timezone = "",
            dashColor = ContextCompat.getColor(this, com.jalvivex.R.color.dash_bg_color),
            rejectColor = ContextCompat.getColor(this, com.jalvivex.R.color.responded_dot_unanswered),
            acceptColor = ContextCompat.getColor(this, com.jalvivex.R.color.responded_dot_yes),
            tentativeColor = ContextCompat.getColor(this, com.jalvivex.R.color.responded_dot_maybe),
            horizontalLineThickness = resources.getDimension(com.jalvivex.R.dimen.widget_resize_padding_width).toInt(),
            verticalLineThickness = resources.getDimension(com.jalvivex.R.dimen.widget_resize_column_width).toInt()
        )
    }

    /**
     * Each day code must name a static int field of android.text.format.Time. Codes that don't
     * resolve are dropped, which shifts every later position relative to the string array.
     */
    protected val weekDayValues = lazy {
        resources.getStringArray(com.jalvivex.R.array.cond_entry_day_codes)
            .mapNotNull { v ->
                try {
                    android.text.format.Time::class.java.getField("$v")
                        .getInt(null)
                } catch (_: Exception) {
                    null
                }
            }
            .toIntArray()
    }

    protected var binding: ActivitySettingsBinding? = null
    protected var optionsMenu: Menu? = null
    protected var hasChanges: Boolean = false

    /**
     * Requires binding to be set before the call; every access uses !! and throws if it is null.
     */
    fun MonthByWeekSettings.bindSettings() {
        binding!!.widgetOptions.ltrLayoutSwitch.isChecked = this.useLtrLayout
        // Forcing left-to-right hides the right-to-left options. Otherwise they are shown only in
        // a right-to-left locale; in other locales their visibility is left unchanged.
        if (this.useLtrLayout) {
            binding!!.preview.previewContainer.layoutDirection = View.LAYOUT_DIRECTION_LTR
            binding!!.widgetOptions.rtlOptionsLayout.visibility = View.GONE
        } else if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // In right-to-left locales the header alone can be forced to left-to-right
            binding!!.widgetOptions.rtlOptionsLayout.visibility = View.VISIBLE
            binding!!.widgetOptions.ltrHeaderSwitch.isChecked = this.useLtrHeader
            // When false, the header direction is not reset here and keeps whatever it already
            // had.
            if (this.useLtrHeader) {
                binding!!.preview.previewHeader.headerLayout.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        }

        binding!!.generalOptions.showWeekNumbersCheck.isChecked = this.showWeekNumbers
        binding!!.generalOptions.showDeclinedCheck.isChecked = this.showDeclinedEvents

        // Each spinner with a tag gets the tag before its selection, so tag and selection hold the
        // same value.
        binding!!.appearanceOptions.themeSpinner.tag = this.theme
        binding!!.appearanceOptions.themeSpinner.setSelection(this.theme)

        binding!!.appearanceOptions.headerStyleSpinner.tag = this.headerStyle
        binding!!.appearanceOptions.headerStyleSpinner.setSelection(this.headerStyle)

        binding!!.appearanceOptions.dayStyleSpinner.tag = this.dayStyle
        binding!!.appearanceOptions.dayStyleSpinner.setSelection(this.dayStyle)

        binding!!.appearanceOptions.eventStyleSpinner.setSelection(this.eventStyle)

        binding!!.appearanceOptions.fontSpinner.tag = this.font
        binding!!.appearanceOptions.fontSpinner.setSelection(this.font)

        var customDayIcon: Int = this.iconNumber
        var customDayColor: Int = this.iconColor
        // The header icon is tinted and replaced only for theme 0. The colour picker below
        // receives the icon colour for every theme.
        if (this.theme == 0) {
            binding!!.appearanceOptions.iconColorPicker.setColor(customDayColor)
            binding!!.preview.previewHeader.headerIcon.setColorFilter(customDayColor)
            binding!!.preview.previewHeader.headerIcon.setImageResource(IconResolver.getIconResource(customDayIcon))
        }
        binding!!.appearanceOptions.iconNumberText.text = customDayIcon.toString()
        binding!!.appearanceOptions.iconColorPicker.tag = customDayColor
        binding!!.appearanceOptions.iconColorPicker.setColor(customDayColor)

        binding!!.appearanceOptions.backgroundColorPicker.tag = this.dayBackgroundColor
        binding!!.appearanceOptions.backgroundColorPicker.setColor(this.backgroundColor)
        binding!!.appearanceOptions.dayBackgroundColorPicker.tag = this.dayBackgroundColor

        binding!!.appearanceOptions.dayBackgroundColorPicker.setColor(this.dayBackgroundColor)
        binding!!.appearanceOptions.headerTextColorPicker.tag = this.headerTextColor
        binding!!.appearanceOptions.headerTextColorPicker.setColor(this.headerTextColor)
        binding!!.appearanceOptions.dayTextColorPicker.tag = this.dayTextColor
        binding!!.appearanceOptions.dayTextColorPicker.setColor(this.dayTextColor)

        binding!!.appearanceOptions.eventTextColorPicker.tag = this.eventTextColor
        binding!!.appearanceOptions.eventTextColorPicker.setColor(this.eventTextColor)
        binding!!.appearanceOptions.todayColorPicker.tag = this.todayColor
        binding!!.appearanceOptions.todayColorPicker.setColor(this.todayColor)

        binding!!.generalOptions.weekCountSpinner.setSelection(this.weekCount)
        // Alpha (0-255) is shown as a rounded-up percentage
        val dimmingVal = this.backgroundAlpha
        // For example, alpha 128 gives 128 * 100 / 255 = 50.2, which is shown as 51%. Alpha 0
        // shows 0% and 255 shows 100%.
        val dimmingValPerc = ceil(dimmingVal * 100.0 / 255.0).toInt()
        binding!!.appearanceOptions.transparencySeekBar.progress = dimmingValPerc
        binding!!.appearanceOptions.transparencyText.text = "$dimmingValPerc%"

        val maxHeight = this.maxHeight
        binding!!.appearanceOptions.maxHeightText.text = maxHeight.toString()
        binding!!.appearanceOptions.maxHeightSeekBar.progress = maxHeight

        val fontScaleVal = this.fontScale
        binding!!.appearanceOptions.fontScaleSeekBar.progress = fontScaleVal
        binding!!.appearanceOptions.fontScaleText.text = fontScaleVal.toString()

        // Runs after the theme spinner has been set, so visibility follows the bound theme.
        updateOptionVisibility(this.theme)
        binding!!.appearanceOptions.lineSpacingSeekBar.progress = this.lineSpacing
        binding!!.appearanceOptions.lineSpacingText.text = this.lineSpacing.toString()

        // Select the entry whose day value matches the stored first day of week
        for (i in weekDayValues.value.indices) {
            if (weekDayValues.value[i] == this.firstDayOfWeek) {
                binding!!.generalOptions.firstDayOfWeekSpinner.setSelection(i)
                break
            }
        }

        binding!!.generalOptions.eventDensitySpinner.setSelection(this.eventDensity)

        binding!!.generalOptions.attendeeDisplaySpinner.setSelection(this.attendeeDisplay)

        // The spinner position comes from getSelectionIndex, so this tag holds that index rather
        // than the raw timeFormat value.
        val timeFormatIndex = getSelectionIndex(this.timeFormat)
        binding!!.generalOptions.timeFormatSpinner.tag = timeFormatIndex
        binding!!.generalOptions.timeFormatSpinner.setSelection(timeFormatIndex)

        binding!!.widgetOptions.clickActionSpinner.tag = this.clickAction
        binding!!.widgetOptions.clickActionSpinner.setSelection(this.clickAction)

        binding!!.widgetOptions.headerClickActionSpinner.tag = this.headerClickAction
        binding!!.widgetOptions.headerClickActionSpinner.setSelection(this.headerClickAction)

        binding!!.appearanceOptions.headerSampleColor.setColor(Int.MIN_VALUE)
        binding!!.appearanceOptions.daySampleColor.setColor(Int.MIN_VALUE)
        binding!!.appearanceOptions.eventSampleColor.setColor(Int.MIN_VALUE)

        binding!!.appearanceOptions.saturdayColorPicker.setColor(this.saturdayColor)
        binding!!.appearanceOptions.sundayColorPicker.setColor(this.sundayColor)
        binding!!.appearanceOptions.holidayColorPicker.setColor(this.holidayColor)
        binding!!.appearanceOptions.weekNumberColorPicker.setColor(this.weekNumberColor)
        binding!!.appearanceOptions.gridColorPicker.setColor(this.gridColor)
        binding!!.appearanceOptions.todayBackgroundColorPicker.setColor(this.todayBackgroundColor)
        binding!!.appearanceOptions.selectedDayColorPicker.setColor(this.selectedDayColor)

        // Only the value 1 checks the box; any other mode leaves it unchecked.
        binding!!.generalOptions.firstWeekModeCheck.isChecked = this.firstWeekMode == 1
        binding!!.generalOptions.showAllDayCheck.isChecked = this.showAllDay
        binding!!.widgetOptions.showAddButtonSwitch.isChecked = this.showAddButton
        binding!!.widgetOptions.showSettingsButtonSwitch.isChecked = this.showSettingsButton
        binding!!.appearanceOptions.boldHeaderSwitch.isChecked = this.boldHeader
        binding!!.generalOptions.showLunarCheck.isChecked = this.showLunarDates
        binding!!.appearanceOptions.showBorderSwitch.isChecked = this.showBorder
        binding!!.appearanceOptions.showGridSwitch.isChecked = this.showGrid
        binding!!.appearanceOptions.roundCornersSwitch.isChecked = this.roundCorners
        binding!!.appearanceOptions.dividerStyleSpinner.setSelection(this.dividerStyle)
        binding!!.appearanceOptions.dividerColorPicker.setColor(this.dividerColor)

        binding!!.appearanceOptions.showEventTimeSwitch.isChecked = this.showEventTime
        binding!!.appearanceOptions.customColorsSwitch.isChecked = this.customColors
        binding!!.appearanceOptions.showLocationSwitch.isChecked = this.showLocation
        binding!!.appearanceOptions.showEndTimeSwitch.isChecked = this.showEndTime

        binding!!.appearanceOptions.boldEventsSwitch.isChecked = this.boldEvents
        binding!!.appearanceOptions.strikePastEventsSwitch.isChecked = this.strikePastEvents
        binding!!.appearanceOptions.dimPastEventsSwitch.isChecked = this.dimPastEvents
        binding!!.appearanceOptions.showCalendarColorSwitch.isChecked = this.showCalendarColor
        binding!!.appearanceOptions.fillEventsSwitch.isChecked = this.fillEvents
        binding!!.generalOptions.hidePastEventsCheck.isChecked = this.hidePastEvents
        binding!!.generalOptions.showHolidaysCheck.isChecked = this.showHolidays
        binding!!.generalOptions.showTasksCheck.isChecked = this.showTasks
        binding!!.appearanceOptions.showMonthNameSwitch.isChecked = this.showMonthName
        binding!!.appearanceOptions.compactModeSwitch.isChecked = this.compactMode

        setWakeAlarmReceiver(this)
        binding!!.widgetOptions.timeRangeSwitch.isChecked = this.timeRangeEnabled
        // Only hour, minute and second are overwritten; the date part is whatever getStartTime
        // already holds. Seconds are zeroed so the text reflects hour and minute alone.
        getStartTime().apply {
            hour = this@bindSettings.startHour
            minute = this@bindSettings.startMinute
            second = 0
        }
        // Builds DateUtils flags rather than a pattern: show time, in 24- or 12-hour form
        // following the device setting.
        val timeString = DateFormat.is24HourFormat(this@MonthByWeekWidgetSettingsActivityBase).let {
            val hourFormat = if (it) DateUtils.FORMAT_24HOUR else DateUtils.FORMAT_12HOUR
            DateUtils.FORMAT_SHOW_TIME or hourFormat
        }
        binding!!.widgetOptions.startTimeText.text = DateUtils.formatDateTime(
            this@MonthByWeekWidgetSettingsActivityBase,
            getStartTime().toMillis(true),
            timeString
        )

        // Same preparation as the start time, with the same format flags.
        getEndTime().apply {
            hour = this@bindSettings.endHour
            minute = this@bindSettings.endMinute
            second = 0
        }
        binding!!.widgetOptions.endTimeText.text = DateUtils.formatDateTime(
            this@MonthByWeekWidgetSettingsActivityBase,
            getEndTime().toMillis(true),
            timeString
        )

        // The time texts stay visible but become inactive when the time range is off.
        binding!!.widgetOptions.startTimeText.isEnabled = this.timeRangeEnabled
        binding!!.widgetOptions.endTimeText.isEnabled = this.timeRangeEnabled

        if (isAllDefault()) {
            binding!!.widgetOptions.calendarSpinner.setSelection(2)
        }
        // Called last, after every control holds its bound value, so the preview reflects the full
        // set of settings.
        applyCustomColors(this.customColors, false)
        refreshPreview()
    }

}
