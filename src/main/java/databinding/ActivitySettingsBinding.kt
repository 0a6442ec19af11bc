/*
 * Holds direct references to the settings screen's views, so code can reach them without repeated
 * lookups. bind wraps an inflated root, and the properties initialise top to bottom. Each section
 * class takes its own container view and finds its children inside it. View.requireViewById throws
 * IllegalArgumentException for an id not found under the given root, so a layout that lacks any
 * listed id fails during binding rather than at first use. Several ids repeat across sections,
 * such as week_count_spinner and background_color_picker; each lookup searches only its own
 * section's subtree.
 */
package databinding

import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import extrasbinding.SettingsBindingExtras
import preview.PreviewBinding
import sectionbinding.SettingsBindingSecondary
import sectionbinding.WidgetSettingsBinding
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

/**
 * The views of the month-by-week configure screen (layout month_by_week_widget_settings_activity),
 * looked up once, section by section, as a generated view binding would hold them.
 */
class ActivitySettingsBinding private constructor(val root: View) {
    /**
     * Unlike the sections below, the toolbar parts are searched from the whole screen root, not
     * from a section container.
     */
    val toolbar = ToolbarBinding(root)
    val tabLayout: TabLayout = root.requireViewById(R.id.tab_layout)
    /**
     * PreviewBinding receives the preview container and does its own lookups inside it.
     */
    val preview = PreviewBinding(root.requireViewById(R.id.preview))
    /**
     * Each section class below takes its container as root and keeps it as a property, so callers
     * can show or hide the whole section through root.
     */
    val settings = Settings(root.requireViewById(R.id.settings))
    /**
     * Section container ids are searched in the whole screen, so each must be unique there to bind
     * the intended container.
     */
    val themeSettings = ThemeSettings(root.requireViewById(R.id.theme_settings))
    val content = Content(root.requireViewById(R.id.content))
    val widgetOptions = WidgetOptions(root.requireViewById(R.id.widget_options))
    val generalOptions = GeneralOptions(root.requireViewById(R.id.general_options))
    /**
     * Every section is looked up and bound when bind runs, whether or not the screen later shows
     * it.
     */
    val appearanceOptions = AppearanceOptions(root.requireViewById(R.id.appearance_options))
    val colorSettings = ColorSettings(root.requireViewById(R.id.color_settings))
    val generalSettings = GeneralSettings(root.requireViewById(R.id.general_settings))
    val extraSettings = ExtraSettings(root.requireViewById(R.id.extra_settings))
    /**
     * The color_section container is wrapped once here; widgetSettings below refers to this same
     * object.
     */
    val colorSection = WidgetSettingsBinding(root.requireViewById(R.id.color_section))
    /**
     * An alias, not a second binding: both names reach the same WidgetSettingsBinding and its
     * views.
     */
    val widgetSettings = colorSection
    /**
     * layout_section is wrapped by SettingsBindingSecondary, which does its own lookups inside
     * that container.
     */
    val layoutSection = SettingsBindingSecondary(root.requireViewById(R.id.layout_section))
    val extrasSection = SettingsBindingExtras(root.requireViewById(R.id.extras_section))
    /**
     * The same alias pattern: extras and extrasSection are one SettingsBindingExtras.
     */
    val extras = extrasSection
    /**
     * Typed as plain View, so only View methods such as visibility and click listeners apply
     * without a cast.
     */
    val defaultButton: View = root.requireViewById(R.id.default_button)
    val defaultButtonDivider: View = root.requireViewById(R.id.default_button_divider)
    /**
     * The view under this id must be an AppCompatButton or a subclass of it.
     */
    val actionButton: AppCompatButton = root.requireViewById(R.id.action_button)
    /**
     * Typed LinearLayout, so callers can change its children or orientation without casting.
     */
    val bottomContainer: LinearLayout = root.requireViewById(R.id.bottom_container)

    /**
     * Keeps no root of its own; it and ToolbarContainer both search the screen root passed from
     * above.
     */
    class ToolbarBinding(root: View) {
        val appBar: AppBarLayout = root.requireViewById(R.id.app_bar)
        val toolbarContainer = ToolbarContainer(root)
    }

    /**
     * Holds only the Toolbar, found from the same screen root as the app bar.
     */
    class ToolbarContainer(root: View) {
        val toolbar: Toolbar = root.requireViewById(R.id.toolbar)
    }

