/*
 * Runs the settings screen of a month-by-week calendar widget: onCreate reads the widget id and
 * provider class from the intent, loads the stored settings and shows them over a live preview.
 * Edits go into the TodayWidgetViewModel's theme state, which the methods read through getThemeVo.
 * updateWidgetModel feeds the MonthByWeekModelCoordinator that draws the preview, but only once
 * init is done and the preview cells have a size. onCreate calls initBottomSheet, which creates
 * that coordinator and binds the settings, before initTopSheet adds the tabs and header. Presets
 * sit in their own preferences as parallel separator-joined id and name strings. saveSettings
 * writes the widget's keys, broadcasts an update and returns RESULT_OK.
 */
package com.jalvivex.widgets.presentation.activities

import C4.ColorPickerCallback
import G4.CancelListener
import M2.GlobalLayoutListener
import R4.OptionClickListener
import R4.TabSelectedListener
import afzkl.development.colorpickerview.view.ColorPanelView
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Time
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import b.ColorPickerDialogBuilder
import calendarutil.CalendarUtils
import calendars.CalendarFactory
import callbacks.HourPickerCallback
import callbacks.SettingsHelper
import callbacks.SettingsListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.jalvivex.core.domain.MonthByWeekThemeVO
import com.jalvivex.core.shared.R as SharedR
import com.jalvivex.widgets.presentation.R
import contract.ResultContract
import coordinator.MonthByWeekModelCoordinator
import databinding.ActivitySettingsBinding
import dates.DateStrings
import ui.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import afzkl.development.colorpickerview.dialog.ColorPickerDialog
import dialogs.PermissionNoticeFragment
import e5.DefaultColors
import extrasbinding.SettingsBindingExtras
import fragments.removeByTag
import holders.LazyHolder
import icons.IconResolver
import java.util.Calendar
import java.util.Formatter
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.launch
import labels.DurationLabelFormatter
import listeners.ActivityClickListener
import listeners.CheckedChangeListener
import listeners.ItemSelectedListener
import listeners.SeekBarChangeListener2
import app.theme.AppUtils
import model.MonthByWeekSettings
import model.*
import org.koin.android.ext.android.inject
import permissions.CalendarPermissionHelper
import permissions.PermissionResultListener
import preview.PreviewBinding
import printing.CalendarPrintAdapter
import printing.PrintCalendarRenderer
import app.theme.DensityHelper
import sectionbinding.SettingsBindingSecondary
import sectionbinding.WidgetSettingsBinding
import settingsui.PermissionResultCallback
import settingsui.SettingsLazyInitializer
import settingsui.SettingsValueProvider
import storage.MonthByWeekSettingsStore
import factories.ColorSupplier
import themes.ThemeColors
import Q3.TimeZoneProvider
import ui.EdgeToEdgeHelper
import support.LazyFactory
import viewmodel.TodayWidgetViewModel
import viewmodel.WidgetSettingsViewModel
import weekrange.WeekRangeCalculator

