package com.jalvivex.widgets.presentation.activities

import callbacks.SettingsListener
import settingsui.PermissionResultCallback
import settingsui.SettingsHelper
import settingsui.SettingsLazyInitializer
import settingsui.SettingsValueProvider
import model.MonthByWeekSettings
import util.LazyFactory
import coordinator.MonthByWeekModelCoordinator
import activitybinding.ActivitySettingsBinding
import viewmodel.TodayWidgetViewModel
import holders.LazyHolder
import suppliers.ColorSupplier
import contract.ResultContract
import dialogs.ColorPickerDialog
import permissions.PermissionResultListener
import afzkl.development.colorpickerview.view.ColorPanelView
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.Menu
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat

/**
 * The lint suppression covers the whole class, so locale-dependent formatting anywhere in it
 * raises no DefaultLocale warning.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(),
    PermissionResultListener {
    var optionsMenu: Menu? = null
    var initPending = false
    var initDone = false
    var pendingRefresh = false
    /**
     * Each SettingsValueProvider and SettingsLazyInitializer is given this activity plus a
     * selector number. The number is what distinguishes holders built from the same class, so keep
     * each one paired with its own number.
     */
    val lazyModelHelper =
        LazyFactory.create(SettingsValueProvider(this, 0))
    var settingsHelper: SettingsHelper? = null
    var lastAppliedKind: Int = 0
    /**
     * The view model is created lazily and scoped to this activity. Reading it before the activity
     * is attached to its application throws.
     */
    val themeHolder: TodayWidgetViewModel by viewModels()
    var binding: ActivitySettingsBinding? = null
    var menuInitialized = false
    var appWidgetId: Int = 0
    var componentName: String? = null
    var widgetLabel: String? = null
    var cellWidth: Int = 0
    var cellHeight: Int = 0
    /**
     * lateinit has no default value, so any read before assignment throws.
     */
    lateinit var monthByWeekModelCoordinator: MonthByWeekModelCoordinator
    var selectionIndex: Int = 0
    var hasLoaded: Boolean = false
    var extendedRange: Boolean = false
    var original: MonthByWeekSettings? = null
    var loadedItems: List<Any>? = null
    var backgroundBitmap: Bitmap? = null
    var isWeekNameMode = false
    val lazyPrefs = LazyFactory.create(SettingsValueProvider(this, 1))
    val dataLock = LazyFactory.create(SettingsValueProvider(this, 2))
    val colorPrefsLazy = LazyHolder(SettingsLazyInitializer(this, 9))
    val lazyDefaults = LazyHolder(SettingsLazyInitializer(this, 2))
    val displayOptions = LazyHolder(SettingsLazyInitializer(this, 3))
    val rangeOptions = LazyHolder(SettingsLazyInitializer(this, 4))
    val lazyTimezone = LazyHolder(SettingsLazyInitializer(this, 5))
    val tertiaryOptions = LazyHolder(SettingsLazyInitializer(this, 6))
    val colorSchemeOptions = LazyHolder(SettingsLazyInitializer(this, 7))
    val lazyTime = LazyHolder(ColorSupplier(15))
    val lazyTimeAlt = LazyHolder(ColorSupplier(16))
    val layoutOptions = LazyHolder(SettingsLazyInitializer(this, 8))
    val calendarNames = LazyHolder(SettingsLazyInitializer(this, 10))
    /**
     * READ_EXTERNAL_STORAGE is a runtime permission and is kept separate from the calendar pair.
     */
    val storagePermissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE")
    val dialogLazy = LazyHolder(SettingsLazyInitializer(this, 11))
    /**
     * Both calendar permissions are requested together, and the list must be kept in step with
     * permissionLauncher's result handling.
     */
    val requiredPermissions = arrayOf(
        "android.permission.READ_CALENDAR",
        "android.permission.WRITE_CALENDAR"
    )

    val alignmentOptions = LazyHolder(SettingsLazyInitializer(this, 12))
    /**
     * registerForActivityResult must be called before the activity reaches STARTED. Registering it
     * as a property initializer runs it during construction, which meets that rule. Moving it into
     * a later callback would throw.
     */
    val permissionLauncher =
        registerForActivityResult(ResultContract(0), PermissionResultCallback(this))
    val extraOptions = LazyHolder(SettingsLazyInitializer(this, 13))
    val lazyLabel = LazyHolder(SettingsLazyInitializer(this, 0))
    val weekDayValues = LazyHolder(ColorSupplier(12))
    val lazyStringBuilder = LazyHolder(ColorSupplier(13))
    val lazyFormatter = LazyHolder(SettingsLazyInitializer(this, 1))
    val lazyTimezoneAlt = LazyHolder(ColorSupplier(14))
    val settingsListener = SettingsListener(9, this)

    companion object {
        // @JvmField exposes DEFAULT_STATE as a plain static field for Java callers instead of
        // through a getter.
        @JvmField
        val DEFAULT_STATE = 0

        @JvmStatic
        fun showSwitchError(
            switchView: SwitchCompat?,
            errorMessage: String?
        ) {
            // A null switchView throws here because of !!. A parent that is not a ViewGroup throws
            // ClassCastException. The label is assumed to be the parent's first child. If there is
            // no child, or it is not a TextView, nothing is shown and nothing throws.
            val parentView = switchView!!.parent as ViewGroup
            val view = parentView.getChildAt(0)

            val textView = view as? TextView

            // A null errorMessage clears any error already on the label.
            textView?.error = errorMessage
        }

        @JvmStatic
        fun showColorPanelError(
            colorPanelView: ColorPanelView?,
            errorMessage: String?
        ) {
            // This follows the same layout rule as showSwitchError: the panel's parent must be a
            // ViewGroup, and the label is its first child. A null panel or a non-ViewGroup parent
            // throws, while a missing or non-TextView label is ignored.
            val parentView = colorPanelView!!.parent as ViewGroup
            val view = parentView.getChildAt(0)

            val textView = view as? TextView

            textView?.error = errorMessage
        }

        @JvmStatic
        fun showSpinnerError(
            activity: MonthByWeekWidgetSettingsActivityBase,
            view: AppCompatSpinner,
            errorMessage: String?
        ) {
            // selectedView is null when the spinner has no items. In that case, and when the row
            // view is not a TextView, no error is set.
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
            // The tapped panel takes the color first. The matching settings are then rewritten and
            // the dependent panels updated. Panels are matched with ==, which for views is
            // identity, so the first branch whose view is this exact instance wins. A panel that
            // matches no branch only changes its own swatch before updateWidgetModel runs.
            val color = dialog.getColor()
            colorPanelView.setColor(color)
            val binding = activity.requireBinding()
            if (colorPanelView == binding.settings.textColorPanel) {
                // The MonthByWeekSettings.copyOf calls differ from branch to branch only in which
                // argument positions receive color and in the two numbers before the final 511.
                // When adding or editing a branch, change both together. Here the text color fills
                // four slots and is mirrored into the four text sub-panels below.
                activity.themeHolder.updateSettings(
                    MonthByWeekSettings.copyOf(
                        activity.getThemeVo(),
                        0, color, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                        false, 0, color, color, color, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                        false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                        0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -29360131, -1, 511
                    )
                )
                val binding2 = activity.requireBinding()
                binding2.settings.primaryTextColorPanel.setColor(color)
                activity.requireBinding().settings.tertiaryTextColorPanel.setColor(color)
                activity.requireBinding().settings.quaternaryTextColorPanel.setColor(color)
                activity.requireBinding().settings.secondaryTextColorPanel.setColor(color)
            } else {
                val binding4 = activity.requireBinding()
                if (colorPanelView == binding4.settings.backgroundColorPanel) {
                    // A background pick fills three slots at once and mirrors into the preview,
                    // header and main background panels. applyColorFilters is called only after
                    // the settings update and the panel changes.
                    activity.themeHolder.updateSettings(
                        MonthByWeekSettings.copyOf(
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
                    activity.applyColorFilters()
                } else {
                    val binding7 = activity.requireBinding()
                    if (colorPanelView == binding7.settings.accentColorPanel) {
                        // An accent pick fills four consecutive slots and mirrors into the four
                        // accent sub-panels.
                        activity.themeHolder.updateSettings(
                            MonthByWeekSettings.copyOf(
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
                        if (colorPanelView == binding12.settings.iconColorPanel) {
                            activity.themeHolder.updateSettings(
                                MonthByWeekSettings.copyOf(
                                    activity.getThemeVo(),
                                    0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                    false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                    false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                    0, color, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -1, -134217729, 511
                                )
                            )
                            // This is the only branch that tints a preview view directly instead
                            // of going through applyColorFilters.
                            activity.requireBinding().preview.header.B.setColorFilter(color)
                        } else {
                            // selectedColor is reassigned in each nested else, so it only holds
                            // the panel being tested at that level.
                            var selectedColor: ColorPanelView = activity.requireBinding().settings.previewBackgroundColorPanel
                            if (colorPanelView == selectedColor) {
                                activity.themeHolder.updateSettings(
                                    MonthByWeekSettings.copyOf(
                                        activity.getThemeVo(),
                                        0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                        false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                        false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                        0, 0, color, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -1, -268435457, 511
                                    )
                                )
                                // Of the three background sub-panels, only the preview one re-runs
                                // applyColorFilters. The main and header ones only update the
                                // settings.
                                activity.applyColorFilters()
                            } else {
                                selectedColor = activity.requireBinding().settings.mainBackgroundColorPanel
                                if (colorPanelView == selectedColor) {
                                    activity.themeHolder.updateSettings(
                                        MonthByWeekSettings.copyOf(
                                            activity.getThemeVo(),
                                            color, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                            false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                            false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                            0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -2, -1, 511
                                        )
                                    )
                                } else {
                                    // Sub-panels write their single slot and never propagate back
                                    // to the parent panel. A later pick on the parent overwrites
                                    // them all again.
                                    selectedColor = activity.requireBinding().settings.primaryTextColorPanel
                                    if (colorPanelView == selectedColor) {
                                        activity.themeHolder.updateSettings(
                                            MonthByWeekSettings.copyOf(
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
                                                MonthByWeekSettings.copyOf(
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
                                                    MonthByWeekSettings.copyOf(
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
                                                        MonthByWeekSettings.copyOf(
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
                                                            MonthByWeekSettings.copyOf(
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
                                                                MonthByWeekSettings.copyOf(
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
                                                                    MonthByWeekSettings.copyOf(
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
                                                                        MonthByWeekSettings.copyOf(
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
                                                                            MonthByWeekSettings.copyOf(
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
                                                                                MonthByWeekSettings.copyOf(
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
                                                                                    MonthByWeekSettings.copyOf(
                                                                                        activity.getThemeVo(),
                                                                                        0, 0, 0, color, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                                        false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                                        false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                                        0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -9, -1, 511
                                                                                    )
                                                                                )
                                                                                // This is the only branch that also pushes the
                                                                                // settings to monthByWeekModelCoordinator. It stays
                                                                                // after updateSettings so that getThemeVo is read
                                                                                // once the event color has been handed over.
                                                                                // monthByWeekModelCoordinator is lateinit, so
                                                                                // reaching this before it is assigned throws
                                                                                // UninitializedPropertyAccessException.
                                                                                activity.monthByWeekModelCoordinator.update(
                                                                                    activity.getThemeVo().toModelSettings()
                                                                                )
                                                                            } else {
                                                                                val binding26 = activity.requireBinding()
                                                                                if (colorPanelView == binding26.settings.restrictedColorPanel) {
                                                                                    activity.themeHolder.updateSettings(
                                                                                        MonthByWeekSettings.copyOf(
                                                                                            activity.getThemeVo(),
                                                                                            0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                                            false, 0, 0, 0, 0, 0, 0, 0, 0, color, 0, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                                            false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                                            0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -536870913, -1, 511
                                                                                        )
                                                                                    )
                                                                                    // The restricted color has already been written into
                                                                                    // the settings before this check. When the feature
                                                                                    // is locked, the check only shows the locked message
                                                                                    // on the panel's label and calls onActivityReady. It
                                                                                    // does not undo the stored value.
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
                                                                                            MonthByWeekSettings.copyOf(
                                                                                                activity.getThemeVo(),
                                                                                                0, 0, 0, 0, 0, null, 0, false, 0, false, false, 0, 0, false, 0, 0, 0, 0, false,
                                                                                                false, 0, 0, 0, 0, 0, 0, 0, 0, 0, color, 0, 0, false, false, false, false, 0, 0, false, false, false,
                                                                                                false, false, false, false, false, false, false, false, false, null, null, false, null, false, 0, 0,
                                                                                                0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, 0, 0, false, -1073741825, -1, 511
                                                                                            )
                                                                                        )
                                                                                        // Same as the restricted panel above: the value is
                                                                                        // stored first, and the locked branch only adds the
                                                                                        // label error and calls onActivityReady.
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
            // This runs after every pick, including for a panel that matched no branch and a
            // restricted color while the feature is locked.
            activity.updateWidgetModel()
        }
    }

    fun setupOptionsSpinner() {
        // This throws if called before binding is assigned.
        val binding = this.binding!!
        // The cast is checked at runtime against a String array. A holder value of any other type
        // throws ClassCastException here.
        binding.settings.optionsSpinner.adapter =
            createSpinnerAdapter(displayOptions.value as Array<String>)
    }

    fun applyImageTransparency(i: ImageView) {
        // transparency is expected in 0..255. For example, 0 gives imageAlpha 255 (opaque), 64
        // gives 191, and 255 gives 0 (invisible).
        i.imageAlpha = 255 - getThemeVo().transparency
    }

}