    /**
     * Colour panels, spinners and rows of the settings container; each panel is a ColorPanelView
     * from the colour picker library.
     */
    class Settings(val root: View) {
        /**
         * Lookups within a section run in declaration order, and the first missing id stops
         * binding with an exception.
         */
        val accentColorPanel: ColorPanelView = root.requireViewById(R.id.accent_color_panel)
        val backgroundColorPanel: ColorPanelView = root.requireViewById(R.id.background_color_panel)
        val durationSpinner: AppCompatSpinner = root.requireViewById(R.id.duration_spinner)
        val eventColorPanel: ColorPanelView = root.requireViewById(R.id.event_color_panel)
        val headerBackgroundColorPanel: ColorPanelView = root.requireViewById(R.id.header_background_color_panel)
        val highlightColorPanel: ColorPanelView = root.requireViewById(R.id.highlight_color_panel)
        val iconColorPanel: ColorPanelView = root.requireViewById(R.id.icon_color_panel)
        val mainBackgroundColorPanel: ColorPanelView = root.requireViewById(R.id.main_background_color_panel)
        val optionsSpinner: AppCompatSpinner = root.requireViewById(R.id.options_spinner)
        val previewBackgroundColorPanel: ColorPanelView = root.requireViewById(R.id.preview_background_color_panel)
        val primaryAccentColorPanel: ColorPanelView = root.requireViewById(R.id.primary_accent_color_panel)
        val primaryTextColorPanel: ColorPanelView = root.requireViewById(R.id.primary_text_color_panel)
        val quaternaryAccentColorPanel: ColorPanelView = root.requireViewById(R.id.quaternary_accent_color_panel)
        val quaternaryTextColorPanel: ColorPanelView = root.requireViewById(R.id.quaternary_text_color_panel)
        val restrictedAccentColorPanel: ColorPanelView = root.requireViewById(R.id.restricted_accent_color_panel)
        val restrictedColorPanel: ColorPanelView = root.requireViewById(R.id.restricted_color_panel)
        val secondaryAccentColorPanel: ColorPanelView = root.requireViewById(R.id.secondary_accent_color_panel)
        val secondaryTextColorPanel: ColorPanelView = root.requireViewById(R.id.secondary_text_color_panel)
        val tertiaryAccentColorPanel: ColorPanelView = root.requireViewById(R.id.tertiary_accent_color_panel)
        val tertiaryTextColorPanel: ColorPanelView = root.requireViewById(R.id.tertiary_text_color_panel)
        val textColorPanel: ColorPanelView = root.requireViewById(R.id.text_color_panel)
        /**
         * Typed as plain View, so callers use it for visibility or clicks rather than as a
         * specific widget.
         */
        val headerOptionsRow: View = root.requireViewById(R.id.header_options_row)
        /**
         * Shares its id with GeneralOptions.weekCountSpinner; each is searched for within its own
         * section's subtree.
         */
        val weekCountSpinner: AppCompatSpinner = root.requireViewById(R.id.week_count_spinner)
    }

    /**
     * Rows of the theme settings container, typed as View for showing or hiding whole rows, plus
     * its two spinners.
     */
    class ThemeSettings(val root: View) {
        val textColorRow: View = root.requireViewById(R.id.text_color_row)
        val todayColorRow: View = root.requireViewById(R.id.today_color_row)
        val weekendColorRow: View = root.requireViewById(R.id.weekend_color_row)
        val dateColorRow: View = root.requireViewById(R.id.date_color_row)
        val eventColorRow: View = root.requireViewById(R.id.event_color_row)
        val headerStyleRow: View = root.requireViewById(R.id.header_style_row)
        val frameColorRow: View = root.requireViewById(R.id.frame_color_row)
        val backgroundAlphaRow: View = root.requireViewById(R.id.background_alpha_row)
        val headerAlphaRow: View = root.requireViewById(R.id.header_alpha_row)
        val customColorRow: View = root.requireViewById(R.id.custom_color_row)
        val highlightStyleRow: View = root.requireViewById(R.id.highlight_style_row)
        /**
         * header_style_spinner is also looked up by AppearanceOptions, each time within that
         * class's own root.
         */
        val headerStyleSpinner: AppCompatSpinner = root.requireViewById(R.id.header_style_spinner)
        val frameColorSpinner: AppCompatSpinner = root.requireViewById(R.id.frame_color_spinner)
    }

