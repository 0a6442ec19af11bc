package com.jalvivex.widgets.presentation.activities

import Q5.k_2

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.SharedPreferences
import android.os.Build
import android.text.format.DateUtils
import android.text.format.Time
import android.view.Menu
import android.view.View
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import calendar.CalendarUtils
import com.jalvivex.core.domain.MonthByWeekThemeVO
import com.jalvivex.core.shared.R as SharedR
import com.jalvivex.widgets.presentation.R
import coordinator.MonthByWeekModelCoordinator
import databinding.ActivitySettingsBinding
import labels.DurationLabelFormatter
import permissions.PermissionResultListener
import timezones.TimeZoneProvider
import viewmodel.TodayWidgetViewModel
import weekrange.WeekRangeCalculator

import java.util.Calendar
import java.util.Formatter
import java.util.TimeZone

import kotlin.math.min

/**
 * Pref keys and labels are built with String.format without an explicit Locale. This suppresses
 * the lint warning for that.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase :
        AppCompatActivity(),
        PermissionResultListener {

    lateinit var original: MonthByWeekThemeVO
    var isWeekNameMode: Boolean = false
    var initDone: Boolean = false
    lateinit var menu: Menu
    var useCompactLabels: Boolean = false
    var currentPresetId: Int = 0
    var binding: ActivitySettingsBinding? = null
    var appWidgetId: Int = 0
    private lateinit var componentName: String
    lateinit var timezone: String
    var cellWidth: Int = 0
    var cellHeight: Int = 0
    lateinit var monthByWeekModelCoordinator: MonthByWeekModelCoordinator
    val viewModelLazy: Lazy<TodayWidgetViewModel>
    val timeZoneProviderLazy: Lazy<TimeZoneProvider>
    val widgetPrefsLazy: Lazy<SharedPreferences>
    val timeHolderLazy: Lazy<Time>
    val timeValueLazy: Lazy<Time>
    val durationMinuteValuesLazy: Lazy<ArrayList<Int>>
    val durationLabelsLazy: Lazy<ArrayList<String>>
    val dialogLazy: Lazy<Calendar>
    val requiredPermissions: Array<String>
    val titleTextLazy: Lazy<String>
    val labelLazy: Lazy<String>
    val lazyStringBuilder: Lazy<StringBuilder>
    val lazyFormatter: Lazy<Formatter>

    fun updateViewVisibility() {
        val b = requireBinding()
        val mainBinding = b.settings
        val widgetBinding = b.themeSettings
        val headerBinding = b.preview

        val headerBg = headerBinding.header.headerBg
        val bg = headerBinding.bg
        val bgGradient = headerBinding.bgGradient

        mainBinding.headerOptionsRow.visibility =
                if (getThemeVo().headerOptionsEnabled) View.VISIBLE else View.GONE

        // Any non-zero theme type hides the per-element color rows.
        if (getThemeVo().themeType > 0) {
            widgetBinding.textColorRow.visibility = View.GONE
            widgetBinding.todayColorRow.visibility = View.GONE
            widgetBinding.weekendColorRow.visibility = View.GONE
            widgetBinding.dateColorRow.visibility = View.GONE
            widgetBinding.eventColorRow.visibility = View.GONE
        } else {
            widgetBinding.textColorRow.visibility = View.VISIBLE
            widgetBinding.todayColorRow.visibility = View.VISIBLE
            widgetBinding.weekendColorRow.visibility = View.VISIBLE
            widgetBinding.dateColorRow.visibility = View.VISIBLE
            widgetBinding.eventColorRow.visibility = View.VISIBLE
        }

        when (getThemeVo().themeType) {
            0 -> {
                widgetBinding.headerStyleRow.visibility = View.VISIBLE
                widgetBinding.frameColorRow.visibility = View.GONE
            }

            1,
            2 -> {
                widgetBinding.frameColorRow.visibility = View.VISIBLE
                widgetBinding.headerStyleRow.visibility = View.GONE
            }

            else -> {
                widgetBinding.frameColorRow.visibility = View.GONE
                widgetBinding.headerStyleRow.visibility = View.GONE
            }
        }

        updateOptionVisibility(getThemeVo().themeType)

        // Theme types outside 0–8 leave the preview backgrounds unchanged.
        when (getThemeVo().themeType) {
            0 -> {
                headerBg.visibility = View.VISIBLE
                // The alpha rows are shown only below Android 12. On 12 and later this branch
                // leaves them as they were.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    widgetBinding.backgroundAlphaRow.visibility = View.VISIBLE
                    widgetBinding.headerAlphaRow.visibility = View.VISIBLE
                }
                bg.visibility = View.GONE
                bgGradient.visibility = View.GONE
            }

            1,
            2,
            3,
            4,
            5,
            6 -> {
                bg.visibility = View.VISIBLE
                headerBg.visibility = View.GONE
                widgetBinding.backgroundAlphaRow.visibility = View.GONE
                widgetBinding.headerAlphaRow.visibility = View.GONE
                bgGradient.visibility = View.GONE
            }

            7,
            8 -> {
                bg.visibility = View.VISIBLE
                bgGradient.visibility = View.VISIBLE
                headerBg.visibility = View.GONE
                widgetBinding.backgroundAlphaRow.visibility = View.GONE
                widgetBinding.headerAlphaRow.visibility = View.GONE
            }
        }

        if (getThemeVo().themeType == 0) {
            widgetBinding.customColorRow.visibility = View.VISIBLE
        } else {
            widgetBinding.customColorRow.visibility = View.GONE
        }

        if (getThemeVo().highlightStyle > 0) {
            widgetBinding.highlightStyleRow.visibility = View.VISIBLE
        } else {
            widgetBinding.highlightStyleRow.visibility = View.GONE
        }
    }

    /**
     * Visibility and defaults are applied before the views and colors, and the widget model is
     * rebuilt last, so the preview draws with the final theme.
     */
    fun refreshAll() {
        updateViewVisibility()
        syncModelDefaults()
        updateSettingsViews()

        if (getThemeVo().themeType == 1 || getThemeVo().themeType == 2) {
            updateFrameColorOptions()
        }
        updatePaintColors(getThemeVo().themeType)
        applyColorFilters()

        if (getThemeVo().themeType == 0) {
            val headerBg = requireBinding().preview.header.headerBg
            applyBackground(headerBg)
            val theme = getThemeVo()
            val widgetBinding = requireBinding().themeSettings
            val selectionIndex = theme.headerStyleIndex
            // The tag is set to the same index before setSelection, so tag and selection agree.
            widgetBinding.headerStyleSpinner.tag = selectionIndex
            widgetBinding.headerStyleSpinner.setSelection(selectionIndex)
        } else if (getThemeVo().themeType == 1 || getThemeVo().themeType == 2) {
            val theme = getThemeVo()
            val b = requireBinding()
            val widgetBinding = b.themeSettings
            val selectionIndex = theme.frameColorIndex
            widgetBinding.frameColorSpinner.tag = selectionIndex
            widgetBinding.frameColorSpinner.setSelection(selectionIndex)
            val bg = requireBinding().preview.bg
            // Frame themes 1 and 2 use a drawable picked by the frame color index instead of a
            // tinted background.
            bg.setImageResource(getBackgroundDrawable(selectionIndex))
        } else {
            updateBackgroundImage(getThemeVo().themeType)
            val bg = requireBinding().preview.bg
            applyBackground(bg)
        }
        updateWidgetModel()
    }

    fun updateMenuItems() {
        // The menu may not be created yet, so this returns early until then.
        if (!::menu.isInitialized) return
        val presetPrefs = getPresetPrefs()
        val presetNames = presetPrefs.getString("month_widget_preset_names", null)
        // Load is offered only once some preset names have been saved.
        if (presetNames != null) {
            menu.findItem(R.id.load).isVisible = true
        } else {
            menu.findItem(R.id.load).isVisible = false
        }
        // Save and delete apply only to a selected preset, where id 0 means none.
        val showDelete = currentPresetId != 0
        menu.findItem(R.id.save_current_preset).isVisible = showDelete
        menu.findItem(R.id.delete_current_preset).isVisible = showDelete
    }

    fun createSpinnerAdapter(entries: Array<Any>): ArrayAdapter<Any> {
        return ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                entries,
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    fun updateWidgetModel() {
        // Nothing is built until setup has finished, the coordinator exists and both cell sizes
        // are positive. Calls made earlier are dropped, not queued.
        if (!initDone) return
        if (!::monthByWeekModelCoordinator.isInitialized) return
        if (cellWidth <= 0 || cellHeight <= 0) return
        val time = getStartTimeMillis()
        val focusMillis = computeStartMillis(getThemeVo().weekStartDay, appWidgetId, time)
        val mc = monthByWeekModelCoordinator
        val startMillis = getStartTimeMillis()
        val weekCap = min(getDisplayWeeks(), getWeekCount())
        // The model gets at most 2 weeks in view. For example, a cap of 1 gives 1, and a cap of 5
        // gives 2.
        val weeksInView = if (weekCap < 2) weekCap else 2
        mc.update(weeksInView, startMillis, focusMillis)
        monthByWeekModelCoordinator.isMonthView = getDisplayWeeks() >= 5
        monthByWeekModelCoordinator.weekCount = getDisplayWeeks()
        // A failing preview redraw is ignored so a settings change never aborts here.
        try {
            requireBinding().preview.widgetDrawView.refresh()
        } catch (_: Exception) {
        }
    }

    fun getWeekCountFromComponentName(): Int {
        // Returns 1, 2 or 3 for the matching component names, otherwise -1.
        if (k_2.a0(getWidgetComponentName(), "1Week", false)) return 1
        return if (k_2.a0(getWidgetComponentName(), "2Week", false)) 2
        else if (k_2.a0(getWidgetComponentName(), "3Week", false)) 3 else -1
    }

    fun getStartTimeMillis(): Long {
        val prefs = getWidgetPrefs()
        // A missing or negative stored start time means the current time.
        val selectedTime =
                prefs.getLong("$appWidgetId.startTime", -1L).let {
                    if (it < 0L) System.currentTimeMillis() else it
                }
        // This reuses the shared dialogLazy Calendar, so every call overwrites its time.
        val timeHolder = dialogLazy.value
        timeHolder.setTimeInMillis(selectedTime)
        CalendarUtils.normalize(dialogLazy.value)
        return dialogLazy.value.timeInMillis
    }

    fun requireBinding(): ActivitySettingsBinding {
        // Throws if called before the binding is set or after it is cleared.
        return binding!!
    }

    /**
     * Position 1 is green, 2 is pink, and any other position is blue. Themes other than 1 and 2
     * return -1, which is no drawable.
     */
    fun getBackgroundDrawable(position: Int): Int {
        return when (getThemeVo().themeType) {
            1 -> {
                when (position) {
                    1 -> if (getThemeVo().doubleLine) R.drawable.colorboard_green_double_line else R.drawable.colorboard_green
                    2 -> if (getThemeVo().doubleLine) R.drawable.colorboard_pink_double_line else R.drawable.colorboard_pink
                    else -> if (getThemeVo().doubleLine) R.drawable.colorboard_blue_double_line else R.drawable.colorboard_blue
                }
            }

            2 -> {
                when (position) {
                    1 -> if (getThemeVo().doubleLine) R.drawable.whiteframe_green_double_line else R.drawable.whiteframe_green
                    2 -> if (getThemeVo().doubleLine) R.drawable.whiteframe_pink_double_line else R.drawable.whiteframe_pink
                    else -> if (getThemeVo().doubleLine) R.drawable.whiteframe_blue_double_line else R.drawable.whiteframe_blue
                }
            }

            else -> -1
        }
    }

    fun getWidgetComponentName(): String = componentName

    /**
     * The cast fails if the theme state holds another type.
     */
    fun getThemeVo(): MonthByWeekThemeVO = getViewModel().themeState.value as MonthByWeekThemeVO

    fun getWeekCount(): Int {
        if (isWeekNameMode) {
            val weekNamesNumber = getWeekCountFromComponentName()
            // Stays -1 when the component name carries no week count, so callers must handle a
            // negative count.
            return if (weekNamesNumber != -1) weekNamesNumber else -1
        }
        // Before the binding exists this falls back to 6 weeks.
        val currentBinding = binding ?: return 6

        return when (val position = currentBinding.settings.weekCountSpinner.selectedItemPosition) {
            // Spinner position 4 is the month entry and resolves to 5 or 6 weeks. Other positions
            // map to position + 1 weeks.
            4 -> if (usesSixWeeks(appWidgetId)) 6 else 5
            else -> position + 1
        }
    }

    fun getLabel(): String {
        return labelLazy.value
    }

    fun getTimeValue(): Time {
        return timeValueLazy.value
    }

    fun getTitleText(): String {
        return titleTextLazy.value
    }

    fun computeStartMillis(
            weekStartDay: Int,
            widgetId: Int,
            originalTime: Long
    ): Long {
        val timezone = timeZoneProviderLazy.value.getTimeZoneId(null)
        val prefs = getWidgetPrefs()
        val preferencesKey = String.format("appwidget%d_type", widgetId)
        val displayWeeks = prefs.getInt(preferencesKey, -1)
        // Only the regular layout (no stored type, or type 4, outside week-name mode) aligns to
        // the month grid start. Any explicit week count aligns to the week that holds the time.
        val isRegular =
                (!isWeekNameMode && (displayWeeks == -1 || displayWeeks == 4))
        return if (isRegular) {
            WeekRangeCalculator.getMonthGridStart(weekStartDay, originalTime, timezone)
        } else {
            WeekRangeCalculator.getWeekStart(weekStartDay, originalTime, timezone)
        }
    }

    fun getPresetPrefs(): SharedPreferences {
        return getSharedPreferences("com.example.vera.calendarplus.widgets.month_widget_presets", 0)
    }

    /**
     * Stored type 0–3 means type + 1 weeks, and 4 means 5 or 6 weeks, decided by usesSixWeeks.
     * With no stored type, the regular mode takes 5 or 6 the same way, and the week-name mode
     * takes the count from the component name.
     */
    fun getDisplayWeeks(): Int {
        val key = String.format("appwidget%d_type", appWidgetId)
        val type = getWidgetPrefs().getInt(key, -1)
        val defaultWeeks = 5
        if (type != -1) {
            if (type == 4) {
                return if (usesSixWeeks(appWidgetId)) 6 else defaultWeeks
            }
            return type + 1
        }
        val weekNameMode = isWeekNameMode
        if (!weekNameMode) {
            return if (usesSixWeeks(appWidgetId)) 6 else defaultWeeks
        }
        if (weekNameMode) {
            val weeks = getWeekCountFromComponentName()
            if (weeks != -1) {
                return weeks
            }
        }
        val weekCap = min(getDisplayWeeks(), getWeekCount())
        return if (weekCap >= 2) 2 else weekCap
    }

    fun getDurationIndex(minutes: Int): Int {
        var index = 0
        val values = durationMinuteValuesLazy.value
        val labels = durationLabelsLazy.value
        val compactLabels = useCompactLabels
        // A duration not in the list gets a generated label and is inserted, so the spinner can
        // show any stored value. For example, 90 minutes gives a 30-minute part plus a 1-hour
        // unit.
        if (values.indexOf(minutes) == -1) {
            val res = resources
            val builder = StringBuilder()
            val remainingMinutes = minutes % 60
            if (remainingMinutes != 0) {
                builder.append(
                        String.format(
                                res.getQuantityString(SharedR.plurals.Nminutes, remainingMinutes),
                                remainingMinutes,
                        )
                )
            }
            val hours = minutes / 60
            if (hours > 0) {
                DurationLabelFormatter.appendUnit(
                        builder,
                        res.getQuantityString(SharedR.plurals.Nhours, hours),
                        hours,
                        compactLabels,
                )
            }
            val days = minutes / 1440
            if (days > 0) {
                DurationLabelFormatter.appendUnit(
                        builder,
                        res.getQuantityString(SharedR.plurals.Ndays, days),
                        days,
                        compactLabels,
                )
            }
            val weeks = minutes / 10080
            if (weeks > 0) {
                DurationLabelFormatter.appendUnit(
                        builder,
                        res.getQuantityString(SharedR.plurals.Nweeks, weeks),
                        weeks,
                        compactLabels,
                )
            }
            // Leading and trailing spaces and control characters are trimmed from the combined
            // label.
            val label = builder.toString().trim { it <= ' ' }
            val size = values.size
            var position = 0
            // Insert the new value so the list stays sorted ascending
            while (true) {
                // Values and labels are inserted at the same index, so both lists stay
                // index-aligned.
                if (position >= size) {
                    values.add(minutes)
                    labels.add(size, label)
                    break
                }
                if (minutes < values[position]) {
                    values.add(position, minutes)
                    labels.add(position, label)
                    break
                }
                position++
            }
        }
        // A value already present is never inserted twice. If it is somehow not found, the index
        // falls back to 0.
        val indexOf = durationMinuteValuesLazy.value.indexOf(minutes)
        if (indexOf >= 0) {
            index = indexOf
        }
        // The spinner tag keeps the index chosen here.
        requireBinding().settings.durationSpinner.tag = index
        return index
    }

    final override fun onPermissionsDenied(perms: List<String>) {}

    fun getWidgetPrefs(): SharedPreferences {
        return widgetPrefsLazy.value
    }

    fun getTimeHolder(): Time {
        return timeHolderLazy.value
    }

    fun getViewModel(): TodayWidgetViewModel {
        return viewModelLazy.value
    }

    fun formatDateRangeText(): String {
        // Five or more weeks count as a month view. Start and end are the same instant, and
        // FORMAT_NO_MONTH_DAY gives only the month and year.
        return if (getDisplayWeeks() >= 5) {
            DateUtils.formatDateRange(
                    this,
                    getStartTimeMillis(),
                    getStartTimeMillis(),
                    DateUtils.FORMAT_SHOW_YEAR or
                            DateUtils.FORMAT_NO_MONTH_DAY or
                            DateUtils.FORMAT_ABBREV_RELATIVE,
            )
        } else {
            val calendar =
                    Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
                        timeInMillis = getStartTimeMillis()
                    }
            lazyStringBuilder.value.setLength(0)
            val formatter = lazyFormatter.value
            val startMillis =
                    computeStartMillis(
                            getThemeVo().weekStartDay,
                            appWidgetId,
                            calendar.timeInMillis,
                    )
            // The end is the start plus the displayed weeks as fixed 86,400,000 ms days, minus one
            // second, so it lands on the last shown day rather than the next start. For 2 weeks
            // that is start + 1,209,600,000 − 1,000 ms.
            val endMillis = getDisplayWeeks() * 7 * 86400000L + startMillis - 1000
            val startCal =
                    Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
                        timeInMillis = startMillis
                        CalendarUtils.normalize(this)
                    }
            val endCal = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
                timeInMillis = endMillis
            }

            // Within one month the month is written in full. When the range crosses a month the
            // month is abbreviated, and when it crosses a year everything is abbreviated; the year
            // itself is always left out.
            val monthFlags =
                    if (startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH)) {
                        DateUtils.FORMAT_SHOW_DATE or
                                DateUtils.FORMAT_NO_YEAR or
                                DateUtils.FORMAT_ABBREV_MONTH
                    } else {
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
                    }
            val flags =
                    if (startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR)) {
                        DateUtils.FORMAT_SHOW_DATE or
                                DateUtils.FORMAT_NO_YEAR or
                                DateUtils.FORMAT_ABBREV_ALL
                    } else {
                        monthFlags
                    }
            lazyStringBuilder.value.setLength(0)
            DateUtils.formatDateRange(
                            this,
                            formatter,
                            startMillis,
                            endMillis,
                            flags,
                            timezone,
                    )
                    .toString()
        }
    }

    fun requestPermissionsIfNeeded(): Boolean {
        val permissions = requiredPermissions
        // Both of the first two required permissions must be granted, where 0 is
        // PERMISSION_GRANTED. Fewer than two entries would throw.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == 0 &&
                ContextCompat.checkSelfPermission(this, permissions[1]) == 0) {
            return false
        }
        // Returns true once a request is issued, with request code 100, so the caller can wait for
        // the result.
        ActivityCompat.requestPermissions(this, permissions, 100)
        return true
    }

    final override fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String>) {}

    /** Returns true when an explicit width was previously stored in prefs. */
    fun hasExplicitWidth(): Boolean {
        val prefs = getWidgetPrefs()
        val key = String.format("appwidget%d_explicit_width", appWidgetId)
        return prefs.getInt(key, -1) != -1
    }

    fun isConfigureIntent(): Boolean =
            intent?.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE

    final override fun onBackPressed() {
        // Unsaved changes must be confirmed in a dialog before leaving.
        if (hasUnsavedChanges()) {
            showDiscardDialog()
        } else super.onBackPressed()
    }
}