/**
 * The lint suppression covers the String.format calls that build per-widget preference keys such
 * as "appwidget%d_type" with the default locale. Any code that reads or writes those keys must
 * format them the same way, or it reaches a different entry.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(),
    PermissionResultListener {
    /**
     * Set in onCreateOptionsMenu. The load and delete handlers dereference it with !!, so those
     * menu actions depend on the menu having been created first.
     */
    var optionsMenu: Menu? = null
    var pendingRefresh = false
    val lazyModelHelper =
        LazyFactory.lazy(SettingsValueProvider(this, 0))
    /**
     * Created only on Android 13 and later, where onCreate registers it with the back dispatcher.
     * On older versions it stays null.
     */
    var settingsHelper: SettingsHelper? = null
    /**
     * Activity-scoped view model that holds the theme state. getThemeVo reads it through
     * viewModelLazy. Edits reach it through updateSettings, or through settingsFlow.publish in
     * applyWidgetSettings.
     */
    val themeHolder: TodayWidgetViewModel by viewModels()
    /**
     * Assigned in onCreate from the inflated settings layout before any other method touches it.
     * Reading it earlier throws, as for any lateinit property.
     */
    lateinit var binding: ActivitySettingsBinding
    var menuInitialized = false
    /**
     * Provider class name of the placed widget, from AppWidgetManager in onCreate. It is null when
     * the id has no widget info. getWidgetComponentName asserts it is non-null, so the week-count
     * checks need a resolved provider.
     */
    var componentName: String? = null
    var widgetLabel: String? = null
    /**
     * Preview cell width. updateWidgetModel and updateBackgroundBitmap do nothing while this or
     * cellHeight is zero or negative. loadBackground sizes the backdrop bitmap from seven such
     * cells.
     */
    var cellWidth: Int = 0
    var cellHeight: Int = 0
    /**
     * Created in initBottomSheet. updateWidgetModel and updatePreview check isInitialized first,
     * but syncModelDefaults and the event-color branch of onColorSelected use it directly.
     */
    lateinit var monthByWeekModelCoordinator: MonthByWeekModelCoordinator
    var selectionIndex: Int = 0
    var hasLoaded: Boolean = false
    /**
     * The settings stored for this widget, loaded in onCreate. hasUnsavedChanges compares the
     * edited theme against it. setupViews2 binds it with !!, so it must be loaded before
     * initBottomSheet runs.
     */
    var original: MonthByWeekSettings? = null
    var loadedItems: List<Any>? = null
    /**
     * Cached backdrop for the translucent types 7 and 8. loadBackground fills it, and
     * updateBackgroundImage reuses it instead of loading again.
     */
    var backgroundBitmap: Bitmap? = null
    /**
     * True once setupViews finds a week count in the component name. After that, getWeekCount and
     * getDisplayWeeks take the count from the name, computeStartMillis always uses week starts,
     * and saveSettings stores the weeks as the type.
     */
    var isWeekNameMode = false
    val lazyPrefs = LazyFactory.lazy(SettingsValueProvider(this, 1))
    val dataLock = LazyFactory.lazy(SettingsValueProvider(this, 2))
    /**
     * setupOptionsSpinner casts its value to Array<String>. Array casts are checked at run time,
     * so the initializer must produce a String array.
     */
    val displayOptions = LazyHolder<Any>(SettingsLazyInitializer(this, 3))
    val lazyTime = LazyHolder<Any>(ColorSupplier(15))
    val lazyTimeAlt = LazyHolder<Any>(ColorSupplier(16))
    val storagePermissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE")
    /**
     * A single Calendar that getStartTimeMillis sets and reads on every call. Each call overwrites
     * the previous value, so callers keep the returned millis rather than the Calendar.
     */
    val dialogLazy = LazyHolder<Calendar>(SettingsLazyInitializer(this, 11))
    /**
     * requestPermissionsIfNeeded checks index 0 and index 1 separately, so this array must keep at
     * least these two entries in this order.
     */
    val requiredPermissions = arrayOf(
        "android.permission.READ_CALENDAR",
        "android.permission.WRITE_CALENDAR"
    )

    /**
     * Registered while the activity is being constructed, since registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    val permissionLauncher =
        registerForActivityResult(ResultContract(0), PermissionResultCallback(this))
    val extraOptions = LazyHolder<Any>(SettingsLazyInitializer(this, 13))
    val lazyLabel = LazyHolder<String>(SettingsLazyInitializer(this, 0))
    /**
     * formatDateRangeText clears this builder with setLength(0) before each formatDateRange call,
     * so no earlier text is left in it.
     */
    val lazyStringBuilder = LazyHolder<StringBuilder>(ColorSupplier(13))
    val lazyFormatter = LazyHolder<Formatter>(SettingsLazyInitializer(this, 1))
    val lazyTimezoneAlt = LazyHolder<Any>(ColorSupplier(14))
    val settingsListener = SettingsListener(9, this)

    companion object {
        // onCreate shows PermissionNoticeFragment on every start until this boolean is true in the
        // widget preferences.
        private const val PREF_PERMISSIONS_NOTICE_CONFIRMED = "preferences_permissions_notice_confirmed"
        // requestPermissionsIfNeeded passes the literal 100, which equals this code.
        // onRequestPermissionsResult therefore sends a grant of that request to loadEvents.
        private const val REQUEST_CALENDAR_PERMISSION = 100
        // Code used by updateBackgroundBitmap and showPermissionsIfNeeded. When
        // onRequestPermissionsResult sees it, the grant is handled by the preview image path.
        private const val REQUEST_IMAGE_PERMISSION = 200
        // Separator for both preset strings. Every entry is followed by it, so "3*&_7*&_" splits
        // into "3", "7" and a trailing empty piece, which dropLastWhile removes.
        private const val PRESET_ID_TOKEN = "*&_"
        // The menu handlers spell this key and PRESET_NAMES_KEY as string literals, so renaming a
        // key here alone leaves those handlers reading the old one.
        private const val PRESET_IDS_KEY = "month_widget_preset_ids"
        private const val PRESET_NAMES_KEY = "month_widget_preset_names"
        @JvmField
        val DEFAULT_STATE = 0

        // Puts an error on the first child of the switch's parent, when that child is a TextView;
        // any other child gets nothing. The switch must be non-null and sit in a ViewGroup, or the
        // cast throws.
        @JvmStatic
        fun showSwitchError(
            switchView: SwitchCompat?,
            errorMessage: String?
        ) {
            val parentView = switchView!!.parent as ViewGroup
            val view = parentView.getChildAt(0)

            val textView = view as? TextView

            textView?.error = errorMessage
        }

        // Same as showSwitchError but for a color panel. The restricted color branches of
        // onColorSelected call it with the locked-feature message.
        @JvmStatic
        fun showColorPanelError(
            colorPanelView: ColorPanelView?,
            errorMessage: String?
        ) {
            val parentView = colorPanelView!!.parent as ViewGroup
            val view = parentView.getChildAt(0)

            val textView = view as? TextView

            textView?.error = errorMessage
        }

        // Marks the spinner's selected row view. selectedView is null when nothing is selected,
        // and then the safe cast yields null and no error is set.
        @JvmStatic
        fun showSpinnerError(
            activity: MonthByWeekWidgetSettingsActivityBase,
            view: AppCompatSpinner,
            errorMessage: String?
        ) {
            val selectedView = view.selectedView
            val textView = selectedView as? TextView

            textView?.error = errorMessage
        }

        // Stores the picked color in the setting that belongs to the given panel and refreshes the preview.
        @JvmStatic
        fun onColorSelected(
            dialog: ColorPickerDialog,
            colorPanelView: ColorPanelView,
            activity: MonthByWeekWidgetSettingsActivityBase
        ) {
            // The picked color goes onto the clicked panel first. The panel is then matched
            // against the settings panels by equality, in a fixed order, so the first match
            // decides which theme value changes.
            val color = dialog.getColor()
            colorPanelView.setColor(color)
            val binding = activity.requireBinding()
            // Each branch passes the current theme to copyOf with the color at the argument
            // positions for that panel, then publishes the result. The text panel puts the color
            // at four positions, and the four text-shade panels below are set to match.
            if (colorPanelView == binding.settings.textColorPanel) {
                activity.themeHolder.updateSettings(
                    MonthByWeekThemeVO.copyOf(
                        activity.getThemeVo(),
                        0, color, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                        false, 0, color, color, color, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                        false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                        0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -29360131, -1, 511
                    )
                )
                // The shade panels are updated directly, so the screen shows the new color without
                // waiting for a rebind.
                val binding2 = activity.requireBinding()
                binding2.settings.primaryTextColorPanel.setColor(color)
                activity.requireBinding().settings.tertiaryTextColorPanel.setColor(color)
                activity.requireBinding().settings.quaternaryTextColorPanel.setColor(color)
                activity.requireBinding().settings.secondaryTextColorPanel.setColor(color)
            } else {
                val binding4 = activity.requireBinding()
                // The main background color also fills the preview, header and main background
                // panels. It then reapplies the header tints.
                if (colorPanelView == binding4.settings.backgroundColorPanel) {
                    activity.themeHolder.updateSettings(
                        MonthByWeekThemeVO.copyOf(
                            activity.getThemeVo(),
                            color, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                            false, color, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                            false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                            0, 0, color, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -2097154, -268435457, 511
                        )
                    )
                    activity.requireBinding().settings.previewBackgroundColorPanel.setColor(color)
                    activity.requireBinding().settings.headerBackgroundColorPanel.setColor(color)
                    activity.requireBinding().settings.mainBackgroundColorPanel.setColor(color)
                    // applyColorFilters reads the theme again, so it has to follow the
                    // updateSettings call above to see the new color.
                    activity.applyColorFilters()
                } else {
                    val binding7 = activity.requireBinding()
                    // The accent color is written at four positions and mirrored onto all four
                    // accent sub-panels.
                    if (colorPanelView == binding7.settings.accentColorPanel) {
                        activity.themeHolder.updateSettings(
                            MonthByWeekThemeVO.copyOf(
                                activity.getThemeVo(),
                                0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                false, 0, 0, 0, 0, color, color, color, color, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -503316481, -1, 511
                            )
                        )
                        activity.requireBinding().settings.primaryAccentColorPanel.setColor(color)
                        activity.requireBinding().settings.secondaryAccentColorPanel.setColor(color)
                        activity.requireBinding().settings.tertiaryAccentColorPanel.setColor(color)
                        activity.requireBinding().settings.quaternaryAccentColorPanel.setColor(color)
                    } else {
                        val binding12 = activity.requireBinding()
                        // The icon color changes the theme and tints header view B here.
                        // applyColorFilters is not called on this path.
                        if (colorPanelView == binding12.settings.iconColorPanel) {
                            activity.themeHolder.updateSettings(
                                MonthByWeekThemeVO.copyOf(
                                    activity.getThemeVo(),
                                    0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                    false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                    false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                    0, color, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -1, -134217729, 511
                                )
                            )
                            activity.requireBinding().preview.header.B.setColorFilter(color)
                        } else {
                            // The sub-panels below each change one theme value and update no other
                            // panel.
                            var selectedColor: ColorPanelView = activity.requireBinding().settings.previewBackgroundColorPanel
                            if (colorPanelView == selectedColor) {
                                activity.themeHolder.updateSettings(
                                    MonthByWeekThemeVO.copyOf(
                                        activity.getThemeVo(),
                                        0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                        false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                        false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                        0, 0, color, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -1, -268435457, 511
                                    )
                                )
                                // The preview background takes part in the header tinting, so the
                                // filters are reapplied after the theme is updated.
                                activity.applyColorFilters()
                            } else {
                                selectedColor = activity.requireBinding().settings.mainBackgroundColorPanel
                                if (colorPanelView == selectedColor) {
                                    activity.themeHolder.updateSettings(
                                        MonthByWeekThemeVO.copyOf(
                                            activity.getThemeVo(),
                                            color, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                            false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                            false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                            0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -2, -1, 511
                                        )
                                    )
                                } else {
                                    selectedColor = activity.requireBinding().settings.primaryTextColorPanel
                                    if (colorPanelView == selectedColor) {
                                        activity.themeHolder.updateSettings(
                                            MonthByWeekThemeVO.copyOf(
                                                activity.getThemeVo(),
                                                0, color, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -3, -1, 511
                                            )
                                        )
                                    } else {
                                        selectedColor = activity.requireBinding().settings.headerBackgroundColorPanel
                                        if (colorPanelView == selectedColor) {
                                            activity.themeHolder.updateSettings(
                                                MonthByWeekThemeVO.copyOf(
                                                    activity.getThemeVo(),
                                                    0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                    false, color, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                    false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                    0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -2097153, -1, 511
                                                )
                                            )
                                        } else {
                                            selectedColor = activity.requireBinding().settings.secondaryTextColorPanel
                                            if (colorPanelView == selectedColor) {
                                                activity.themeHolder.updateSettings(
                                                    MonthByWeekThemeVO.copyOf(
                                                        activity.getThemeVo(),
                                                        0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                        false, 0, color, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                        false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                        0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -4194305, -1, 511
                                                    )
                                                )
                                            } else {
                                                val binding18 = activity.requireBinding()
                                                if (colorPanelView == binding18.settings.tertiaryTextColorPanel) {
                                                    activity.themeHolder.updateSettings(
                                                        MonthByWeekThemeVO.copyOf(
                                                            activity.getThemeVo(),
                                                            0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                            false, 0, 0, color, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                            false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                            0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -8388609, -1, 511
                                                        )
                                                    )
                                                } else {
                                                    val binding19 = activity.requireBinding()
                                                    if (colorPanelView == binding19.settings.quaternaryTextColorPanel) {
                                                        activity.themeHolder.updateSettings(
                                                            MonthByWeekThemeVO.copyOf(
                                                                activity.getThemeVo(),
                                                                0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                false, 0, 0, 0, color, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -16777217, -1, 511
                                                            )
                                                        )
                                                    } else {
                                                        val binding20 = activity.requireBinding()
                                                        if (colorPanelView == binding20.settings.primaryAccentColorPanel) {
                                                            activity.themeHolder.updateSettings(
                                                                MonthByWeekThemeVO.copyOf(
                                                                    activity.getThemeVo(),
                                                                    0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                    false, 0, 0, 0, 0, color, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                    false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                    0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -33554433, -1, 511
                                                                )
                                                            )
                                                        } else {
                                                            val binding21 = activity.requireBinding()
                                                            if (colorPanelView == binding21.settings.tertiaryAccentColorPanel) {
                                                                activity.themeHolder.updateSettings(
                                                                    MonthByWeekThemeVO.copyOf(
                                                                        activity.getThemeVo(),
                                                                        0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                        false, 0, 0, 0, 0, 0, 0, color, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                        false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                        0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -134217729, -1, 511
                                                                    )
                                                                )
                                                            } else {
                                                                val binding22 = activity.requireBinding()
                                                                if (colorPanelView == binding22.settings.secondaryAccentColorPanel) {
                                                                    activity.themeHolder.updateSettings(
                                                                        MonthByWeekThemeVO.copyOf(
                                                                            activity.getThemeVo(),
                                                                            0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                            false, 0, 0, 0, 0, 0, color, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                            false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                            0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -67108865, -1, 511
                                                                        )
                                                                    )
                                                                } else {
                                                                    val binding23 = activity.requireBinding()
                                                                    if (colorPanelView == binding23.settings.quaternaryAccentColorPanel) {
                                                                        activity.themeHolder.updateSettings(
                                                                            MonthByWeekThemeVO.copyOf(
                                                                                activity.getThemeVo(),
                                                                                0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                                false, 0, 0, 0, 0, 0, 0, 0, color, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                                false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                                0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -268435457, -1, 511
                                                                            )
                                                                        )
                                                                    } else {
                                                                        val binding24 = activity.requireBinding()
                                                                        if (colorPanelView == binding24.settings.highlightColorPanel) {
                                                                            activity.themeHolder.updateSettings(
                                                                                MonthByWeekThemeVO.copyOf(
                                                                                    activity.getThemeVo(),
                                                                                    0, 0, color, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                                    false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                                    false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                                    0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -5, -1, 511
                                                                                )
                                                                            )
                                                                        } else {
                                                                            val binding25 = activity.requireBinding()
                                                                            if (colorPanelView == binding25.settings.eventColorPanel) {
                                                                                activity.themeHolder.updateSettings(
                                                                                    MonthByWeekThemeVO.copyOf(
                                                                                        activity.getThemeVo(),
                                                                                        0, 0, 0, color, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                                        false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                                        false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                                        0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -9, -1, 511
                                                                                    )
                                                                                )
                                                                                // Only this branch passes the full settings to the
                                                                                // coordinator. updateWidgetModel at the end passes
                                                                                // it only weeks and times, so an event color change
                                                                                // would otherwise not reach the model.
                                                                                activity.monthByWeekModelCoordinator.update(
                                                                                    activity.getThemeVo().toModelSettings()
                                                                                )
                                                                            } else {
                                                                                val binding26 = activity.requireBinding()
                                                                                if (colorPanelView == binding26.settings.restrictedColorPanel) {
                                                                                    activity.themeHolder.updateSettings(
                                                                                        MonthByWeekThemeVO.copyOf(
                                                                                            activity.getThemeVo(),
                                                                                            0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                                            false, 0, 0, 0, 0, 0, 0, 0, 0, color, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                                            false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                                            0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -536870913, -1, 511
                                                                                        )
                                                                                    )
                                                                                    // The restricted color stays in the theme even when
                                                                                    // the feature is locked. The panel's label then
                                                                                    // shows the upgrade message, and the subclass hook
                                                                                    // onActivityReady runs.
                                                                                    if (!activity.isFeatureUnlocked()) {
                                                                                        showColorPanelError(
                                                                                            colorPanelView,
                                                                                            activity.getLockedFeatureMessage()
                                                                                        )
                                                                                        activity.onActivityReady(activity)
                                                                                    }
                                                                                } else {
                                                                                    val binding27 = activity.requireBinding()
                                                                                    if (colorPanelView == binding27.settings.restrictedAccentColorPanel) {
                                                                                        activity.themeHolder.updateSettings(
                                                                                            MonthByWeekThemeVO.copyOf(
                                                                                                activity.getThemeVo(),
                                                                                                0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                                                false, 0, 0, 0, 0, 0, 0, 0, 0, 0, color, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                                                false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                                                0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -1073741825, -1, 511
                                                                                            )
                                                                                        )
                                                                                        // Same locked-feature handling as the restricted
                                                                                        // panel above.
                                                                                        if (!activity.isFeatureUnlocked()) {
                                                                                            showColorPanelError(
                                                                                                colorPanelView,
                                                                                                activity.getLockedFeatureMessage()
                                                                                            )
                                                                                            activity.onActivityReady(activity)
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs after every branch, including when no panel matched. It does nothing until init
            // is done, the coordinator exists and both preview cell sizes are positive.
            activity.updateWidgetModel()
        }
    }

    /**
     * Fills the options spinner from displayOptions, built on first access.
     */
    fun setupOptionsSpinner() {
        val binding = this.binding!!
        binding.settings.optionsSpinner.adapter =
            createSpinnerAdapter(displayOptions.value as Array<String>)
    }

    /**
     * imageAlpha takes 0 to 255, so a transparency of 0 draws the image fully opaque and 255 hides
     * it. For example, 64 gives 191.
     */
    fun applyImageTransparency(i: ImageView) {
        i.imageAlpha = 255 - getThemeVo().transparency
    }

    var hasChanges = false
    var isRtl = false
    var widgetName: String? = null
    /**
     * Called from initTopSheet once the tabs exist. It sets the starting visibility of the
     * settings groups and the preview header, then fills the header title.
     */
    open fun setupViews() {
        binding!!.generalSettings.settingsLayout.visibility = View.VISIBLE
        binding!!.colorSettings.unusedOptionLayout.visibility = View.GONE
        binding!!.extraSettings.scrollView.visibility = View.GONE
        // The tab listener is added here, after initTopSheet has added the tabs.
        binding!!.tabLayout.addOnTabSelectedListener(TabSelectedListener(this, 1))

        binding!!.preview.header.E.visibility = View.VISIBLE
        binding!!.preview.header.C.visibility = View.VISIBLE

        binding!!.preview.header.B.visibility = View.GONE
        binding!!.preview.backgroundImage.visibility = View.GONE

        binding!!.preview.header.D.visibility = View.VISIBLE
        binding!!.preview.header.G.visibility = View.VISIBLE
        binding!!.preview.header.F.visibility = View.VISIBLE

        // Hidden on Android 12 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            binding!!.colorSettings.legacyOptionLayout.visibility = View.GONE
            binding!!.colorSettings.legacyOptionDivider.visibility = View.GONE
        }

        // In preset mode setButtonsVisible(true) hides the default button and its divider.
        // Otherwise both are shown.
        if (isPresetMode()) {
            setButtonsVisible(true)
        } else {
            binding!!.defaultButton.visibility = View.VISIBLE
            binding!!.defaultButtonDivider.visibility = View.VISIBLE
        }

        // Only a class name with a week count ("1Week", "2Week", "3Week") switches to week name
        // mode and hides the month-only option; the "Month or weeks" widget keeps its month.
        if (getWeekCountFromComponentName() != -1) {
            isWeekNameMode = true
            binding!!.generalSettings.monthOnlyOption.visibility = View.GONE
        }
        // Set once the mode is known, so a week widget's title names its weeks.
        binding!!.preview.header.D.text = formatDateRangeText()

        // Registered after the title text is set. Each call of setupViews adds another listener to
        // the preview's tree observer.
        binding!!.preview.previewLayout.viewTreeObserver.addOnGlobalLayoutListener(
            GlobalLayoutListener(
                3,
                this,
            ),
        )

        // Extra options are shown only for right-to-left layouts
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // Records the layout direction for later use, and opens the two right-to-left rows
            // that are otherwise hidden.
            isRtl = true
            binding!!.extraSettings.rtlOptionLayout.visibility = View.VISIBLE
            binding!!.extraSettings.rtlOptionHintLayout.visibility = View.VISIBLE
        } else {
            binding!!.extraSettings.rtlOptionLayout.visibility = View.GONE
            binding!!.extraSettings.rtlOptionHintLayout.visibility = View.GONE
        }
    }

    /**
     * Shows one color picker at a time. Any dialog left under the same tag is dismissed and
     * removed before a new one is built.
     */
    fun showColorPicker(colorPickerView: ColorPanelView?) {
        val fragmentManager = supportFragmentManager
        val transactionManager = supportFragmentManager
        val fragmentByTag = transactionManager
            .findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?

        if (fragmentByTag != null) {
            // The state-loss variants allow this to run after onSaveInstanceState without
            // throwing.
            fragmentByTag.dismissAllowingStateLoss()
            with(transactionManager.beginTransaction()) {
                remove(fragmentByTag)
                commitAllowingStateLoss()
            }
        }

        // The panel's current color goes into the dialog arguments under "color", so the picker
        // opens on it. A null panel throws at this line.
        val colorValue = colorPickerView!!.color
        val colorPickerDialogBuilder = ColorPickerDialogBuilder().apply {

            val args = Bundle().apply {
                putInt("color", colorValue)
            }
            setArguments(args)

            titleResId = R.string.select_color_label
            // The callback gets the builder, the panel and the activity. The panel is what
            // onColorSelected later matches against the settings panels.
            onColorSelected = ColorPickerCallback(
                this,
                colorPickerView,
                this@MonthByWeekWidgetSettingsActivityBase,
                9,
            )
            onCancel = CancelListener(9)
        }

        // Only these four colorSettings panels get a label and a reset action, each with its own
        // OptionClickListener code. Other panels open without either.
        if (colorPickerView == binding!!.colorSettings.headerTextColorPanel) {
            colorPickerDialogBuilder.label = getLabel()
            colorPickerDialogBuilder.onReset = OptionClickListener(this, 3)
        } else if (colorPickerView == binding!!.colorSettings.dayOfWeekTextColorPanel) {
            colorPickerDialogBuilder.label = getLabel()
            colorPickerDialogBuilder.onReset = OptionClickListener(this, 4)
        } else if (colorPickerView == binding!!.colorSettings.headerBackgroundColorPanel) {
            colorPickerDialogBuilder.label = getLabel()
            colorPickerDialogBuilder.onReset = OptionClickListener(this, 5)
        } else if (colorPickerView == binding!!.colorSettings.gridBackgroundColorPanel) {
            colorPickerDialogBuilder.label = getLabel()
            colorPickerDialogBuilder.onReset = OptionClickListener(this, 6)
        }
        colorPickerDialogBuilder.show(fragmentManager, "ColorPickerDialogFragment")
    }

    /**
     * Switches the preview header between the large and the compact layout
     * and updates the preview background for the selected background type.
     */
    fun applyModeLayout(isDayMode: Boolean, refreshModel: Boolean) {
        val container = binding!!.preview.header.H
        // The header container is 48 dp tall in day mode and 32 dp otherwise. DensityHelper
        // converts the height for the current screen density.
        val headerHeight = if (isDayMode) 48 else 32
        container.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DensityHelper.dpToPx(this, headerHeight),
        )

        val headerTextSize = if (isDayMode) 20 else 14
        val arrowVisibility = if (isDayMode) View.GONE else View.VISIBLE
        val textMarginStart = DensityHelper.dpToPx(this, 16)
        val arrowMarginStart = DensityHelper.dpToPx(this, 8)

        // The constraints are cloned from the container, so only the anchors cleared or connected
        // below change. applyTo commits them all at once.
        val constraintSet = ConstraintSet()
        constraintSet.clone(container)

        // Day mode anchors D to the start edge with a 16 dp margin, C to the end edge, and E just
        // before C, leaving D's end free.
        if (isDayMode) {
            constraintSet.clear(binding!!.preview.header.D.id, ConstraintSet.END)
            constraintSet.clear(binding!!.preview.header.C.id, ConstraintSet.START)
            constraintSet.connect(
                binding!!.preview.header.D.id, ConstraintSet.START,
                binding!!.preview.header.H.id, ConstraintSet.START, textMarginStart,
            )
            constraintSet.connect(
                binding!!.preview.header.C.id, ConstraintSet.END,
                binding!!.preview.header.H.id, ConstraintSet.END, arrowMarginStart,
            )
            constraintSet.connect(
                binding!!.preview.header.E.id, ConstraintSet.END,
                binding!!.preview.header.C.id, ConstraintSet.START, arrowMarginStart,
            )
        } else {
            // The other mode pins D to both edges with no margin, then places E before D and C
            // after it.
            constraintSet.clear(binding!!.preview.header.C.id, ConstraintSet.END)
            constraintSet.connect(
                binding!!.preview.header.D.id, ConstraintSet.START,
                binding!!.preview.header.H.id, ConstraintSet.START, 0,
            )
            constraintSet.connect(
                binding!!.preview.header.D.id, ConstraintSet.END,
                binding!!.preview.header.H.id, ConstraintSet.END, 0,
            )
            constraintSet.connect(
                binding!!.preview.header.E.id, ConstraintSet.END,
                binding!!.preview.header.D.id, ConstraintSet.START, 0,
            )
            constraintSet.connect(
                binding!!.preview.header.C.id, ConstraintSet.START,
                binding!!.preview.header.D.id, ConstraintSet.END, 0,
            )
        }
        constraintSet.applyTo(container)

        // The title text is 20 sp and normal weight in day mode, 14 sp and bold otherwise. F and G
        // are shown only outside day mode.
        binding!!.preview.header.D.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            headerTextSize.toFloat(),
        )
        if (isDayMode) {
            binding!!.preview.header.D.setTypeface(null, Typeface.NORMAL)
        } else {
            binding!!.preview.header.D.setTypeface(null, Typeface.BOLD)
        }
        binding!!.preview.header.F.visibility = arrowVisibility
        binding!!.preview.header.G.visibility = arrowVisibility

        // Types 1 and 2 pick a drawable from the theme color spinner position (0, 1 or 2) and
        // dontShowGrid. Any other position falls back to the blue drawable. For example, type 2,
        // position 1 and dontShowGrid true give whiteframe_green_double_line.
        val widgetLayout = when (getThemeVo().checkableBackgroundType) {
            1 -> {
                val index = when {
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 0 && getThemeVo().dontShowGrid -> R.drawable.colorboard_blue_double_line
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 0 && !getThemeVo().dontShowGrid -> R.drawable.colorboard_blue
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 1 && getThemeVo().dontShowGrid -> R.drawable.colorboard_green_double_line
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 1 && !getThemeVo().dontShowGrid -> R.drawable.colorboard_green
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 2 && getThemeVo().dontShowGrid -> R.drawable.colorboard_pink_double_line
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 2 && !getThemeVo().dontShowGrid -> R.drawable.colorboard_pink
                    else -> R.drawable.colorboard_blue
                }
                index
            }

            2 -> {
                val index = when {
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 0 && getThemeVo().dontShowGrid -> R.drawable.whiteframe_blue_double_line
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 0 && !getThemeVo().dontShowGrid -> R.drawable.whiteframe_blue
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 1 && getThemeVo().dontShowGrid -> R.drawable.whiteframe_green_double_line
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 1 && !getThemeVo().dontShowGrid -> R.drawable.whiteframe_green
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 2 && getThemeVo().dontShowGrid -> R.drawable.whiteframe_pink_double_line
                    binding!!.colorSettings.themeColorSpinner.selectedItemPosition == 2 && !getThemeVo().dontShowGrid -> R.drawable.whiteframe_pink
                    else -> R.drawable.whiteframe_blue
                }
                index
            }

            else -> -1
        }

        // -1 marks every type other than 1 and 2. updateBackgroundImage handles those types, and
        // it draws only for 3 to 8.
        if (widgetLayout != -1) {
            binding!!.preview.backgroundImage.setImageResource(widgetLayout)
        } else {
            updateBackgroundImage(getThemeVo().checkableBackgroundType)
        }

        // Callers that refresh the model themselves pass false here to avoid a second render.
        if (refreshModel) updateWidgetModel()
    }

    /**
     * Sets the coordinator's default header and grid colors for the background type. Types 0 and 1
     * set only the header to transparent and leave the grid color as it was. Unlisted types change
     * nothing.
     */
    fun syncModelDefaults() {
        // Build the model defaults based on background type
        when (getThemeVo().checkableBackgroundType) {
            0 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = Color.TRANSPARENT
            }

            1 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = Color.TRANSPARENT
            }

            2 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = Color.TRANSPARENT
                monthByWeekModelCoordinator.gridBackgroundColor = DefaultColors.defaultSolidColorBackground
            }

            3 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = DefaultColors.defaultMaterialTransparency
                monthByWeekModelCoordinator.gridBackgroundColor = DefaultColors.defaultMaterialBackground
            }

            4 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = DefaultColors.defaultTransparency
                monthByWeekModelCoordinator.gridBackgroundColor = DefaultColors.defaultGlassBackground
            }

            5 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = Color.TRANSPARENT
                monthByWeekModelCoordinator.gridBackgroundColor = DefaultColors.presetFiveBackground
            }

            6 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = Color.TRANSPARENT
                monthByWeekModelCoordinator.gridBackgroundColor = DefaultColors.presetSixBackground
            }

            7 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = Color.TRANSPARENT
                monthByWeekModelCoordinator.gridBackgroundColor = DefaultColors.presetSevenBackground
            }

            8 -> {
                monthByWeekModelCoordinator.headerBackgroundColor = Color.TRANSPARENT
                monthByWeekModelCoordinator.gridBackgroundColor = DefaultColors.presetEightBackground
            }
        }

        getThemeVo()
    }

    fun showDiscardDialog() {
        // A configure intent means a widget being placed, so the dialog asks to discard the
        // widget. Otherwise it asks to discard the changes.
        val messageId = if (isConfigureIntent())
            R.string.discard_widget_title
        else
            R.string.discard_widget_changes_title
        // The discard button runs OptionClickListener code 1. Keep editing has no listener and
        // only closes the dialog.
        val listener = OptionClickListener(this, 1)
        val cancelId = R.string.keep_editing
        val positiveId = R.string.discard
        val builder = AlertDialogBuilder(this)
        builder.setTitle(messageId)
        builder.setNegativeButton(cancelId, null)
        builder.setPositiveButton(positiveId, listener)
        builder.show()
    }

    /**
     * Passing true hides the default button and its divider; passing false shows them.
     */
    fun setButtonsVisible(make: Boolean) {
        binding ?: return
        if (make) {
            binding!!.defaultButton.visibility = View.GONE
            binding!!.defaultButtonDivider.visibility = View.GONE
        } else {
            binding!!.defaultButton.visibility = View.VISIBLE
            binding!!.defaultButtonDivider.visibility = View.VISIBLE
        }
    }

    // Whether all settings are left at their default values; always true in preset mode
    fun isAllDefault(): Boolean {
        if (!isPresetMode()) {
            // Every condition must hold: background type below 3, both feature switches off, both
            // colorSettings panels still Int.MIN_VALUE (unset), custom background off, both
            // default-on switches on, and both extra spinners at 0 or with no selection (-1).
            if (getThemeVo().checkableBackgroundType < 3 && !binding!!.generalSettings.optionalFeatureSwitch.isChecked &&
                !binding!!.colorSettings.customColorSwitch.isChecked &&
                binding!!.colorSettings.headerBackgroundColorPanel.color == Int.MIN_VALUE &&
                binding!!.colorSettings.gridBackgroundColorPanel.color == Int.MIN_VALUE &&
                !binding!!.colorSettings.customBackgroundSwitch.isChecked &&
                binding!!.generalSettings.defaultOnSwitch.isChecked &&
                binding!!.generalSettings.secondDefaultOnSwitch.isChecked &&
                binding!!.extraSettings.primarySpinner.selectedItemPosition <= 0 &&
                binding!!.extraSettings.secondarySpinner.selectedItemPosition <= 0
            ) {
                return true
            }

            return false
        }

        return true
    }

    var flag = false

    /**
     * The option button is enabled only when the settings have the feature both enabled and
     * available.
     */
    fun updateButtonEnabled(settings: MonthByWeekSettings) {
        if (!settings.featureEnabled || !settings.featureAvailable) {
            binding!!.content.optionButton.isEnabled = false
        } else {
            binding!!.content.optionButton.isEnabled = true
        }
    }

    fun showTimePicker(isStart: Boolean) {

        val hourOfDay: Int
        val minute: Int

        if (isStart) {
            // The start picker opens on the start Time's hour and minute, the end picker on the
            // end Time's. Both Times come from the lazies in the init block.
            hourOfDay = getTimeHolder().hour
            minute = getTimeHolder().minute
        } else {
            hourOfDay = getTimeValue().hour
            minute = getTimeValue().minute
        }

        val fragTag: String

        // Separate tags let a start picker and an end picker each be found under their own name.
        if (isStart) {
            fragTag = "startHourFrag"
        } else {
            fragTag = "endHourFrag"
        }

        // The clock follows the system 24-hour setting, the same test bindSettings uses for the
        // displayed times.
        val is24Hour = DateFormat.is24HourFormat(this)
        val format = if (is24Hour) {
            TimeFormat.CLOCK_24H
        } else {
            TimeFormat.CLOCK_12H
        }
        val picker = MaterialTimePicker.Builder().setHour(hourOfDay)
            .setMinute(minute)
            .setTimeFormat(format)
            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
            .build()

        // The positive-button callback gets isStart and the picker, so it can tell which time was
        // picked and read the chosen values.
        picker.addOnPositiveButtonClickListener(
            HourPickerCallback(
                isStart,
                this@MonthByWeekWidgetSettingsActivityBase,
                picker,
                2
            )
        )

        picker.show(supportFragmentManager, fragTag)
    }

    /**
     * B takes the accent color only when colorMode is 0; in other modes it keeps whatever filter
     * it had. The other header views always take the foreground color.
     */
    fun applyColorFilters() {
        val s = binding!!.preview
        if (getThemeVo().colorMode == 0)
            s.header.B.setColorFilter(getThemeVo().accentColor)
        s.header.C.setColorFilter(getThemeVo().foregroundColor)
        s.header.E.setColorFilter(getThemeVo().foregroundColor)
        s.header.G.setColorFilter(getThemeVo().foregroundColor)
        s.header.F.setColorFilter(getThemeVo().foregroundColor)
        s.header.D.setTextColor(getThemeVo().foregroundColor)
    }

    /**
     * Options 7 and up, the translucent types in updateBackgroundImage, show the translucent
     * title, panel and divider. Lower options hide them.
     */
    fun updateOptionVisibility(option: Int) {
        when {
            option >= 7 -> {
                binding!!.content.translucentOptionTitle.visibility = View.VISIBLE
                binding!!.content.translucentOptionPanel.visibility = View.VISIBLE
                binding!!.content.translucentOptionDivider.visibility = View.VISIBLE
            }
            else -> {
                binding!!.content.translucentOptionTitle.visibility = View.GONE
                binding!!.content.translucentOptionPanel.visibility = View.GONE
                binding!!.content.translucentOptionDivider.visibility = View.GONE
            }
        }
        updateOptionalRowVisibility(option)
    }

    /**
     * The optional row needs both the theme flag and an option of 7 or more. For example, option 8
     * with the flag off hides it.
     */
    fun updateOptionalRowVisibility(option: Int) {
        if (getThemeVo().optionalRowEnabled && option >= 7) {
            binding!!.content.optionalRow.visibility = View.VISIBLE
        } else {
            binding!!.content.optionalRow.visibility = View.GONE
        }
    }

    /**
     * Types 3 to 6 set a background drawable, chosen by doubleLine. Types 7 and 8 use the cached
     * bitmap and draw their skin on the overlay. Any other value leaves the images unchanged.
     */
    fun updateBackgroundImage(option: Int) {
        when (option) {
            3 -> {
                // darkness
                if (getThemeVo().doubleLine) {
                    binding!!.preview.backgroundImage.setImageResource(R.drawable.darkness_double_line)
                } else {
                    binding!!.preview.backgroundImage.setImageResource(R.drawable.darkness)
                }
            }
            4 -> {
                // brightness
                if (getThemeVo().doubleLine) {
                    binding!!.preview.backgroundImage.setImageResource(R.drawable.brightness_double_line)
                } else {
                    binding!!.preview.backgroundImage.setImageResource(R.drawable.brightness)
                }
            }
            5 -> {
                // modern
                if (getThemeVo().doubleLine) {
                    binding!!.preview.backgroundImage.setImageResource(R.drawable.modern_double_line)
                } else {
                    binding!!.preview.backgroundImage.setImageResource(R.drawable.modern)
                }
            }
            6 -> {
                // classic
                if (getThemeVo().doubleLine) {
                    binding!!.preview.backgroundImage.setImageResource(R.drawable.classic_double_line)
                } else {
                    binding!!.preview.backgroundImage.setImageResource(R.drawable.classic)
                }
            }
            7 -> {
                // translucent; without a bitmap yet, load it (the one loaded at once, else none until it is ready)
                binding!!.preview.backgroundImage.setImageBitmap(backgroundBitmap ?: run { loadBackgroundBitmap(); backgroundBitmap })
                if (getThemeVo().doubleLine) {
                    binding!!.preview.overlayImage.setImageResource(R.drawable.translucent_double_line)
                } else {
                    binding!!.preview.overlayImage.setImageResource(R.drawable.translucent)
                }
            }
            8 -> {
                // translucent dark
                binding!!.preview.backgroundImage.setImageBitmap(backgroundBitmap ?: run { loadBackgroundBitmap(); backgroundBitmap })
                if (getThemeVo().doubleLine) {
                    binding!!.preview.overlayImage.setImageResource(R.drawable.translucent_dark_double_line)
                } else {
                    binding!!.preview.overlayImage.setImageResource(R.drawable.translucent_dark)
                }
            }
        }
    }

    /**
     * Option 0 updates all nine pickers. Any other option skips the accent, background, header,
     * Saturday and Sunday pickers and updates the remaining five.
     */
    fun updatePaintColors(option: Int) {

        if (option == 0) {
            binding!!.content.accentColorPicker.color = getThemeVo().accentColor
        }

        binding!!.content.foregroundColorPicker.color = getThemeVo().foregroundColor
        binding!!.content.textColorPicker.color = getThemeVo().textColor
        binding!!.content.todayColorPicker.color = getThemeVo().todayColor
        if (option == 0) {
            binding!!.content.backgroundColorPicker.color = getThemeVo().backgroundColor
            binding!!.content.headerColorPicker.color = getThemeVo().headerColor
            binding!!.content.saturdayColorPicker.color = getThemeVo().saturdayColor
            binding!!.content.sundayColorPicker.color = getThemeVo().sundayColor
        }
        binding!!.content.eventColorPicker.color = getThemeVo().eventColor
        binding!!.content.weekNumberColorPicker.color = getThemeVo().weekNumberColor
    }

    protected val lazyDefaults = lazy {
        // Built on first access, so the colors and dimensions are read from the activity's
        // resources at that point. Dimensions are truncated to whole pixels by toInt. A
        // non-numeric update-period entry throws when this lazy is first read.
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
     * Each day code must name a static int field of java.util.Calendar, whose days the widget
     * stores. Codes that don't resolve are dropped, which shifts every later position relative to
     * the string array.
     */
    val weekDayValues = lazy {
        // Resolved once and cached. bindSettings and setupViews2 both index into the result, so
        // the spinner entries and the stored day values share these positions.
        resources.getStringArray(com.jalvivex.R.array.cond_entry_day_codes)
            .mapNotNull { v ->
                try {
                    // The field is static, so getInt(null) reads it. For a code such as MONDAY
                    // this returns the value of Calendar.MONDAY, which is 2.
                    Calendar::class.java.getField("$v")
                        .getInt(null)
                } catch (_: Exception) {
                    null
                }
            }
            .toIntArray()
    }

    /**
     * Pushes every stored value into the views. It ends with applyCustomColors without a model
     * refresh, because refreshPreview then runs refreshAll, which ends in updateWidgetModel.
     */
    fun MonthByWeekSettings.bindSettings() {
        binding!!.widgetOptions.ltrLayoutSwitch.isChecked = this.useLtrLayout
        // Forcing LTR overrides the preview container's direction and hides the right-to-left
        // options, so the header switch is bound only in right-to-left locales without forced LTR.
        if (this.useLtrLayout) {
            binding!!.preview.previewContainer.layoutDirection = View.LAYOUT_DIRECTION_LTR
            binding!!.widgetOptions.rtlOptionsLayout.visibility = View.GONE
        } else if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // In right-to-left locales the header alone can be forced to left-to-right
            binding!!.widgetOptions.rtlOptionsLayout.visibility = View.VISIBLE
            // The header direction is set only when the switch is on. Turning the switch off does
            // not reset the header here.
            binding!!.widgetOptions.ltrHeaderSwitch.isChecked = this.useLtrHeader
            if (this.useLtrHeader) {
                binding!!.preview.previewHeader.headerLayout.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        }

        binding!!.generalOptions.showWeekNumbersCheck.isChecked = this.showWeekNumbers
        binding!!.generalOptions.showDeclinedCheck.isChecked = this.showDeclinedEvents

        // Spinners that get a tag store the same index in it as the selection. eventStyleSpinner,
        // weekCountSpinner and the other plain setSelection calls set no tag.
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
        // Only theme 0 tints and swaps the preview header icon. The icon picker is set for every
        // theme, so for theme 0 it is set twice with the same color.
        if (this.theme == 0) {
            binding!!.appearanceOptions.iconColorPicker.setColor(customDayColor)
            binding!!.preview.previewHeader.headerIcon.setColorFilter(customDayColor)
            binding!!.preview.previewHeader.headerIcon.setImageResource(IconResolver.getIconResource(customDayIcon))
        }
        binding!!.appearanceOptions.iconNumberText.text = customDayIcon.toString()
        binding!!.appearanceOptions.iconColorPicker.tag = customDayColor
        binding!!.appearanceOptions.iconColorPicker.setColor(customDayColor)

        binding!!.appearanceOptions.backgroundColorPicker.tag = this.backgroundColor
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
        // For example, alpha 128 gives ceil(50.196) = 51 and shows "51%". 255 gives 100 and 0
        // gives 0.
        val dimmingValPerc = ceil(dimmingVal * 100.0 / 255.0).toInt()
        binding!!.appearanceOptions.transparencySeekBar.progress = dimmingValPerc
        binding!!.appearanceOptions.transparencyText.text = "$dimmingValPerc%"

        val maxHeight = this.maxHeight
        binding!!.appearanceOptions.maxHeightText.text = maxHeight.toString()
        binding!!.appearanceOptions.maxHeightSeekBar.progress = maxHeight

        val fontScaleVal = this.fontScale
        binding!!.appearanceOptions.fontScaleSeekBar.progress = fontScaleVal
        binding!!.appearanceOptions.fontScaleText.text = fontScaleVal.toString()

        updateOptionVisibility(this.theme)
        binding!!.appearanceOptions.lineSpacingSeekBar.progress = this.lineSpacing
        binding!!.appearanceOptions.lineSpacingText.text = this.lineSpacing.toString()

        // Select the entry whose day value matches the stored first day of week
        for (i in weekDayValues.value.indices) {
            // If no stored day matches, the loop ends without a break, and the spinner keeps its
            // previous selection and tag.
            if (weekDayValues.value[i] == this.firstDayOfWeek) {
                binding!!.generalOptions.firstDayOfWeekSpinner.tag = i
                binding!!.generalOptions.firstDayOfWeekSpinner.setSelection(i)
                break
            }
        }

        binding!!.generalOptions.eventDensitySpinner.setSelection(this.eventDensity)

        binding!!.generalOptions.attendeeDisplaySpinner.setSelection(this.attendeeDisplay)

        // getSelectionIndex returns its argument unchanged, so the stored timeFormat is used
        // directly as the spinner index.
        val timeFormatIndex = getSelectionIndex(this.timeFormat)
        binding!!.generalOptions.timeFormatSpinner.tag = timeFormatIndex
        binding!!.generalOptions.timeFormatSpinner.setSelection(timeFormatIndex)

        binding!!.widgetOptions.clickActionSpinner.tag = this.clickAction
        binding!!.widgetOptions.clickActionSpinner.setSelection(this.clickAction)

        binding!!.widgetOptions.headerClickActionSpinner.tag = this.headerClickAction
        binding!!.widgetOptions.headerClickActionSpinner.setSelection(this.headerClickAction)

        // The three sample panels are reset to Int.MIN_VALUE, the value the code treats as no
        // color set.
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

        // The check box is on only for mode 1, while the spinner shows the mode as an index.
        binding!!.generalOptions.firstWeekModeCheck.isChecked = this.firstWeekMode == 1
        (binding!!.layoutSection as SettingsBindingSecondary).weekNumberStandardSpinner.tag = this.firstWeekMode
        (binding!!.layoutSection as SettingsBindingSecondary).weekNumberStandardSpinner.setSelection(this.firstWeekMode)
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

        // This sets only the hours. The apply blocks below set the hours again, together with the
        // minutes and zero seconds, before the times are formatted.
        setWakeAlarmReceiver(this)
        binding!!.widgetOptions.timeRangeSwitch.isChecked = this.timeRangeEnabled
        getStartTime().apply {
            hour = this@bindSettings.startHour
            minute = this@bindSettings.startMinute
            second = 0
        }
        // The flags pick a 24-hour or 12-hour time from the system setting, plus FORMAT_SHOW_TIME.
        val timeString = DateFormat.is24HourFormat(this@MonthByWeekWidgetSettingsActivityBase).let {
            val hourFormat = if (it) DateUtils.FORMAT_24HOUR else DateUtils.FORMAT_12HOUR
            DateUtils.FORMAT_SHOW_TIME or hourFormat
        }
        // toMillis(true) ignores the daylight-saving flag of the Time when converting the
        // wall-clock hour and minute.
        binding!!.widgetOptions.startTimeText.text = DateUtils.formatDateTime(
            this@MonthByWeekWidgetSettingsActivityBase,
            getStartTime().toMillis(true),
            timeString
        )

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

        // The start and end fields can be tapped only while the time range is enabled.
        binding!!.widgetOptions.startTimeText.isEnabled = this.timeRangeEnabled
        binding!!.widgetOptions.endTimeText.isEnabled = this.timeRangeEnabled

        // When every setting is at its default, the calendar spinner is set to position 2.
        if (isAllDefault()) {
            binding!!.widgetOptions.calendarSpinner.setSelection(2)
        }
        // applyCustomColors runs with false to skip its own model refresh, because refreshPreview
        // triggers one through refreshAll.
        applyCustomColors(this.customColors, false)
        refreshPreview()
    }

    /**
     * Set with optionsMenu in onCreateOptionsMenu. updateMenuItems checks isInitialized because it
     * can run before the menu exists.
     */
    lateinit var menu: Menu
    /**
     * Passed to DurationLabelFormatter.appendUnit for every unit that getDurationIndex adds after
     * the minutes.
     */
    var useCompactLabels: Boolean = false
    /**
     * 0 means no preset is loaded. The save and delete menu items are shown only while it is
     * non-zero.
     */
    var currentPresetId: Int = 0
    /**
     * Set in onCreate from the injected provider. The Time lazies and formatDateRangeText read it,
     * so they must first be used after onCreate sets it.
     */
    lateinit var timezone: String
    /**
     * These lazies are assigned in the init block at the end of the class. Kotlin runs property
     * initializers and init blocks in textual order, so that block runs last, and each lazy body
     * runs on first access.
     */
    val viewModelLazy: Lazy<TodayWidgetViewModel>
    val timeZoneProviderLazy: Lazy<TimeZoneProvider>
    val widgetPrefsLazy: Lazy<SharedPreferences>
    val timeHolderLazy: Lazy<Time>
    val timeValueLazy: Lazy<Time>
    val durationMinuteValuesLazy: Lazy<ArrayList<Int>>
    val durationLabelsLazy: Lazy<ArrayList<String>>
    val titleTextLazy: Lazy<String>
    val labelLazy: Lazy<String>

    /**
     * Shows the rows that fit the current theme type. Type 0 shows the text and date color rows
     * and the header style. Types 1 and 2 show the frame color. Higher types hide all of these.
     */
    fun updateViewVisibility() {
        val b = requireBinding()
        val mainBinding = b.settings
        val widgetBinding = b.themeSettings
        val headerBinding = b.preview

        val headerBg = headerBinding.header.headerBg
        val bg = headerBinding.bg
        val bgGradient = headerBinding.bgGradient

        // The header options row depends only on its own flag, whatever the theme type.
        mainBinding.headerOptionsRow.visibility =
                if (getThemeVo().headerOptionsEnabled) View.VISIBLE else View.GONE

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

        // The translucent rows are handled by the shared method, with the theme type as the
        // option.
        updateOptionVisibility(getThemeVo().themeType)

        when (getThemeVo().themeType) {
            0 -> {
                headerBg.visibility = View.VISIBLE
                // On Android 12 and later this branch leaves the two alpha rows as they are,
                // matching setupViews, which hides the legacy option there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    widgetBinding.backgroundAlphaRow.visibility = View.VISIBLE
                    widgetBinding.headerAlphaRow.visibility = View.VISIBLE
                }
                bg.visibility = View.GONE
                bgGradient.visibility = View.GONE
            }

            // Types 1 to 6 show the plain background and hide the header background, the gradient
            // and both alpha rows. Types above 8 match no branch and change none of these views.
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

        // The theme's own picture (3 to 8) and the translucent themes' skin (7, 8), as the widget
        // draws them; none is left from a theme picked before.
        headerBinding.backgroundImage.visibility = if (getThemeVo().themeType >= 3) View.VISIBLE else View.GONE
        headerBinding.overlayImage.visibility = if (getThemeVo().themeType >= 7) View.VISIBLE else View.GONE

        // The custom color row is offered only for type 0, the same type that shows the header
        // background.
        if (getThemeVo().themeType == 0) {
            widgetBinding.customColorRow.visibility = View.VISIBLE
        } else {
            widgetBinding.customColorRow.visibility = View.GONE
        }

        // Any highlight style above 0 shows its row.
        if (getThemeVo().highlightStyle > 0) {
            widgetBinding.highlightStyleRow.visibility = View.VISIBLE
        } else {
            widgetBinding.highlightStyleRow.visibility = View.GONE
        }
    }

    /**
     * Refreshes everything in a fixed order: visibility, model defaults, color panels, picker
     * colors and header tints. It then sets the background for the type and finally redraws the
     * model.
     */
    fun refreshAll() {
        updateViewVisibility()
        syncModelDefaults()
        updateSettingsViews()

        // The frame spinner gets a fresh adapter before its selection is set below, so the
        // selection applies to the new entries.
        if (getThemeVo().themeType == 1 || getThemeVo().themeType == 2) {
            updateFrameColorOptions()
        }
        updatePaintColors(getThemeVo().themeType)
        applyColorFilters()

        // Type 0 colors the header background view and restores the stored header style. Types 1
        // and 2 restore the frame color and set its drawable.
        if (getThemeVo().themeType == 0) {
            val headerBg = requireBinding().preview.header.headerBg
            applyBackground(headerBg)
            val theme = getThemeVo()
            val widgetBinding = requireBinding().themeSettings
            val selectionIndex = theme.headerStyleIndex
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
            bg.setImageResource(getBackgroundDrawable(selectionIndex))
        } else {
            updateBackgroundImage(getThemeVo().themeType)
            val bg = requireBinding().preview.bg
            applyBackground(bg)
        }
        updateWidgetModel()
    }

    fun updateMenuItems() {
        // Returns quietly when called before onCreateOptionsMenu has run.
        if (!::menu.isInitialized) return
        val presetPrefs = getPresetPrefs()
        val presetNames = presetPrefs.getString("month_widget_preset_names", null)
        // Load is offered whenever any preset name string is stored.
        if (presetNames != null) {
            menu.findItem(R.id.load).isVisible = true
        } else {
            menu.findItem(R.id.load).isVisible = false
        }
        // Save and delete act on the loaded preset, so both follow currentPresetId.
        val showDelete = currentPresetId != 0
        menu.findItem(R.id.save_current_preset).isVisible = showDelete
        menu.findItem(R.id.delete_current_preset).isVisible = showDelete
    }

    /**
     * Builds a spinner adapter with the platform item and drop-down layouts. Every spinner set up
     * in setupViews2 uses it except the calendar spinner.
     */
    fun createSpinnerAdapter(entries: Array<out Any>): ArrayAdapter<Any> {
        return ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                entries,
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    fun updateWidgetModel() {
        // All three guards must pass. initDone is set only at the end of setupViews2, and the cell
        // sizes come from the preview layout.
        if (!initDone) return
        if (!::monthByWeekModelCoordinator.isInitialized) return
        if (cellWidth <= 0 || cellHeight <= 0) return
        // The title follows the first day of the week, as the grid does.
        binding!!.preview.header.D.text = formatDateRangeText()
        // Both the grid start and the focus day come from the same stored start day, at midnight.
        val time = getStartTimeMillis()
        val focusMillis = computeStartMillis(getThemeVo().weekStartDay, appWidgetId, time)
        val mc = monthByWeekModelCoordinator
        val startMillis = getStartTimeMillis()
        // The coordinator gets at most two weeks here. For example, 6 display weeks with a count
        // of 5 give min 5, then 2; a count of 1 gives 1.
        val weekCap = min(getDisplayWeeks(), getWeekCount())
        val weeksInView = if (weekCap < 2) weekCap else 2
        mc.update(weeksInView, startMillis, focusMillis)
        // Five or more display weeks count as a month view.
        monthByWeekModelCoordinator.isMonthView = getDisplayWeeks() >= 5
        monthByWeekModelCoordinator.weekCount = getDisplayWeeks()
        try {
            requireBinding().preview.widgetDrawView.renderToBitmap()
        } catch (_: Exception) {
        }
    }

    fun getWeekCountFromComponentName(): Int {
        // The checks are case-sensitive and run in order, so a name containing both "1Week" and
        // "2Week" gives 1. A name with none of the three gives -1.
        if (getWidgetComponentName().contains("1Week", false)) return 1
        return if (getWidgetComponentName().contains("2Week", false)) 2
        else if (getWidgetComponentName().contains("3Week", false)) 3 else -1
    }

    /**
     * Returns midnight of the stored start day, or of today when the key "<id>.startTime" is
     * missing or negative. Midnight is taken in the shared Calendar's time zone.
     */
    fun getStartTimeMillis(): Long {
        val prefs = getWidgetPrefs()
        val selectedTime =
                prefs.getLong("$appWidgetId.startTime", -1L).let {
                    // A stored value of -1, or any negative value, counts as no stored start.
                    if (it < 0L) System.currentTimeMillis() else it
                }
        val timeHolder = dialogLazy.value
        timeHolder.setTimeInMillis(selectedTime)
        // The Calendar is shared, so its value is read back right after being set to midnight.
        CalendarUtils.setToMidnight(dialogLazy.value)
        return dialogLazy.value.timeInMillis
    }

    fun requireBinding(): ActivitySettingsBinding {
        return binding!!
    }

    /**
     * Type 1 uses the colorboard drawables and type 2 the whiteframe ones. Position 1 is green, 2
     * is pink and any other is blue, each with a double-line form when doubleLine is set.
     */
    fun getBackgroundDrawable(position: Int): Int {
        // Types other than 1 and 2 give -1. refreshAll calls this only for types 1 and 2, so -1
        // never reaches setImageResource there.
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

    /**
     * Throws when the provider class was not resolved in onCreate.
     */
    fun getWidgetComponentName(): String = componentName!!

    /**
     * The cast throws if the theme state holds anything other than a MonthByWeekThemeVO.
     */
    fun getThemeVo(): MonthByWeekThemeVO = getViewModel().themeState.value as MonthByWeekThemeVO

    /**
     * In week name mode the count comes from the component name. Otherwise it comes from the
     * week-count spinner, and 6 is returned before the binding exists.
     */
    fun getWeekCount(): Int {
        if (isWeekNameMode) {
            val weekNamesNumber = getWeekCountFromComponentName()
            return if (weekNamesNumber != -1) weekNamesNumber else -1
        }
        val currentBinding = binding ?: return 6

        // For example, position 0 gives 1 week and position 3 gives 4 weeks.
        return when (val position = currentBinding.settings.weekCountSpinner.selectedItemPosition) {
            // Spinner position 4 is the month entry, as is no entry chosen, and resolves to 5 or 6
            // weeks. Other positions map to position + 1 weeks.
            4, android.widget.AdapterView.INVALID_POSITION -> if (usesSixWeeks(appWidgetId)) 6 else 5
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

    /**
     * Returns the first shown day of the grid. Month widgets, with a stored type of -1 or 4 and
     * not in week name mode, use the month grid start; all others use the start of the current
     * week.
     */
    fun computeStartMillis(
            weekStartDay: Int,
            widgetId: Int,
            originalTime: Long
    ): Long {
        // The time zone comes from the injected provider on each call, not from the timezone
        // field.
        val timezone = timeZoneProviderLazy.value.getTimeZoneId(null)
        val prefs = getWidgetPrefs()
        // For example, widget 42 reads the key appwidget42_type.
        val preferencesKey = String.format("appwidget%d_type", widgetId)
        val displayWeeks = prefs.getInt(preferencesKey, -1)
        val isRegular =
                (!isWeekNameMode && (displayWeeks == -1 || displayWeeks == 4))
        return if (isRegular) {
            WeekRangeCalculator.getMonthGridStart(weekStartDay, originalTime, timezone)
        } else {
            WeekRangeCalculator.getWeekStart(weekStartDay, originalTime, timezone)
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. Every preset read and write in this class goes through this file.
     */
    fun getPresetPrefs(): SharedPreferences {
        return getSharedPreferences("com.example.vera.calendarplus.widgets.month_widget_presets", 0)
    }

    /**
     * Counts the weeks the widget shows. A stored type of 4 means a month of 5 or 6 weeks, and any
     * other stored type t means t + 1 weeks, so type 2 gives 3.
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
        // With no stored type, month widgets decide between 5 and 6 weeks from the grid. A
        // week-name widget takes its count from the name.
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

    /**
     * Returns the spinner index for a duration in minutes. A value not yet listed is added with a
     * generated label, in sorted position, so the value and label lists stay parallel.
     */
    fun getDurationIndex(minutes: Int): Int {
        var index = 0
        val values = durationMinuteValuesLazy.value
        val labels = durationLabelsLazy.value
        val compactLabels = useCompactLabels
        // Only unlisted values get a label; listed ones reuse the labels built in the init block.
        if (values.indexOf(minutes) == -1) {
            val res = resources
            val builder = StringBuilder()
            // Each unit takes only what remains below the next larger unit. For example, 10140
            // minutes give 0 minutes, 1 hour, 0 days and 1 week.
            val remainingMinutes = minutes % 60
            if (remainingMinutes != 0) {
                builder.append(
                        String.format(
                                res.getQuantityString(SharedR.plurals.Nminutes, remainingMinutes),
                                remainingMinutes,
                        )
                )
            }
            val hours = minutes / 60 % 24
            if (hours > 0) {
                DurationLabelFormatter.appendUnit(
                        builder,
                        res.getQuantityString(SharedR.plurals.Nhours, hours),
                        hours,
                        compactLabels,
                )
            }
            val days = minutes / 1440 % 7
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
            // The label is trimmed of leading and trailing spaces and control characters.
            val label = builder.toString().trim { it <= ' ' }
            val size = values.size
            var position = 0
            // Insert the new value so the list stays sorted ascending
            while (true) {
                // The loop stops at the first larger value. For example, with 15, 30, 60, 120 and
                // 1440 listed, 90 goes in at position 3, before 120.
                if (position >= size) {
                    values.add(minutes)
                    labels.add(size, label)
                    break
                }
                // Values equal to a listed one never reach this loop, so no duplicates are added.
                if (minutes < values[position]) {
                    values.add(position, minutes)
                    labels.add(position, label)
                    break
                }
                position++
            }
        }
        // The value is now listed, so the lookup finds it. The tag records the index chosen.
        val indexOf = durationMinuteValuesLazy.value.indexOf(minutes)
        if (indexOf >= 0) {
            index = indexOf
        }
        requireBinding().settings.durationSpinner.tag = index
        return index
    }

    /**
     * Empty and final, so a subclass cannot react to denied permissions through this listener.
     */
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

    /**
     * Builds the header title. Five or more weeks show the month and year of the start day; fewer
     * weeks show the date range from the grid start to the end of the last shown week.
     */
    fun formatDateRangeText(): String {
        return if (getDisplayWeeks() >= 5) {
            // The same millis are passed as start and end, so only one month and year are
            // formatted.
            lazyStringBuilder.value.setLength(0)
            DateUtils.formatDateRange(
                    this,
                    lazyFormatter.value,
                    getStartTimeMillis(),
                    getStartTimeMillis(),
                    DateUtils.FORMAT_SHOW_YEAR or
                            DateUtils.FORMAT_NO_MONTH_DAY or
                            DateUtils.FORMAT_ABBREV_RELATIVE,
                    timezone,
            ).toString()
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
            // One second is subtracted so the end stays inside the last shown day instead of
            // landing on the following midnight. For example, 2 weeks end 14 days minus 1 second
            // after the start.
            val endMillis = getDisplayWeeks() * 7 * 86400000L + startMillis - 1000
            val startCal =
                    Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
                        timeInMillis = startMillis
                        CalendarUtils.setToMidnight(this)
                    }
            val endCal = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
                timeInMillis = endMillis
            }

            // A range crossing a month boundary abbreviates the month names. For example, two
            // weeks starting on the 28th of a 30-day month end in the next month.
            val monthFlags =
                    if (startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH)) {
                        DateUtils.FORMAT_SHOW_DATE or
                                DateUtils.FORMAT_NO_YEAR or
                                DateUtils.FORMAT_ABBREV_MONTH
                    } else {
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
                    }
            // A range crossing a year boundary abbreviates everything, which takes the place of
            // the month flags.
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

    /**
     * Returns true when it had to ask. Both calendar permissions must already be granted (0 is
     * PERMISSION_GRANTED) for it to return false.
     */
    fun requestPermissionsIfNeeded(): Boolean {
        val permissions = requiredPermissions
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == 0 &&
                ContextCompat.checkSelfPermission(this, permissions[1]) == 0) {
            return false
        }
        // 100 equals REQUEST_CALENDAR_PERMISSION, which onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, permissions, 100)
        return true
    }

    /**
     * Empty and final, like onPermissionsDenied.
     */
    final override fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String>) {}

    /** Returns true when an explicit width was previously stored in prefs. */
    fun hasExplicitWidth(): Boolean {
        val prefs = getWidgetPrefs()
        // -1 is the default meaning nothing stored. For example, widget 7 reads
        // appwidget7_explicit_width.
        val key = String.format("appwidget%d_explicit_width", appWidgetId)
        return prefs.getInt(key, -1) != -1
    }

    /**
     * True only for the host's configure action, that is, when a widget is being placed.
     */
    fun isConfigureIntent(): Boolean =
            intent?.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE

    /**
     * With unsaved changes, back asks before leaving. A configure intent always counts as unsaved.
     */
    final override fun onBackPressed() {
        if (hasUnsavedChanges()) {
            showDiscardDialog()
        } else super.onBackPressed()
    }

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the extra. isPresetMode and every per-widget
     * preference key depend on it.
     */
    @JvmField
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    var modelCoordinator: MonthByWeekModelCoordinator? = null
    var contentReady = false
    /**
     * Injected provider of the time zone, read for the timezone field and in computeStartMillis.
     */
    private val model by inject<TimeZoneProvider>()
    private val settingsViewModelLazy = inject<WidgetSettingsViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enable edge-to-edge before super.onCreate()
        EdgeToEdgeHelper.enable(this)
        super.onCreate(savedInstanceState)
        // The layout is inflated and bound directly, then its root becomes the content view.
        binding = ActivitySettingsBinding.bind(
            layoutInflater.inflate(R.layout.month_by_week_widget_settings_activity, null, false),
        )
        setContentView(binding!!.root)
        // After a recreation the restored dialogs and fragments are dropped, so none of them comes
        // back. Color pickers are removed under both tags, and the three other fragments through
        // removeByTag.
        if (savedInstanceState != null) {
            var fm = supportFragmentManager

            var frag = fm.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?
            if (frag != null) {
                frag.dismiss()
                fm.beginTransaction().remove(frag).commit()
            }

            fm = supportFragmentManager
            frag = fm.findFragmentByTag("ColorPickerDialog") as DialogFragment?
            if (frag != null) {
                frag.dismiss()
                fm.beginTransaction().remove(frag).commit()
            }

            fm = supportFragmentManager
            fm.removeByTag("VisibleCalendarsFragment")

            fm = supportFragmentManager
            fm.removeByTag("eventSortOrderFragment")

            fm = supportFragmentManager
            fm.removeByTag("calendarPriorityFragment")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Register for system back via dispatcher
            settingsHelper = SettingsHelper(this, isBackHandlingEnabled(), 2)
            // The callback is registered only on Android 13 and later, where settingsHelper was
            // created just above.
            onBackPressedDispatcher.addCallback(settingsHelper as OnBackPressedCallback)
        }

        contentReady = true
        // From Android 10 the night mode follows the system; earlier versions follow battery
        // saver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        }
        // The notice repeats on every start until its preference is set to true.
        if (!getWidgetPrefs().getBoolean(PREF_PERMISSIONS_NOTICE_CONFIRMED, false)) {
            PermissionNoticeFragment().show(supportFragmentManager, "permissionNoticeFrag")
        }

        // Set here, before the Time lazies are first used.
        timezone = model.getTimeZone(null)
        // Leaving by any path other than saveSettings reports a cancel to the host. saveSettings
        // replaces this with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        val primaryTextColor = EdgeToEdgeHelper.resolveColor(this, android.R.attr.textColorPrimary)
        // The primary text color is kept and later tints the navigation icon and every menu icon.
        lastAppliedKind = primaryTextColor
        binding!!.toolbar.toolbarContainer.toolbar.setNavigationIcon(R.drawable.outline_close_24)
        binding!!.toolbar.toolbarContainer.toolbar.navigationIcon?.setColorFilter(lastAppliedKind, PorterDuff.Mode.SRC_ATOP)
        setSupportActionBar(binding!!.toolbar.toolbarContainer.toolbar)

        EdgeToEdgeHelper.setAppBarColor(this, binding!!.toolbar.appBar, SurfaceColors.SURFACE_2.getColor(this))
        supportActionBar?.title = ""

        // On tablets the text size seek bars in setupViews2 get a maximum of 40 instead of 30.
        val tabletConfig = resources.getBoolean(com.jalvivex.core.presentation.designsystem.R.bool.tablet_config)
        extendedRange = tabletConfig

        if (intent != null) {
            appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID,
            )

            // getAppWidgetInfo returns null for an unknown id, which leaves componentName null.
            val appWidgetInfo =
                AppWidgetManager
                    .getInstance(this)
                    .getAppWidgetInfo(appWidgetId)
            componentName = appWidgetInfo?.provider?.className
        }

        // Mark the settings of this widget as initialized
        var CUSTOM2Id =
            String.format("appwidget%d_settings_initalized", appWidgetId)
        // The key contains the id. For example, widget 42 writes appwidget42_settings_initalized.
        getWidgetPrefs().edit {
            putBoolean(CUSTOM2Id, true)
        }

        // Without a widget id the screen closes at once, with the cancel result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // The result reaches onRequestPermissionsResult, which loads events when the calendar
        // permission is granted.
        requestPermissionsIfNeeded()

        // Load the settings from the preferences
        original = MonthByWeekSettingsStore.load(this, getWidgetPrefs(), appWidgetId)
        val loadedModel = currentSettings().copy()
        // The view model starts from this copy. The collector below forwards each emitted value to
        // updatePreview.
        settingsViewModel().settings.value = loadedModel

        // Collection runs in lifecycleScope and stops when the activity is destroyed. Values
        // emitted before initBottomSheet change only the theme state, since the coordinator does
        // not exist yet.
        lifecycleScope.launch {
            settingsViewModel().settings.collect { settings ->
                updatePreview(settings)
            }
        }

        // initBottomSheet creates the coordinator and binds the stored settings. initTopSheet then
        // adds the tabs and runs setupViews.
        initBottomSheet()
        initTopSheet()

        val appBar = binding!!.toolbar.appBar
        EdgeToEdgeHelper.applyInsets(this, appBar, binding!!.bottomContainer)
    }

    // Permissions requested before a background image can be shown
    val colorLabels: Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    var eventList: List<Any>? = null
    /**
     * Main-thread handler built on first use. onPause removes refreshRunnable from it.
     */
    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
    val handler by handlerLazy
    var lastAppliedKind = -1

    open val isRewardAdsQualified: Boolean
        get() {
            // Per-widget flag, false when never stored.
            val key = String.format("appwidget%d_reward_ads_qualified", appWidgetId)
            return getWidgetPrefs().getBoolean(key, false)
        }

    /**
     * Hides load when no preset names are stored, and hides save and delete while no preset is
     * loaded. Icons are mutated before tinting, so the shared drawable state used elsewhere is not
     * changed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(com.jalvivex.widgets.presentation.R.menu.month_widget_settings_menu, menu)
        val presetSaved =
            getPresetPrefs().getString("month_widget_preset_names", null)
        optionsMenu = menu
        this.menu = menu
        if (presetSaved == null) {
            menu.findItem(com.jalvivex.widgets.presentation.R.id.load).isVisible = false
        }
        if (currentPresetId == 0) {
            menu.findItem(com.jalvivex.widgets.presentation.R.id.save_current_preset).isVisible = false
            menu.findItem(com.jalvivex.widgets.presentation.R.id.delete_current_preset).isVisible = false
        }
        for (i in 0 until menu.size()) {
            val drawable = menu.getItem(i).icon
            if (drawable != null) {
                drawable.mutate()
                drawable.setColorFilter(lastAppliedKind, PorterDuff.Mode.SRC_ATOP)
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returns true for every item, including ids this method does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The close button follows the same rule as back.
                if (hasUnsavedChanges()) {
                    showDiscardDialog()
                } else {
                    finish()
                }
            }

            com.jalvivex.widgets.presentation.R.id.create_preset -> {
                showCreatePresetDialog()
            }

            com.jalvivex.widgets.presentation.R.id.save_current_preset -> {
                // Saving goes ahead only while isAllDefault is true; otherwise an error dialog is
                // shown.
                if (!isAllDefault()) {
                    val presetSaveErrorString = R.string.preset_save_error
                    val builder = AlertDialogBuilder(this)
                    builder.setMessage(presetSaveErrorString)
                    builder.setNegativeButton(android.R.string.cancel, null)
                    builder.show()
                } else {
                    val preferences = getPresetPrefs()
                    if (currentPresetId != 0) {
                        // The preset spinner's position is stored with the preset.
                        val spinnerPosition =
                            ((binding!!.extras as SettingsBindingExtras).presetSpinner as AppCompatSpinner).selectedItemPosition
                        val names = preferences.getString(
                            "month_widget_preset_names",
                            null
                        )
                        val ids =
                            preferences.getString("month_widget_preset_ids", null)
                        // Both preset strings are dereferenced with !!, so this path expects them
                        // to be stored whenever a preset id is set.
                        val allIds = ids!!.split(Pattern.quote("*&_").toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        val allNames =
                            names!!.split(Pattern.quote("*&_").toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                        // The names are looked up by the position of the current id among the
                        // stored ids, since both strings keep the same order.
                        var presetOrder = -1
                        for (i in allIds.indices) {
                            if (allIds[i].toInt() == currentPresetId) {
                                presetOrder = i
                                break
                            }
                        }
                        IconResolver.savePreset(
                            this,
                            getThemeVo(),
                            preferences,
                            currentPresetId,
                            isWeekNameMode,
                            spinnerPosition
                        )
                        // The toast names the saved preset, using the name found at that position.
                        Toast.makeText(
                            this,
                            String.format(resources.getString(R.string.preset_saved), allNames[presetOrder]),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        showCreatePresetDialog()
                    }
                    onSettingsChanged()
                }
            }

            // Offers the stored presets by name. Picking one records its id and shows the save and
            // delete items.
            com.jalvivex.widgets.presentation.R.id.load -> {
                val vo = getThemeVo()
                val okString = getString(android.R.string.ok)
                val cancelString = getString(android.R.string.cancel)
                val preferences = getPresetPrefs()
                val names =
                    preferences.getString("month_widget_preset_names", null)
                val ids =
                    preferences.getString("month_widget_preset_ids", null)
                if (names != null && ids != null) {
                    // A string without the separator is treated as a single entry.
                    val allNames = if (names.contains("*&_")) {
                        names.split(Pattern.quote("*&_").toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    } else {
                        arrayOf(names)
                    }
                    val allIds = if (ids.contains("*&_")) {
                        ids.split(Pattern.quote("*&_").toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    } else {
                        arrayOf(ids)
                    }
                    val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, allNames)
                    val builder = AlertDialogBuilder(this)
                    builder.setPositiveButton(okString, null)
                    builder.setNegativeButton(cancelString, null)
                    builder.setAdapter(adapter) { _, which ->
                        this.currentPresetId = Integer.parseInt(allIds[which])

                        // optionsMenu is dereferenced with !!, so this relies on the menu having
                        // been created.
                        optionsMenu!!.findItem(com.jalvivex.widgets.presentation.R.id.save_current_preset).isVisible =
                            true
                        optionsMenu!!.findItem(com.jalvivex.widgets.presentation.R.id.delete_current_preset).isVisible =
                            true

                        // Picking an entry only records its id and updates the menu here. The
                        // subclass hook onSettingsChanged follows.
                        onSettingsChanged()
                    }
                    builder.show()
                }
            }

            // First finds the loaded preset's name for the confirmation message. The stored
            // strings are rewritten only if the user confirms.
            com.jalvivex.widgets.presentation.R.id.delete_current_preset -> {
                var createdPresetName: String? = null
                if (currentPresetId != 0) {
                    val preferences = getPresetPrefs()
                    val names =
                        preferences.getString("month_widget_preset_names", null)
                    val ids =
                        preferences.getString("month_widget_preset_ids", null)
                    val allNames = if (names!!.contains("*&_")) {
                        names.split(Pattern.quote("*&_").toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    } else {
                        arrayOf(names)
                    }
                    val allIds = if (ids!!.contains("*&_")) {
                        ids.split(Pattern.quote("*&_").toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    } else {
                        arrayOf(ids)
                    }
                    // With a single entry, that entry's name is used without checking its id.
                    if (allNames.size == 1) {
                        createdPresetName = allNames[0]
                    } else {
                        for (i in allNames.indices) {
                            if (allIds[i].toInt() == currentPresetId) {
                                createdPresetName = allNames[i]
                                break
                            }
                        }
                    }
                }
                // delete
                val alertString = getString(com.jalvivex.widgets.presentation.R.string.preset_delete_alert)
                // The alert string is formatted with the found name, which is null when no preset
                // is loaded.
                val message = String.format(alertString, createdPresetName)
                // Rebuilds both strings without the current id, keeping the order and a separator
                // after each entry. For example, ids "3*&_5*&_" with current id 5 become "3*&_".
                val okListener = DialogInterface.OnClickListener { _, _ ->
                    val preferences = getPresetPrefs()
                    val storedNames =
                        preferences.getString("month_widget_preset_names", null)
                    val storedIds =
                        preferences.getString("month_widget_preset_ids", null)
                    val editor = getPresetPrefs().edit()
                    if (storedNames != null && storedIds != null) {
                        val allNames = if (storedNames.contains("*&_")) {
                            storedNames.split(Pattern.quote("*&_").toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        } else {
                            arrayOf(storedNames)
                        }
                        val allIds = if (storedIds.contains("*&_")) {
                            storedIds.split(Pattern.quote("*&_").toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        } else {
                            arrayOf(storedIds)
                        }
                        val newIds = StringBuilder()
                        val newNames = StringBuilder()
                        var index = 0
                        // The loop stops at the shorter list, so entries beyond it in the longer
                        // list are dropped.
                        while (index < allIds.size && index < allNames.size) {
                            val id = allIds[index].toInt()
                            if (id != currentPresetId) {
                                newIds.append(allIds[index])
                                    .append("*&_")
                                newNames.append(allNames[index])
                                    .append("*&_")
                            }
                            index++
                        }
                        // When nothing is left, both keys are removed, so updateMenuItems and
                        // onCreateOptionsMenu hide load afterwards.
                        if (newIds.isNotEmpty()) {
                            editor.putString(
                                "month_widget_preset_names",
                                newNames.toString()
                            )
                            editor.putString(
                                "month_widget_preset_ids",
                                newIds.toString()
                            )
                        } else {
                            editor.remove("month_widget_preset_names")
                            editor.remove("month_widget_preset_ids")
                        }
                    }
                    // The loaded preset is cleared and its menu items hidden before the preset
                    // spinner is reset to 0.
                    currentPresetId = 0
                    optionsMenu!!.findItem(com.jalvivex.widgets.presentation.R.id.save_current_preset).isVisible =
                        false
                    optionsMenu!!.findItem(com.jalvivex.widgets.presentation.R.id.delete_current_preset).isVisible =
                        false
                    // spinner
                    ((binding!!.extras as SettingsBindingExtras).presetSpinner as AppCompatSpinner).setSelection(0)

                    // The edits are applied once, after the menu and the spinner have been
                    // updated.
                    editor.apply()
                    onSettingsChanged()
                }

                val builder = AlertDialogBuilder(this)
                builder.setMessage(message)
                builder.setPositiveButton(android.R.string.ok, okListener)
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.show()
            }

            com.jalvivex.widgets.presentation.R.id.print -> {
                printCalendar()
            }
        }
        return true
    }

    /**
     * A pending model refresh is dropped on every pause.
     */
    override fun onPause() {
        super.onPause()

        // remove callback
        handler.removeCallbacks(refreshRunnable)

        // Cleanup runs only when the activity is finishing, not on a pause that returns.
        if (isFinishing) {
            val key = String.format("appwidget%d_configured", appWidgetId)
            // saveSettings sets this key before finishing, so a saved widget is never deleted
            // here.
            val widgetConfigured = getWidgetPrefs().getBoolean(key, false)
            // cancel intent, remove it
            if (!widgetConfigured && isConfigureIntent()) {
                // delete this appWidgetId if the widget wasn't configured before and users cancelled it
                val host = AppWidgetHost(this, 1)
                host.deleteAppWidgetId(appWidgetId)
            } else if (!isConfigureIntent() && !widgetConfigured) {
                // When the screen was opened outside configuration and the widget was never
                // configured, leaving marks it as configured.
                val editor = getWidgetPrefs().edit()
                editor.putBoolean(key, true)
                editor.apply()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked for either request code.
        if (requestCode == REQUEST_CALENDAR_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadEvents()
            }
        } else if (requestCode == REQUEST_IMAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The preview and its image view are cast to their concrete types, which must
                // match the layout.
                val preview = binding!!.preview as PreviewBinding

                val imagePreview = preview.previewImageView as ImageView
                var curBackgroundBitmap = backgroundBitmap
                if (curBackgroundBitmap == null) {
                    updateBackgroundBitmap()
                    curBackgroundBitmap = null
                }
                imagePreview.setImageBitmap(curBackgroundBitmap)
            }
        }
    }

    /**
     * The argument is used as a widget id in the preference keys; usesSixWeeks passes one. Returns
     * whether the month needs a sixth row.
     */
    fun isWeekInStartMonth(currentWeekCount: Int): Boolean {
        val lastDayOfLastWeek = Calendar.getInstance(TimeZone.getTimeZone(timezone))

        // set which month we are currently in
        val currentTimeMillis = getWidgetPrefs().getLong(
            "$currentWeekCount.startTime",
            -1
        )
        // With no stored start day, the current month is the reference.
        if (currentTimeMillis == -1L) {
            lastDayOfLastWeek.timeInMillis = System.currentTimeMillis()
        } else {
            lastDayOfLastWeek.timeInMillis = currentTimeMillis
        }

        // The per-widget first day wins; without it, the shared preference is used, then Sunday.
        val firstDayOfWeekKey = String.format(
            "appwidget%d_start_day_of_week",
            currentWeekCount
        )
        val firstDayOfWeek = getWidgetPrefs().getInt(firstDayOfWeekKey, -1)

        val firstDay = if (firstDayOfWeek == -1) {
            getWidgetPrefs().getInt("preferences_first_day_of_week", Calendar.SUNDAY)
        } else {
            firstDayOfWeek
        }

        // This is the first day shown in the month grid of the reference month.
        val thisMonday =
            computeStartMillis(
                firstDay,
                currentWeekCount,
                lastDayOfLastWeek.timeInMillis
            )

        // move five weeks past the first shown day
        val c = CalendarFactory.create(this.timezone, thisMonday)
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 4 * 7 + 7)
        // For example, a grid starting on the 27th of a 31-day previous month reaches day 31 of
        // the month after 35 days. In a 31-day month that is still the same month, so a sixth row
        // is needed. A grid starting on the 1st passes into the next month.
        return c.get(Calendar.MONTH) == lastDayOfLastWeek.get(Calendar.MONTH)
    }

    fun updateBackgroundBitmap() {
        // Nothing loads until the preview cells have a size.
        if (cellWidth > 0 && cellHeight > 0) {
            var blurRadius = (binding!!.widgetSettings as WidgetSettingsBinding).seekBar.progress
            // The blur radius never goes below 5.
            if (blurRadius < 5) {
                blurRadius = 5
            }
            // A theme without an image background loads the blurred wallpaper. One with a stored
            // image takes the cache path, which calls loadBackground too.
            if (!getThemeVo().useImageBackground) {
                lifecycleScope.launch {
                    loadBackground(blurRadius)
                }
            } else if (getThemeVo().backgroundImage != null) {
                lifecycleScope.launch {
                    loadBackgroundFromCache(blurRadius)
                }
            } else {
                // With an image background but no stored image, storage access is requested before
                // Android 13 when it is missing. The preview image is cleared either way.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, colorLabels[0]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        this,
                        colorLabels,
                        REQUEST_IMAGE_PERMISSION
                    )
                }
                val preview = binding!!.preview as PreviewBinding
                (preview.previewImageView as ImageView).setImageBitmap(null)
            }
        }
    }

    fun loadEvents() {
        // The fetch covers the grid from its first shown day to one second before the midnight
        // after the last shown week.
        val currentMillis = getStartTimeMillis()
        val startMillis = computeStartMillis(
            getThemeVo().firstDayOfWeek,
            appWidgetId,
            currentMillis
        )
        val lastDayOfLastWeek = getDisplayWeeks() * 7 * 86400000L + startMillis - 1000
        // The callback only stores the events. printCalendar reads them later, so a print before
        // the fetch returns gets the previous list or null.
        themeHolder.fetchEvents(startMillis, lastDayOfLastWeek, getThemeVo().calendarFilter, getThemeVo().eventSource) { events ->
            this@MonthByWeekWidgetSettingsActivityBase.eventList = events
        }
    }

    fun hasUnsavedChanges(): Boolean {
        // A configure intent always counts as unsaved, so back and close ask before leaving a
        // widget being placed.
        return if (isConfigureIntent()) {
            true
        } else {
            // Compares the current theme, converted to settings, with the stored settings, or with
            // originalSettings when those were not loaded.
            !this.themeVo.toModelSettings().isSameAs(original ?: originalSettings)
        }
    }

    open fun printCalendar() {
        // Prints the shown weeks through the platform print service, using a snapshot of the
        // current settings, the stored events and the header title.
        val currentMillis = getStartTimeMillis()
        val startMillis = computeStartMillis(
            getThemeVo().firstDayOfWeek,
            appWidgetId,
            currentMillis
        )
        val prefs = getWidgetPrefs()
        // The theme is a copy, so edits made after this call do not change the renderer's
        // settings.
        val themeVo = getThemeVo().copy()
        val appWidgetId = appWidgetId
        val weekCount = getWeekCount()
        val startTimePreferenceMillis = getStartTimeMillis()
        val dateRangeText = formatDateRangeText()
        val events = eventList
        val m = PrintCalendarRenderer(
            this,
            themeVo,
            appWidgetId,
            events,
            startTimePreferenceMillis,
            startMillis,
            dateRangeText ?: "",
            prefs,
            weekCount
        )
        // The file name is an ISO-formatted timestamp with its "T" removed, prefixed with widget_
        // and ending in .pdf.
        val fileName = DateStrings.formatIso(Calendar.getInstance(), false, false)
            .replace("T", "")
        val pdfFileName = "widget_$fileName.pdf"
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        printManager.print("CalendarWidgetPrint", CalendarPrintAdapter(m, pdfFileName), null)
    }

    fun showPermissionsIfNeeded() {
        // Only the translucent types 7 and 8 need storage access, and only before Android 13.
        if ((getThemeVo().backgroundType == 7 || getThemeVo().backgroundType == 8) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!CalendarPermissionHelper.hasPermission()) {
                ActivityCompat.requestPermissions(
                    this,
                    colorLabels,
                    REQUEST_IMAGE_PERMISSION
                )
            }
        }
    }

    fun showCreatePresetDialog() {
        // A preset can be created only while isAllDefault is true; otherwise an error dialog is
        // shown and nothing else happens.
        if (!isAllDefault()) {
            // show create preset not available dialog
            AlertDialogBuilder(this).apply {
                setMessage(R.string.preset_save_error)
                setNegativeButton(android.R.string.cancel, null)
            }.show()
            return
        }

        val okString = getString(android.R.string.ok)
        val cancelString = getString(android.R.string.cancel)

        val sharedPref = getPresetPrefs()
        val presetTimeString = sharedPref.getString(PRESET_IDS_KEY, null)
        val presetNameString = sharedPref.getString(PRESET_NAMES_KEY, null)

        // Int.MIN_VALUE is the id used when no ids are stored yet.
        var maxId = Int.MIN_VALUE
        if (presetTimeString != null) {
            // A single id without the separator counts as the only entry.
            var entries = if (presetTimeString.contains(PRESET_ID_TOKEN)) {
                presetTimeString.split(Pattern.quote(PRESET_ID_TOKEN).toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            } else {
                arrayOf(presetTimeString)
            }
            // the new id follows the last stored one
            maxId = entries[entries.size - 1].toInt() + 1
        }

        // The dialog's view is inflated from the new_preset layout, which must contain
        // preset_name_edittext or the !! below throws.
        val textEntryView = layoutInflater.inflate(R.layout.new_preset, null)
        val nameEditText = textEntryView.findViewById<EditText>(R.id.preset_name_edittext)!!
        val dialog = AlertDialogBuilder(this).apply {
            setTitle(R.string.create_preset)
            setPositiveButton(
                okString,
                DialogInterface.OnClickListener { dialog, whichButton ->
                    val presetName: String = nameEditText.getText().toString()
                    // Runs only after a non-empty name has been entered, because the OK button
                    // stays disabled until then.
                    dialog.dismiss()
                    // The preset values are written first; the returned editor then appends the
                    // name and id to the stored strings.
                    var newSettings = saveWidgetPreset(maxId, presetName)
                    // The strings read when the dialog opened are extended with the new entry,
                    // each followed by the separator. Changes made to them while the dialog is
                    // open are overwritten.
                    if (presetNameString == null) {
                        newSettings.putString(PRESET_NAMES_KEY, "$presetName$PRESET_ID_TOKEN")
                    } else {
                        newSettings.putString(
                            PRESET_NAMES_KEY,
                            "$presetNameString$presetName$PRESET_ID_TOKEN",
                        )
                    }
                    if (presetTimeString == null) {
                        newSettings.putString(PRESET_IDS_KEY, "$maxId$PRESET_ID_TOKEN")
                    } else {
                        newSettings.putString(PRESET_IDS_KEY, "$presetTimeString$maxId$PRESET_ID_TOKEN")
                    }

                    // The name and id strings are applied together in one edit.
                    newSettings.apply()
                },
            )
            setNegativeButton(cancelString, null)
            setView(textEntryView)
        }.create()

        nameEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                // The OK button is enabled whenever the name has at least one character.
                override fun afterTextChanged(s: Editable) {
                    val length: Int = s.length
                    val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    button.isEnabled = length > 0
                }
            },
        )

        // The button exists only once the dialog is shown, so it is disabled here rather than
        // before show.
        dialog.setOnShowListener {
            val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button.isEnabled = false
        }
        dialog.show()
    }

    fun sendWidgetUpdate() {
        // Sends an explicit update broadcast to the provider class for this widget id. If the
        // class cannot be loaded, the exception is caught and nothing is sent.
        try {
            var intent = Intent()
            intent.setClass(this, Class.forName(getWidgetProviderClassName()))
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId,
            )
            sendBroadcast(intent)
        } catch (e: Exception) {
        }
    }

    abstract fun syncPreferences()

    /**
     * Called after a preset is saved, loaded or deleted.
     */
    abstract fun onSettingsChanged()

    /**
     * Called when a locked feature is used, from onColorSelected and when saveSettings refuses to
     * save.
     */
    abstract fun onActivityReady(activity: Activity)

    abstract fun onActivityChanged(
        activity: Activity,
        modelId: Int,
    )

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // Fields
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    var extendedRange = false

    /**
     * Set once, at the end of setupViews2. updateWidgetModel does nothing until it is true.
     */
    var initDone = false
    /**
     * Set by initBottomSheet just before setupViews2, so that method's final step can run
     * refreshAll.
     */
    var initPending = false
    /**
     * Without an explicit width, setupViews2 takes the first two entries, so this array needs at
     * least two.
     */
    val rangeOptions: Array<String> by lazy { resources.getStringArray(R.array.range_options) }
    val layoutOptions: Array<String> by lazy { this.resources.getStringArray(R.array.event_layouts) }
    val calendarNames: ArrayList<String> by lazy { ArrayList<String>() }
    val alignmentOptions: Array<String> by lazy { this.resources.getStringArray(R.array.month_layout) }
    val colorSchemeOptions: Array<String> by lazy { this.resources.getStringArray(R.array.color_schemes) }
    val tertiaryOptions: Array<String> by lazy { this.resources.getStringArray(R.array.highlight_colors) }
    val lazyTimezone: Array<String> by lazy { TimeZone.getAvailableIDs() }
    val defaultsOptions: Array<String> by lazy { this.resources.getStringArray(R.array.defaults_options) }
    val lazyHolder by lazy { Any() }

    val DATA_LOCK = Any()

    val modelHelper: Any = Any()

    val colorPrefsLazy: Array<String> by lazy { resources.getStringArray(R.array.widget_color_opacity) }

    /**
     * Fills the spinners, binds the stored settings, then attaches listeners. Most listeners are
     * attached after bindSettings, so its isChecked and setSelection calls are not reported to
     * them at that moment. weekNumberStandardSpinner's listener is set before it.
     */
    open fun setupViews2() {
        (binding.colorSection as WidgetSettingsBinding).colorPrefsSpinner.adapter =
            createSpinnerAdapter(colorPrefsLazy)
        binding.appearanceOptions.themeSpinner.adapter = createSpinnerAdapter(resources.getStringArray(R.array.mbw_themes))
        binding.generalOptions.firstDayOfWeekSpinner.adapter = createSpinnerAdapter(
            weekDayValues.value.map { app.calendar2.DateHelper.getDayOfWeekLabel(it, false) }.toTypedArray())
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

        // Tablets get a text size range up to 40, other screens up to 30.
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
                // With a stored width, every range option is offered.
                rangeOptions
            } else {
                // Copies the first two entries; the cast is safe because both are filled.
                val lazyRange = arrayOfNulls<String>(2)
                for (i in 0..1) {
                    lazyRange[i] = rangeOptions[i]
                }
                @Suppress("UNCHECKED_CAST")
                lazyRange as Array<String>
            }
        ((binding.extrasSection as SettingsBindingExtras).rangeSpinner as AppCompatSpinner).adapter =
            createSpinnerAdapter(options)

        (binding.layoutSection as SettingsBindingSecondary).defaultsSpinner.adapter =
            createSpinnerAdapter(defaultsOptions)

        val dayOfWeekAlignments = resources.getStringArray(R.array.day_of_week_alignment)
        (binding.layoutSection as SettingsBindingSecondary).dayOfWeekAlignmentSpinner.adapter =
            createSpinnerAdapter(dayOfWeekAlignments)

        val weekNumberStandards = resources.getStringArray(R.array.week_number_standard)
        (binding.layoutSection as SettingsBindingSecondary).weekNumberStandardSpinner.adapter =
            createSpinnerAdapter(weekNumberStandards)
        (binding.layoutSection as SettingsBindingSecondary).weekNumberStandardSpinner.onItemSelectedListener =
            ItemSelectedListener(this, 12)

        // The calendar spinner's adapter wraps the calendarNames list itself, which starts empty.
        val calendarAdapter =
            ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                calendarNames,
            )
        calendarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (binding.layoutSection as SettingsBindingSecondary).calendarSpinner.adapter = calendarAdapter

        // Mark the colors as migrated when no custom colors are set yet
        if (getThemeVo().customBackgroundColor == Int.MIN_VALUE && getThemeVo().customTextColor == Int.MIN_VALUE) {
            // For example, widget 42 sets appwidget42_color_migrated, once, when both custom
            // colors are unset.
            val migrationKey = String.format("appwidget%d_color_migrated", appWidgetId)
            if (!getWidgetPrefs().getBoolean(migrationKey, false)) {
                val editor = getWidgetPrefs().edit()
                editor.putBoolean(migrationKey, true)
                editor.apply()
            }
        }

        // The views are filled here, after every adapter above is in place, so setSelection has
        // entries to select.
        original!!.bindSettings()

        // The save button is looked up by id and may be absent; then no listener is set.
        findViewById<Button>(R.id.save_button)?.setOnClickListener(ActivityClickListener(this, 0))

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
        // The theme and first-day spinners get their listeners last, after their adapters and the
        // bound selections.
        binding.appearanceOptions.themeSpinner.onItemSelectedListener = ItemSelectedListener(this, 13)
        binding.generalOptions.firstDayOfWeekSpinner.onItemSelectedListener = ItemSelectedListener(this, 14)

        ((binding.extrasSection as SettingsBindingExtras).showAddButtonSwitch as MaterialSwitch)
            .setOnCheckedChangeListener(CheckedChangeListener(this, 20))
        ((binding.extrasSection as SettingsBindingExtras).showSettingsButtonSwitch as MaterialSwitch)
            .setOnCheckedChangeListener(CheckedChangeListener(this, 21))

        // Runs refreshAll only the first time after initBottomSheet. This also enables
        // updateWidgetModel from then on.
        if (initPending && !initDone) {
            initDone = true
            refreshAll()
        }
    }

    // Applies the preset colors of the selected theme
    fun applyWidgetSettings() {
        // Every ThemeColors array is indexed by themeIndex, so each must have an entry for every
        // theme index.
        val todayColor = ThemeColors.todayColors[getThemeVo().themeIndex]
        val backgroundColor = ThemeColors.backgroundColors[getThemeVo().themeIndex]
        val headerColor = ThemeColors.headerColors[getThemeVo().themeIndex]
        val dateTextColor = ThemeColors.dateTextColors[getThemeVo().themeIndex]
        val weekendTextColor = ThemeColors.weekendTextColors[getThemeVo().themeIndex]
        val gridColor = ThemeColors.gridColors[getThemeVo().themeIndex]
        val eventColor = ThemeColors.eventColors[getThemeVo().themeIndex]
        val eventTextColor = ThemeColors.eventTextColors[getThemeVo().themeIndex]
        val todayTextColor = ThemeColors.todayTextColors[getThemeVo().themeIndex]

        val themeHolder = themeHolder
        // The grid color is used for both the horizontal and the vertical lines.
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
        // The new value goes through settingsFlow. The picker colors and header tints are then
        // refreshed from getThemeVo.
        themeHolder.settingsFlow.publish(vo)
        updatePaintColors(getThemeVo().themeType)
        applyColorFilters()
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // What the screen calls and no part held
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    /** The widget's settings as stored when the screen opened (subclasses read theme and view). */
    @JvmField
    var originalSettings: MonthByWeekSettings = MonthByWeekSettings()

    /** The settings the screen saves. */
    @JvmField
    var currentSettings: MonthByWeekSettings = MonthByWeekSettings()

    /** The preferences the widgets and the presets read. */
    @JvmField
    var loadPreset: SharedPreferences? = null

    /**
     * Returned by getDefaultVisibility.
     */
    @JvmField
    var customLabel: String? = null

    @JvmField
    var hasUnsavedChanges = false

    @JvmField
    var isDefaultColor = false

    /**
     * Written only through setUpgradeLocked.
     */
    var premiumLocked = false

    /**
     * The JvmName keeps this getter from clashing on the JVM with the getThemeVo function, which
     * has the same name.
     */
    val themeVo: MonthByWeekThemeVO
        @JvmName("themeVoValue") get() = getThemeVo()

    /**
     * Posted refreshes run updateWidgetModel. onPause removes any still pending.
     */
    val refreshRunnable = Runnable { updateWidgetModel() }

    /** The settings the screen starts from: the stored ones once read. */
    fun currentSettings(): MonthByWeekSettings = original ?: currentSettings

    /**
     * Injected on first use through Koin; onCreate pushes the loaded settings into it.
     */
    fun settingsViewModel(): WidgetSettingsViewModel = settingsViewModelLazy.value

    /** Opened for a preset rather than a placed widget: no widget id. */
    fun isPresetMode(): Boolean = appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID

    fun getWidgetClassName(): String = componentName ?: ""

    fun getWidgetProviderClassName(): String = getWidgetClassName()

    /**
     * Passed to SettingsHelper when the back callback is created.
     */
    fun isBackHandlingEnabled(): Boolean = true

    /**
     * Follows isPremiumVersion, which is false unless a subclass overrides it.
     */
    fun isFeatureUnlocked(): Boolean = isPremiumVersion()

    fun getLockedFeatureMessage(): String = getString(com.jalvivex.vera.calendarplus.library.R.string.want_to_upgrade)

    /** The month takes six rows when its first shown day and its last day need them. */
    fun usesSixWeeks(widgetId: Int): Boolean = isWeekInStartMonth(widgetId)

    /**
     * getStartTime and getEndTime return the same two lazily built Time objects every time.
     */
    fun getStartTime(): Time = getTimeHolder()

    fun getEndTime(): Time = getTimeValue()

    fun getSelectionIndex(value: Int): Int = value

    /** The settings' alarm for the next midnight is the widget's; the screen only keeps the hours. */
    fun setWakeAlarmReceiver(settings: MonthByWeekSettings) {
        // Only the hours are written here; bindSettings sets the minutes right after this call.
        getStartTime().hour = settings.startHour
        getEndTime().hour = settings.endHour
    }

    /**
     * The switch shows the flag; the model is redrawn only when refreshModel is true.
     */
    fun applyCustomColors(custom: Boolean, refreshModel: Boolean) {
        requireBinding().colorSettings.customColorSwitch.isChecked = custom
        if (refreshModel) updateWidgetModel()
    }

    fun refreshPreview() {
        refreshAll()
    }

    /** A new stored state: the screen shows it and its preview draws it. */
    fun updatePreview(settings: MonthByWeekSettings?) {
        // A null emission is ignored. Before initBottomSheet creates the coordinator, only the
        // theme state changes.
        settings ?: return
        themeHolder.updateSettings(MonthByWeekThemeVO.from(settings))
        if (::monthByWeekModelCoordinator.isInitialized) {
            monthByWeekModelCoordinator.update(settings)
            updateWidgetModel()
        }
    }

    /**
     * Copies the current theme's colors and the week number flag into the settings panels.
     */
    fun updateSettingsViews() {
        val b = requireBinding()
        b.settings.textColorPanel.setColor(getThemeVo().textColor)
        b.settings.backgroundColorPanel.setColor(getThemeVo().backgroundColor)
        b.settings.accentColorPanel.setColor(getThemeVo().accentColor)
        b.settings.eventColorPanel.setColor(getThemeVo().eventColor)
        b.colorSection.showWeekNumberSwitch.isChecked = getThemeVo().showWeekNumber
        // Unset (Int.MIN_VALUE) until a colour of the user's own is picked.
        b.colorSettings.headerBackgroundColorPanel.setColor(getThemeVo().customBackgroundColor)
        b.colorSettings.gridBackgroundColorPanel.setColor(getThemeVo().customTextColor)
    }

    /**
     * Each call installs a new adapter, which resets the selection; refreshAll sets it again right
     * after.
     */
    fun updateFrameColorOptions() {
        requireBinding().themeSettings.frameColorSpinner.adapter = createSpinnerAdapter(tertiaryOptions)
    }

    /**
     * The image is cleared so the color shows. The header view gets the header color and any other
     * view the background color, then the theme's transparency.
     */
    fun applyBackground(view: ImageView) {
        view.setImageDrawable(null)
        // The header takes the header colour, as the widget tints its header.
        view.setBackgroundColor(if (view == requireBinding().preview.header.headerBg) getThemeVo().headerColor else getThemeVo().backgroundColor)
        applyImageTransparency(view)
    }

    /**
     * The load runs in a coroutine, so backgroundBitmap can still be null when this returns.
     */
    fun loadBackgroundBitmap() {
        updateBackgroundBitmap()
    }

    /** The backdrop of the translucent themes: the blurred wallpaper, as the widget draws it, else the background colour. */
    suspend fun loadBackground(blurRadius: Int) {
        // Seven cells wide and one cell tall per shown week. For example, 100 by 80 pixel cells
        // with 5 weeks give 700 by 400.
        val width = cellWidth * 7
        val height = cellHeight * getDisplayWeeks()
        if (width <= 0 || height <= 0) return
        val bitmap = app.widget2.WallpaperBitmaps.createBlurredWallpaper(this, appWidgetId, width, height)
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(getThemeVo().backgroundColor) }
        backgroundBitmap = bitmap
        requireBinding().preview.backgroundImage.setImageBitmap(bitmap)
    }

    /**
     * Uses the same loading as loadBackground.
     */
    suspend fun loadBackgroundFromCache(blurRadius: Int) {
        loadBackground(blurRadius)
    }

    /**
     * The theme keeps only the hour; the minute goes to the Time and to the shown text, and the
     * model is then redrawn.
     */
    fun onHourPicked(isStart: Boolean, hour: Int, minute: Int) {
        val vo = getThemeVo()
        themeHolder.updateSettings(if (isStart) vo.copy(startHour = hour) else vo.copy(endHour = hour))
        val time = if (isStart) getStartTime() else getEndTime()
        time.hour = hour
        time.minute = minute
        val text = DateUtils.formatDateTime(this, time.toMillis(true), DateUtils.FORMAT_SHOW_TIME)
        if (isStart) requireBinding().widgetOptions.startTimeText.text = text
        else requireBinding().widgetOptions.endTimeText.text = text
        updateWidgetModel()
    }

    /**
     * Delegates to the showCalendarChooser hook, which does nothing here.
     */
    fun openCalendarChooser() {
        showCalendarChooser()
    }

    /** Writes the edited settings under the widget's keys, tells the widget and the host, and leaves. */
    fun saveSettings() {
        // A premium colour or theme (from the fourth on, as on the month widgets) picked while
        // unpaid is not saved: the upgrade dialog asks again. The week numbers' colour that the
        // theme itself sets is none picked.
        val stored = MonthByWeekThemeVO.from(original ?: originalSettings)
        // Saving is refused while locked when any of these hold: the week number color was changed
        // and differs from the theme's own, the today text color was changed, or a different theme
        // of type 3 or higher was picked. For example, moving from type 1 to type 4 is refused.
        if (!isFeatureUnlocked() && (getThemeVo().weekNumberColor != stored.weekNumberColor &&
                getThemeVo().weekNumberColor != getThemeVo().withTheme(getThemeVo().themeType).weekNumberColor ||
                getThemeVo().todayTextColor != stored.todayTextColor ||
                getThemeVo().themeType != stored.themeType && getThemeVo().themeType >= 3)) {
            onActivityReady(this)
            return
        }
        // The edited theme becomes the saved settings.
        currentSettings = getThemeVo().toModelSettings()
        // A 1-, 2- or 3-week widget keeps its weeks (types 0 to 2); the others keep their type.
        if (isWeekNameMode) currentSettings.type = getWeekCount() - 1
        // The widget's keys are written, the widget is marked configured so onPause keeps its id,
        // and the provider is told to update. The host then gets RESULT_OK with the id.
        app.widget2.WidgetPrefs.saveMonthConfig(this, currentSettings, getWidgetPrefs(), appWidgetId, false, 0)
        getWidgetPrefs().edit().putBoolean(String.format("appwidget%d_configured", appWidgetId), true).apply()
        sendWidgetUpdate()
        setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }

    /** A preset: the edited settings under the preset id's keys, in the presets' preferences. */
    fun saveWidgetPreset(presetId: Int, name: String): SharedPreferences.Editor {
        // Preset values are saved with spinner position 0.
        IconResolver.savePreset(this, getThemeVo(), getPresetPrefs(), presetId, isWeekNameMode, 0)
        currentPresetId = presetId
        // The new id makes save and delete visible. The returned editor is new, and the caller
        // must apply it.
        updateMenuItems()
        return getPresetPrefs().edit()
    }

    /** The top of the screen: its tabs and preview header. */
    fun initTopSheet() {
        // One tab is added per entry of the tabs array before setupViews registers its listener.
        val tabs = requireBinding().tabLayout
        for (title in resources.getStringArray(R.array.mbw_tabs)) tabs.addTab(tabs.newTab().setText(title))
        loadPreset = getWidgetPrefs()
        originalSettings = original ?: originalSettings
        // currentSettings starts as a clone of the stored settings, separate from
        // originalSettings.
        currentSettings = originalSettings.clone()
        // setupViews, then the bindViews and onViewsCreated hooks, in that order.
        setupViews()
        bindViews()
        onViewsCreated()
    }

    /** The settings below the preview, filled from the stored ones, and the preview's model. */
    fun initBottomSheet() {
        // The helper's context is set before any permission check uses it.
        CalendarPermissionHelper.context = applicationContext
        // The coordinator draws into the preview's draw view for this widget id and starts from
        // the current theme.
        monthByWeekModelCoordinator = MonthByWeekModelCoordinator(this, requireBinding().preview.widgetDrawView, appWidgetId)
        monthByWeekModelCoordinator.update(getThemeVo().toModelSettings())
        // Must be set before setupViews2, whose last step runs refreshAll only while this is true
        // and init is not done.
        initPending = true
        setupViews2()
    }

    // The hooks a screen for one kind of widget fills in.
    protected open fun detachAdPresenter() {}

    protected open fun showCalendarChooser() {}

    protected open fun openSizeTrack() {}

    protected open fun getLayoutId(): Int = R.layout.month_by_week_widget_settings_activity

    protected open fun getDefaultVisibility(): String? = customLabel

    protected open fun reloadPresenter() {}

    /**
     * Stores the loaded settings as the settings to save.
     */
    protected open fun onSettingsLoaded(widgetSettings: MonthByWeekSettings) {
        currentSettings = widgetSettings
    }

    /**
     * Any spinner change redraws the model, subject to the guards in updateWidgetModel.
     */
    open fun onSpinnerPositionChanged(item: Int) {
        updateWidgetModel()
    }

    protected open fun onViewsCreated() {}

    protected open fun bindViews() {}

    protected open fun showUpgradeDialog(context: Activity, upgradeLocked: Boolean) {}

    protected open fun showUpgradeDialogWithMessage(context: Activity, upgradeLocked: Boolean, messageResId: Int) {}

    protected open fun applyTheme() {}

    /**
     * Subclasses may override this; the default enables edge-to-edge, as onCreate does.
     */
    protected open fun applyFullScreenPreference() {
        EdgeToEdgeHelper.enable(this)
    }

    /**
     * The default locks premium features; saveSettings and the restricted color panels follow it.
     */
    protected open fun isPremiumVersion(): Boolean = false

    protected open fun shouldShowTabs(): Boolean = true

    fun setUpgradeLocked(locked: Boolean) {
        premiumLocked = locked
    }

    /**
     * Runs after every property initializer above it. The Time lazies read timezone, so they must
     * first be used after onCreate sets it. The labels start as the minute values written as text.
     */
    init {
        viewModelLazy = lazy { themeHolder }
        timeZoneProviderLazy = lazy { model }
        widgetPrefsLazy = lazy { AppUtils.getPreferences(this) }
        timeHolderLazy = lazy { Time(timezone).apply { setToNow() } }
        timeValueLazy = lazy { Time(timezone).apply { setToNow() } }
        durationMinuteValuesLazy = lazy { arrayListOf(15, 30, 60, 120, 1440) }
        durationLabelsLazy = lazy { ArrayList(durationMinuteValuesLazy.value.map { it.toString() }) }
        titleTextLazy = lazy { getString(R.string.mbw_action_button) }
        labelLazy = lazy { getString(R.string.mbw_default_button) }
    }
}