    /**
     * Colour pickers and option controls inside the content container.
     */
    class Content(val root: View) {
        val accentColorPicker: ColorPanelView = root.requireViewById(R.id.accent_color_picker)
        val backgroundColorPicker: ColorPanelView = root.requireViewById(R.id.background_color_picker)
        val eventColorPicker: ColorPanelView = root.requireViewById(R.id.event_color_picker)
        val foregroundColorPicker: ColorPanelView = root.requireViewById(R.id.foreground_color_picker)
        val headerColorPicker: ColorPanelView = root.requireViewById(R.id.header_color_picker)
        val saturdayColorPicker: ColorPanelView = root.requireViewById(R.id.saturday_color_picker)
        val sundayColorPicker: ColorPanelView = root.requireViewById(R.id.sunday_color_picker)
        val textColorPicker: ColorPanelView = root.requireViewById(R.id.text_color_picker)
        /**
         * today_color_picker, saturday_color_picker, sunday_color_picker and
         * week_number_color_picker also appear in AppearanceOptions; each class resolves them in
         * its own subtree.
         */
        val todayColorPicker: ColorPanelView = root.requireViewById(R.id.today_color_picker)
        val weekNumberColorPicker: ColorPanelView = root.requireViewById(R.id.week_number_color_picker)
        /**
         * Typed Button, so an AppCompatButton or MaterialButton under this id also fits, since
         * both extend Button.
         */
        val optionButton: Button = root.requireViewById(R.id.option_button)
        val optionalRow: View = root.requireViewById(R.id.optional_row)
        val translucentOptionDivider: View = root.requireViewById(R.id.translucent_option_divider)
        val translucentOptionPanel: View = root.requireViewById(R.id.translucent_option_panel)
        val translucentOptionTitle: View = root.requireViewById(R.id.translucent_option_title)
    }

    /**
     * Spinners, time texts and switches of the widget options container.
     */
    class WidgetOptions(val root: View) {
        val calendarSpinner: AppCompatSpinner = root.requireViewById(R.id.calendar_spinner)
        val clickActionSpinner: AppCompatSpinner = root.requireViewById(R.id.click_action_spinner)
        val headerClickActionSpinner: AppCompatSpinner = root.requireViewById(R.id.header_click_action_spinner)
        val endTimeText: TextView = root.requireViewById(R.id.end_time_text)
        val startTimeText: TextView = root.requireViewById(R.id.start_time_text)
        /**
         * Switch properties are typed SwitchCompat, so the views under these ids must be
         * SwitchCompat or a subclass.
         */
        val ltrHeaderSwitch: SwitchCompat = root.requireViewById(R.id.ltr_header_switch)
        val ltrLayoutSwitch: SwitchCompat = root.requireViewById(R.id.ltr_layout_switch)
        val rtlOptionsLayout: View = root.requireViewById(R.id.rtl_options_layout)
        val showAddButtonSwitch: SwitchCompat = root.requireViewById(R.id.show_add_button_switch)
        val showSettingsButtonSwitch: SwitchCompat = root.requireViewById(R.id.show_settings_button_switch)
        val timeRangeSwitch: SwitchCompat = root.requireViewById(R.id.time_range_switch)
    }

    /**
     * Spinners and check boxes of the general options container.
     */
    class GeneralOptions(val root: View) {
        val attendeeDisplaySpinner: AppCompatSpinner = root.requireViewById(R.id.attendee_display_spinner)
        val eventDensitySpinner: AppCompatSpinner = root.requireViewById(R.id.event_density_spinner)
        val firstDayOfWeekSpinner: AppCompatSpinner = root.requireViewById(R.id.first_day_of_week_spinner)
        val timeFormatSpinner: AppCompatSpinner = root.requireViewById(R.id.time_format_spinner)
        val weekCountSpinner: AppCompatSpinner = root.requireViewById(R.id.week_count_spinner)
        /**
         * CheckBox properties need views of that class or a subclass under these ids.
         */
        val firstWeekModeCheck: CheckBox = root.requireViewById(R.id.first_week_mode_check)
        val hidePastEventsCheck: CheckBox = root.requireViewById(R.id.hide_past_events_check)
        val showAllDayCheck: CheckBox = root.requireViewById(R.id.show_all_day_check)
        val showDeclinedCheck: CheckBox = root.requireViewById(R.id.show_declined_check)
        val showHolidaysCheck: CheckBox = root.requireViewById(R.id.show_holidays_check)
        val showLunarCheck: CheckBox = root.requireViewById(R.id.show_lunar_check)
        val showTasksCheck: CheckBox = root.requireViewById(R.id.show_tasks_check)
        val showWeekNumbersCheck: CheckBox = root.requireViewById(R.id.show_week_numbers_check)
    }

    /**
     * The largest section: pickers, sample panels, spinners, seek bars with their value texts, and
     * switches, all from the appearance options container.
     */
    class AppearanceOptions(val root: View) {
        /**
         * background_color_picker is also bound in Content; this one comes from
         * appearance_options.
         */
        val backgroundColorPicker: ColorPanelView = root.requireViewById(R.id.background_color_picker)
        val dayBackgroundColorPicker: ColorPanelView = root.requireViewById(R.id.day_background_color_picker)
        val dayTextColorPicker: ColorPanelView = root.requireViewById(R.id.day_text_color_picker)
        val dividerColorPicker: ColorPanelView = root.requireViewById(R.id.divider_color_picker)
        val eventTextColorPicker: ColorPanelView = root.requireViewById(R.id.event_text_color_picker)
        val gridColorPicker: ColorPanelView = root.requireViewById(R.id.grid_color_picker)
        val headerTextColorPicker: ColorPanelView = root.requireViewById(R.id.header_text_color_picker)
        val holidayColorPicker: ColorPanelView = root.requireViewById(R.id.holiday_color_picker)
        val iconColorPicker: ColorPanelView = root.requireViewById(R.id.icon_color_picker)
        val saturdayColorPicker: ColorPanelView = root.requireViewById(R.id.saturday_color_picker)
        val selectedDayColorPicker: ColorPanelView = root.requireViewById(R.id.selected_day_color_picker)
        val sundayColorPicker: ColorPanelView = root.requireViewById(R.id.sunday_color_picker)
        val todayBackgroundColorPicker: ColorPanelView = root.requireViewById(R.id.today_background_color_picker)
        val todayColorPicker: ColorPanelView = root.requireViewById(R.id.today_color_picker)
        val weekNumberColorPicker: ColorPanelView = root.requireViewById(R.id.week_number_color_picker)
        val daySampleColor: ColorPanelView = root.requireViewById(R.id.day_sample_color)
        val eventSampleColor: ColorPanelView = root.requireViewById(R.id.event_sample_color)
        val headerSampleColor: ColorPanelView = root.requireViewById(R.id.header_sample_color)
        val dayStyleSpinner: AppCompatSpinner = root.requireViewById(R.id.day_style_spinner)
        val dividerStyleSpinner: AppCompatSpinner = root.requireViewById(R.id.divider_style_spinner)
        val eventStyleSpinner: AppCompatSpinner = root.requireViewById(R.id.event_style_spinner)
        val fontSpinner: AppCompatSpinner = root.requireViewById(R.id.font_spinner)
        val headerStyleSpinner: AppCompatSpinner = root.requireViewById(R.id.header_style_spinner)
        val themeSpinner: AppCompatSpinner = root.requireViewById(R.id.theme_spinner)
        /**
         * Seek bars and their value texts are separate properties; the binding itself links
         * nothing between them.
         */
        val fontScaleSeekBar: SeekBar = root.requireViewById(R.id.font_scale_seek_bar)
        val lineSpacingSeekBar: SeekBar = root.requireViewById(R.id.line_spacing_seek_bar)
        val maxHeightSeekBar: SeekBar = root.requireViewById(R.id.max_height_seek_bar)
        val transparencySeekBar: SeekBar = root.requireViewById(R.id.transparency_seek_bar)
        val fontScaleText: TextView = root.requireViewById(R.id.font_scale_text)
        val iconNumberText: TextView = root.requireViewById(R.id.icon_number_text)
        val lineSpacingText: TextView = root.requireViewById(R.id.line_spacing_text)
        val maxHeightText: TextView = root.requireViewById(R.id.max_height_text)
        val transparencyText: TextView = root.requireViewById(R.id.transparency_text)
        val boldEventsSwitch: SwitchCompat = root.requireViewById(R.id.bold_events_switch)
        val boldHeaderSwitch: SwitchCompat = root.requireViewById(R.id.bold_header_switch)
        val compactModeSwitch: SwitchCompat = root.requireViewById(R.id.compact_mode_switch)
        val customColorsSwitch: SwitchCompat = root.requireViewById(R.id.custom_colors_switch)
        val dimPastEventsSwitch: SwitchCompat = root.requireViewById(R.id.dim_past_events_switch)
        val fillEventsSwitch: SwitchCompat = root.requireViewById(R.id.fill_events_switch)
        val roundCornersSwitch: SwitchCompat = root.requireViewById(R.id.round_corners_switch)
        val showBorderSwitch: SwitchCompat = root.requireViewById(R.id.show_border_switch)
        val showCalendarColorSwitch: SwitchCompat = root.requireViewById(R.id.show_calendar_color_switch)
        val showEndTimeSwitch: SwitchCompat = root.requireViewById(R.id.show_end_time_switch)
        val showEventTimeSwitch: SwitchCompat = root.requireViewById(R.id.show_event_time_switch)
        val showGridSwitch: SwitchCompat = root.requireViewById(R.id.show_grid_switch)
        val showLocationSwitch: SwitchCompat = root.requireViewById(R.id.show_location_switch)
        val showMonthNameSwitch: SwitchCompat = root.requireViewById(R.id.show_month_name_switch)
        val strikePastEventsSwitch: SwitchCompat = root.requireViewById(R.id.strike_past_events_switch)
    }

    /**
     * Colour panels, switches, layouts and a spinner of the colour settings container;
     * header_background_color_panel is also found in Settings, under a different root.
     */
    class ColorSettings(val root: View) {
        val dayOfWeekTextColorPanel: ColorPanelView = root.requireViewById(R.id.day_of_week_text_color_panel)
        val gridBackgroundColorPanel: ColorPanelView = root.requireViewById(R.id.grid_background_color_panel)
        val headerBackgroundColorPanel: ColorPanelView = root.requireViewById(R.id.header_background_color_panel)
        val headerTextColorPanel: ColorPanelView = root.requireViewById(R.id.header_text_color_panel)
        /**
         * These ids differ from AppearanceOptions.customColorsSwitch, which uses
         * custom_colors_switch.
         */
        val customBackgroundSwitch: SwitchCompat = root.requireViewById(R.id.custom_background_switch)
        val customColorSwitch: SwitchCompat = root.requireViewById(R.id.custom_color_switch)
        val legacyOptionDivider: View = root.requireViewById(R.id.legacy_option_divider)
        val legacyOptionLayout: View = root.requireViewById(R.id.legacy_option_layout)
        val unusedOptionLayout: View = root.requireViewById(R.id.unused_option_layout)
        val themeColorSpinner: AppCompatSpinner = root.requireViewById(R.id.theme_color_spinner)
    }

    /**
     * Switches and layouts of the general settings container.
     */
    class GeneralSettings(val root: View) {
        val defaultOnSwitch: SwitchCompat = root.requireViewById(R.id.default_on_switch)
        val optionalFeatureSwitch: SwitchCompat = root.requireViewById(R.id.optional_feature_switch)
        val secondDefaultOnSwitch: SwitchCompat = root.requireViewById(R.id.second_default_on_switch)
        val monthOnlyOption: View = root.requireViewById(R.id.month_only_option)
        val settingsLayout: View = root.requireViewById(R.id.settings_layout)
    }

    /**
     * Spinners and layouts of the extra settings container.
     */
    class ExtraSettings(val root: View) {
        val primarySpinner: AppCompatSpinner = root.requireViewById(R.id.primary_spinner)
        val secondarySpinner: AppCompatSpinner = root.requireViewById(R.id.secondary_spinner)
        val rtlOptionHintLayout: View = root.requireViewById(R.id.rtl_option_hint_layout)
        val rtlOptionLayout: View = root.requireViewById(R.id.rtl_option_layout)
        /**
         * Typed View, so scrolling calls need a cast to the view's actual class.
         */
        val scrollView: View = root.requireViewById(R.id.scroll_view)
    }

    /**
     * The constructor is private, so bind is the only way to build the binding.
     */
    companion object {
        /**
         * JvmStatic lets Java callers write ActivitySettingsBinding.bind(root) without going
         * through Companion.
         */
        @JvmStatic
        fun bind(root: View) = ActivitySettingsBinding(root)
    }
}
