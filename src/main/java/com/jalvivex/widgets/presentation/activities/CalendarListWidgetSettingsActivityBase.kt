/*
 * Lets the user edit the look of one calendar list home-screen widget and see it in a live preview
 * before saving it. onCreate loads the widget's saved ListThemeVO into `original`, puts a copy in
 * the view model, fills every spinner, seek bar, switch and colour panel from it, and only then
 * attaches the listeners. Each edit replaces viewModel.theme.value with a modified copy and
 * redraws the preview through refreshViews and applyPreview. saveSettings writes the edited look
 * back to preferences, broadcasts a widget update and finishes with RESULT_OK. Back, home and
 * discard go through hasUnsavedChanges, which compares the edited look with `original`.
 */
package com.jalvivex.widgets.presentation.activities

import B4.DiscardListener
import C4.ColorSelectionListener
import C4.PreviewRefreshRunnable
import G4.ColorCancelListener
import G4.DefaultColorListener
import M2.PreviewLayoutListener
import R4.ColorItemAdapter
import R4.CustomBackgroundBlurJob
import R4.DefaultBackgroundBlurJob
import R4.EventLoadCallback
import R4.EventsAdapter
import R4.LazyInitializer
import R4.PreviewHelper
import R4.SettingsActivityResultCallback
import R4.SettingsBackPressedCallback
import R4.SettingsCheckedListener
import R4.SettingsClickListener
import R4.SettingsItemSelectedListener
import R4.SettingsLoadJob
import R4.SettingsSeekBarListener
import R4.ValueProvider
import T3.ListThemeVO
import U4.CalendarListWidgetSettingsBinding
import a4.IconResolver
import afzkl.development.colorpickerview.view.ColorPanelView
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import colorpicker.ColorPickerDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.jalvivex.core.shared.R
import com.jalvivex.widgets.presentation.R as PresentationR
import f1.ToolbarBindingWrapper
import h2.TodayWidgetSettingsBinding
import h5.LoadEventsJob
import h5.TodayWidgetViewModel
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.ceil
import kotlinx.coroutines.launch
import android.appwidget.AppWidgetManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import app.theme.AppUtils
import app.theme.ThemeColors
import calendars.CalendarSelectFragment
import com.google.android.material.elevation.SurfaceColors
import ui.dialog.MaterialAlertDialogBuilder
import util.ColorUtils
import util.CommonUtils
import util.DisplayUtils

/**
 * Subclasses fill in the open hooks: premium checks, the upgrade flow, the calendar selector and
 * the update intent. The defaults are no-ops, and with them isPremium is false. The calendar
 * selector reports back through onSelectionChanged.
 */
abstract class CalendarListWidgetSettingsActivityBase : AppCompatActivity(), CalendarSelectFragment.OnSelectListener {

    /**
     * Set in onCreate and cleared in onDestroy. Every view method except setSectionsHidden
     * dereferences it with `!!`, so calling them before onCreate or after onDestroy throws.
     */
    var binding: CalendarListWidgetSettingsBinding? = null
    /**
     * prepareBlurredBitmap does nothing until both this and widgetHeight are above zero.
     */
    var widgetWidth: Int = 0
    var widgetHeight: Int = 0
    /**
     * Read from the theme's android textColorPrimary attribute in onCreate. It tints the toolbar's
     * close icon and every menu icon in onCreateOptionsMenu.
     */
    var textColorPrimary: Int = 0
    /**
     * Read from the shared resource flag in onCreate and handed to the PreviewHelper.
     */
    var isDarkTheme: Boolean = false
    /**
     * Built near the end of onCreate from the launch intent and the theme as it stood then.
     */
    var previewHelper: PreviewHelper? = null
    /**
     * applyPreview calls it with `?.`, so the preview can be drawn while this is still null.
     */
    var eventsAdapter: EventsAdapter? = null

    /**
     * Read from the shared tablet flag in onCreate. It selects the larger seek bar limits: 36 and
     * 30 rather than 24 and 20.
     */
    var isTablet: Boolean = false
    /**
     * The look as loaded from preferences. It is never edited. hasUnsavedChanges compares the
     * current look with it using `!=`, which is equals.
     */
    lateinit var original: ListThemeVO

    /**
     * Only created and registered on API 33 and above. Older versions reach onBackPressed instead.
     */
    var backPressedCallback: OnBackPressedCallback? = null

    /**
     * The colour picker's default-button label. It is loaded from resources the first time
     * showColorPicker runs and reused after that.
     */
    var pickerTitle: String? = null
    /**
     * The cached blurred background for themes 5 and 6. While it is null, applyPreview starts
     * prepareBlurredBitmap and shows no background image.
     */
    var blurredBitmap: Bitmap? = null

    /**
     * -1 until onCreate reads the "appWidgetId" extra. It keys the per-widget preference entries
     * and is returned in the result intent and the update broadcast. An id of 0 makes onCreate
     * finish.
     */
    var appWidgetId: Int = -1
        private set

    init {
        lazy(LazyInitializer(this, 0))
    }

    /**
     * Typed as Any? and cast to SharedPreferences at every use. The first access, in onCreate
     * after super.onCreate, is the one that creates it.
     */
    private val preferencesLazy: Lazy<Any?> = lazy(LazyInitializer(this, 1))

    /**
     * Holds the look being edited in `theme`. Every change here replaces theme.value with a `copy`
     * instead of changing fields in place. onCreate reassigns it from preferences on each
     * creation.
     */
    val viewModel: TodayWidgetViewModel by viewModels()

    // Dark grey used for text and icons on light themes.
    private val highlightColor = -0xcccccd

    /**
     * Labels for the theme spinner. Their positions are the theme numbers, since onCreate selects
     * position currentTheme.theme. NONE is used because only the main thread reads these lazies
     * here.
     */
    private val themeSpinnerItems: Lazy<Any?> = lazy(LazyThreadSafetyMode.NONE, ValueProvider(this, 0))
    /**
     * Labels for the header spinner. They are installed as its adapter only when the selected type
     * is 1.
     */
    private val headerColorItems: Lazy<Any?> = lazy(LazyThreadSafetyMode.NONE, ValueProvider(this, 1))

    /**
     * Requested with code 100. A grant for this code reloads the events in
     * onRequestPermissionsResult.
     */
    private val CALENDAR_PERMISSIONS = arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")
    /**
     * Requested with code 200, and only below API 33, for the blur backgrounds. A grant for this
     * code redraws the preview background.
     */
    private val STORAGE_PERMISSIONS = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

    /**
     * Labels for the type spinner. loadEvents reads its position as a number of weeks less one.
     */
    private val typeSpinnerItems: Lazy<Any?> = lazy(LazyThreadSafetyMode.NONE, ValueProvider(this, 2))
    /**
     * Labels for the event colour highlight spinner. onCreate selects
     * currentTheme.eventColorHighlight in it.
     */
    private val eventColorHighlightItems: Lazy<Any?> = lazy(LazyThreadSafetyMode.NONE, ValueProvider(this, 3))

    /**
     * Registered in a field initializer, so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), SettingsActivityResultCallback(this))

    /**
     * Created during construction, so it is bound to the looper of the thread constructing the
     * activity.
     */
    private val handler = Handler()
    /**
     * onPause cancels any pending post of this runnable on `handler`.
     */
    private val refreshRunnable = PreviewRefreshRunnable(6, this)

    /**
     * The cast throws if theme.value is null or not a ListThemeVO. onCreate assigns theme.value
     * before its first read here.
     */
    val currentTheme: ListThemeVO
        get() = viewModel.theme.value as ListThemeVO

    /**
     * Int.MIN_VALUE means "no colour set". Then themes 3, 4 and 5 use the dark grey and every
     * other theme uses white. For example, theme 4 with MIN_VALUE gives highlightColor, theme 2
     * with MIN_VALUE gives white, and any set colour is returned unchanged whatever the theme.
     */
    fun resolveTextColor(theme: Int, configuredColor: Int): Int = when {
        configuredColor != Int.MIN_VALUE -> configuredColor
        theme == 3 || theme == 4 || theme == 5 -> highlightColor
        else -> Color.WHITE
    }

    open fun getLaunchIntent(): Intent? = null
    open fun onThemeReady() {}
    /**
     * True only when the launch intent carries "launchedFromWidget" set to true. A missing extra
     * counts as false.
     */
    open fun isFromWidget(): Boolean = intent.getBooleanExtra("launchedFromWidget", false)
    open fun onSettingsLoaded() {}

    /** The app's preferences, which hold the widgets' settings. */
    protected lateinit var prefs: SharedPreferences

    /** The look whose calendars the calendar selector starts from. */
    protected lateinit var viewSettingsSpinner: ListThemeVO

    @JvmField
    protected var purchased = false

    /**
     * This and isPremiumVersion both default to false, so saveSettings refuses the blurred themes
     * unless a subclass overrides one of them.
     */
    protected open fun hasPurchased(): Boolean = false
    protected open fun isPremiumVersion(): Boolean = false
    protected open fun startUpgrade() {}
    protected open fun showCalendarSelector() {}
    open fun createWidgetUpdateIntent(): Intent? = null
    open fun showUpgradeDialog(enable: Boolean, feature: Int) {}

    /** The screen reaches into the status and navigation bars' area. */
    protected open fun applyFullScreenMode() {
        // Needs `binding`, so it can only run after onCreate has built it. onCreate calls it as
        // its second-to-last step.
        CommonUtils.applyInsets(this, binding!!.appBar.appBarLayout, binding!!.bottomContainer)
    }

    /** Once bought, the upgrade offer goes. */
    protected open fun applyPurchaseState(purchased: Boolean) {
        // Opening from the widget hides the upgrade row as well, matching the call in onCreate.
        setSectionsHidden(purchased || isFromWidget())
    }

    /**
     * The stored alpha is inverted before drawing. A stored 0 gives 255, a fully opaque preview,
     * and a stored 255 gives 0, which hides the backgrounds.
     */
    open fun refreshViews() {
        applyPreview(currentTheme.theme, 255 - currentTheme.alpha)
    }

    /**
     * True when either subclass hook reports premium. With the default hooks it is false.
     */
    fun isPremium(): Boolean = hasPurchased() || isPremiumVersion()

    fun upgrade() = startUpgrade()

    /**
     * Snapshots the current look before opening the selector, so the selector starts from the
     * calendars chosen so far.
     */
    fun chooseCalendars() {
        viewSettingsSpinner = currentTheme
        showCalendarSelector()
    }

    /**
     * A null selection is stored as it is. Events are reloaded because loadEvents filters by
     * visibleCalendars.
     */
    override fun onSelectionChanged(selection: String?) {
        viewModel.theme.value = currentTheme.copy(visibleCalendars = selection)
        loadEvents()
    }

    /** A colour chosen (Int.MIN_VALUE: none) for one of the colour panels. */
    fun setPanelColor(panel: ColorPanelView, color: Int) {
        // The `when` matches the panel against the binding's panels. Any panel that is not one of
        // the five listed, including headerColorPanel, sets headerColor.
        panel.color = color
        val b = binding!!
        val t = currentTheme
        viewModel.theme.value = when (panel) {
            b.dayOfWeekColorPanel -> t.copy(dayOfWeekColor = color)
            b.dateColorPanel -> t.copy(dateColor = color)
            b.eventTitleColorPanel -> t.copy(eventTitleColor = color)
            b.eventTimeColorPanel -> t.copy(eventTimeColor = color)
            b.eventLocationColorPanel -> t.copy(eventLocationColor = color)
            else -> t.copy(headerColor = color)
        }
        // Redraws so the day-of-week and date text colours and, on theme 0, the header tint
        // reflect the new value. Event colours are redrawn through the adapter notification in
        // applyPreview.
        refreshViews()
    }

    /**
     * Saves the look where the list widget reads it, redraws the widget and closes with RESULT_OK.
     * The blurred themes need premium: without it the upgrade offer shows and nothing is saved.
     */
    fun saveSettings() {
        // Themes 5 and 6 are the blurred ones. For example, theme 6 without premium opens the
        // upgrade dialog and leaves both preferences and the result untouched.
        if (currentTheme.theme >= 5 && !isPremium()) {
            showUpgradeDialog(true, PresentationR.string.want_to_upgrade)
            return
        }
        // Writes the look under this widget's id before anything is broadcast, so the widget
        // redraws from the saved values.
        IconResolver.saveTheme(this, prefs, appWidgetId, currentTheme)
        // The broadcast is sent only when a subclass supplies an intent. The action and the widget
        // id are added here.
        createWidgetUpdateIntent()?.let {
            sendBroadcast(it.setAction(AppUtils.getWidgetUpdateAction(this)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        }
        // The result carries the widget id. This replaces the RESULT_CANCELED set in onCreate, so
        // a widget host sees the configuration as accepted.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }

    /**
     * Draws the header part of the preview for theme numbers 0 to 6: today's day and date, the
     * header and body images, the blur background, alpha and tints. Any other theme number changes
     * only the text, tints and alpha.
     */
    fun applyPreview(theme: Int, alpha: Int) {
        // Stays null unless a cached blurred bitmap exists. A null here clears the background
        // image until a later redraw finds the cache filled.
        var bitmap: Bitmap? = null
        // Uses the time zone CommonUtils returns for this context, so "today" follows that zone
        // rather than only the device default.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(CommonUtils.getTimeZoneId(this, null)))!!
        val dayOfWeek = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), 20)
        val date = DateUtils.formatDateRange(this, calendar.timeInMillis, calendar.timeInMillis, 524312)
        binding!!.preview.dayOfWeek.text = dayOfWeek
        binding!!.preview.date.text = date
        // The settings icon is tinted dark grey on every theme except 0, 1, 2 and 6, which keep it
        // untinted.
        if (theme != 0 && theme != 1 && theme != 2 && theme != 6) {
            binding!!.preview.settings.setColorFilter(highlightColor)
        } else {
            binding!!.preview.settings.setColorFilter(null)
        }
        // The background image view is shown only for the blur themes 5 and 6.
        if (theme != 5 && theme != 6) {
            binding!!.preview.bg.visibility = View.GONE
        } else {
            binding!!.preview.bg.visibility = View.VISIBLE
        }
        // The header, body and background all get the same 0 to 255 alpha, so one slider fades the
        // whole preview evenly.
        binding!!.preview.headerBg.setAlpha(alpha)
        binding!!.preview.body.setAlpha(alpha)
        binding!!.preview.bg.setAlpha(alpha)
        eventsAdapter?.notifyDataSetChanged()
        // Only theme 0 tints the header. It uses the chosen header colour, or the app's primary
        // colour when none is set (MIN_VALUE). Every other theme clears the tint.
        if (theme == 0) {
            val headerColor = currentTheme.headerColor
            val color = if (headerColor == Int.MIN_VALUE) ThemeColors.getPrimaryColor(this) else headerColor
            binding!!.preview.headerBg.setColorFilter(color)
        } else {
            binding!!.preview.headerBg.setColorFilter(null)
        }
        when (theme) {
            0 -> {
                binding!!.preview.headerBg.setImageResource(PresentationR.drawable.widget_header_white_radius0)
                binding!!.preview.body.setImageResource(PresentationR.drawable.white)
            }
            1 -> {
                // The header image follows the header spinner's position: 1 is green, 2 is pink
                // and anything else is blue. The check reads currentTheme.theme, not the argument.
                // When they differ, the default header is paired with the blue body.
                val selectedItemPosition = binding!!.headerSpinner.selectedItemPosition
                val headerResource = if (currentTheme.theme == 1) {
                    when (selectedItemPosition) {
                        1 -> PresentationR.drawable.list_colorboard_green_header
                        2 -> PresentationR.drawable.list_colorboard_pink_header
                        else -> PresentationR.drawable.list_colorboard_blue_header
                    }
                } else {
                    PresentationR.drawable.widget_header_default
                }
                binding!!.preview.headerBg.setImageResource(headerResource)
                // The body image is derived from the header that was picked, so header and body
                // always come from the same colour set.
                if (headerResource == PresentationR.drawable.list_colorboard_green_header) {
                    binding!!.preview.body.setImageResource(PresentationR.drawable.list_colorboard_green_body)
                } else if (headerResource == PresentationR.drawable.list_colorboard_pink_header) {
                    binding!!.preview.body.setImageResource(PresentationR.drawable.list_colorboard_pink_body)
                } else {
                    binding!!.preview.body.setImageResource(PresentationR.drawable.list_colorboard_blue_body)
                }
            }
            2 -> {
                binding!!.preview.headerBg.setImageResource(PresentationR.drawable.list_darkness_header)
                binding!!.preview.body.setImageResource(PresentationR.drawable.list_darkness_body)
            }
            3 -> {
                binding!!.preview.headerBg.setImageResource(PresentationR.drawable.list_brightness_header)
                binding!!.preview.body.setImageResource(PresentationR.drawable.white)
            }
            4 -> {
                binding!!.preview.headerBg.setImageResource(PresentationR.drawable.list_modern_header)
                binding!!.preview.body.setImageResource(PresentationR.drawable.white)
            }
            5 -> {
                binding!!.preview.headerBg.setImageResource(PresentationR.drawable.list_blur_light_header)
                binding!!.preview.body.setImageResource(PresentationR.drawable.list_blur_light_body)
                val bgView = binding!!.preview.bg
                // The blur is reused once cached. Otherwise prepareBlurredBitmap starts it and
                // this call leaves the background empty.
                val blurred = blurredBitmap
                if (blurred != null) {
                    bitmap = blurred
                } else {
                    prepareBlurredBitmap()
                }
                bgView.setImageBitmap(bitmap)
                // Below API 33 without storage access, permission is requested with code 200. A
                // grant then redraws the background in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT < 33 && !CommonUtils.hasStoragePermission(this)) {
                    ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 200)
                }
            }
            6 -> {
                binding!!.preview.headerBg.setImageResource(PresentationR.drawable.list_blur_darkness_header)
                binding!!.preview.body.setImageResource(PresentationR.drawable.list_blur_darkness_body)
                val bgView = binding!!.preview.bg
                val blurred = blurredBitmap
                if (blurred != null) {
                    bitmap = blurred
                } else {
                    prepareBlurredBitmap()
                }
                bgView.setImageBitmap(bitmap)
                if (Build.VERSION.SDK_INT < 33 && !CommonUtils.hasStoragePermission(this)) {
                    ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 200)
                }
            }
            else -> {
            }
        }
        // Set after the theme switch because the fallback colour depends on the theme. For
        // example, switching to theme 3 turns unset text from white to dark grey.
        binding!!.preview.dayOfWeek.setTextColor(resolveTextColor(theme, currentTheme.dayOfWeekColor))
        binding!!.preview.date.setTextColor(resolveTextColor(theme, currentTheme.dateColor))
    }

    fun setSectionsHidden(hidden: Boolean) {
        // Returns quietly when there is no binding, unlike the other view methods here, which
        // would throw.
        if (binding == null) {
            return
        }
        // One flag drives both the upgrade button and its divider, so the two always appear and
        // disappear together.
        val visibility = if (hidden) View.GONE else View.VISIBLE
        binding!!.upgradeButton.visibility = visibility
        binding!!.upgradeDivider.visibility = visibility
    }

    /**
     * The argument is a theme number. Theme 0 shows the header colour panel. Theme 1 shows the
     * header spinner with its colour list. Every other theme hides both, the spinner through
     * applyHeaderResource. The blur controls are then updated for the same number.
     */
    fun updateSelectedType(type: Int) {
        if (type != 0) {
            if (type != 1) {
                applyHeaderResource(type, false)
                binding!!.headerColorPanelGroup.visibility = View.GONE
            } else {
                // The header spinner's adapter is replaced before applyHeaderResource sets its
                // selection. The reverse order would lose the selection, because setting an
                // adapter resets the position.
                val items = headerColorItems.value as Array<String>
                val adapter: ArrayAdapter<String> = ColorItemAdapter(this, this, items)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                binding!!.headerSpinner.adapter = adapter
                applyHeaderResource(type, true)
            }
        } else {
            // On theme 0 the panel shows the stored header colour, which may be the MIN_VALUE
            // "unset" marker.
            binding!!.headerColorPanel.setColor(currentTheme.headerColor)
            binding!!.headerSpinnerGroup.visibility = View.GONE
            binding!!.headerColorPanelGroup.visibility = View.VISIBLE
        }
        updateHeaderVisibility(type)
    }

    /**
     * The old design removes the list padding and dividers and hides their four controls. The new
     * design turns the dp values into pixels, so a leftRightPadding of 4 becomes dpToPixels(4) on
     * both the left and the right.
     */
    fun applyListPadding(theme: ListThemeVO) {
        var visibility = View.VISIBLE
        val useOldDesign = theme.useOldDesign
        if (useOldDesign) {
            binding!!.preview.eventsList.setPadding(0, 0, 0, 0)
            binding!!.preview.eventsList.dividerHeight = 0
        } else {
            val horizontalPadding = DisplayUtils.dpToPixels(this, theme.leftRightPadding)
            val dividerHeight = DisplayUtils.dpToPixels(this, theme.topBottomPadding)
            binding!!.preview.eventsList.setPadding(horizontalPadding, 0, horizontalPadding, 0)
            binding!!.preview.eventsList.dividerHeight = dividerHeight
        }
        if (useOldDesign) {
            visibility = View.GONE
        }
        // The padding rows and their seek bars share one visibility, so they are hidden only
        // together with the old design.
        binding!!.leftRightPaddingContainer.visibility = visibility
        binding!!.topBottomPaddingContainer.visibility = visibility
        binding!!.leftRightPaddingSeekBar.visibility = visibility
        binding!!.topBottomPaddingSeekBar.visibility = visibility
    }

    fun isConfigureAction(): Boolean {
        val intent = intent
        // TextUtils.equals accepts a null action. The string is the framework's widget-configure
        // action, which a host uses when it opens this screen while placing a new widget.
        return TextUtils.equals(intent?.action, "android.appwidget.action.APPWIDGET_CONFIGURE")
    }

    fun prepareBlurredBitmap() {
        // Nothing happens until the preview size is known. The blur radius is never below 5, so a
        // seek bar value of 0 to 4 blurs as 5, and the largest is the bar's maximum of 50.
        if (widgetWidth > 0 && widgetHeight > 0) {
            var progress = binding!!.blurSeekBar.progress
            if (progress < 5) {
                progress = 5
            }
            // Three cases: the default background is blurred, a chosen custom image is blurred, or
            // custom is selected without an image. In the last case, below API 33, storage
            // permission is requested and nothing is blurred. Both jobs run in lifecycleScope, so
            // they end with the activity.
            if (!currentTheme.useCustomBackground) {
                lifecycleScope.launch(block = DefaultBackgroundBlurJob(this, progress, null))
            } else if (currentTheme.customBackgroundImage != null) {
                lifecycleScope.launch(block = CustomBackgroundBlurJob(this, progress, null))
            } else if (Build.VERSION.SDK_INT < 33) {
                ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 200)
            }
        }
    }

    fun loadEvents() {
        val currentTimeMillis = System.currentTimeMillis()
        // The type spinner selects the number of weeks to show.
        val days = (binding!!.typeSpinner.selectedItemPosition + 1) * 7
        val model = viewModel
        val theme = currentTheme
        val callback = EventLoadCallback(this, days)
        // The window runs from one day before now to days + 1 days after now. With 7 days the end
        // is now + 691,200,000 ms. It runs in the view model's scope, and the result reaches
        // EventLoadCallback along with the day count.
        model.viewModelScope.launch(
            block = LoadEventsJob(
                model,
                currentTimeMillis - 86400000L,
                days * 86400000L + currentTimeMillis + 86400000L,
                theme.visibleCalendars,
                callback,
                null
            )
        )
    }

    fun hasUnsavedChanges(): Boolean {
        // Opened to configure a new widget, leaving always asks first, even with no edits, because
        // leaving without saving returns RESULT_CANCELED.
        if (isConfigureAction()) {
            return true
        }
        // `!=` calls equals, so changing a value and setting it back counts as no change.
        return currentTheme != original
    }

    fun showColorPicker(colorView: ColorPanelView) {
        val dialogFragmentManager = supportFragmentManager
        val fragmentManager = supportFragmentManager
        // Any picker already shown under the tag is dismissed and removed first, so at most one
        // colour picker exists. The same tag lets onCreate find it after recreation.
        val existing = fragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?
        if (existing != null) {
            existing.dismiss()
            val ft = fragmentManager.beginTransaction()
            ft.remove(existing)
            ft.commit()
        }
        val color = colorView.color
        val bundle = Bundle()
        // The picker opens on the panel's current colour, which can be the MIN_VALUE "unset"
        // marker.
        bundle.putInt("color", color)
        val dialog = ColorPickerDialogFragment()
        dialog.arguments = bundle
        dialog.setTitleResource(PresentationR.string.select_color_label)
        // The chosen colour, a cancel and the default button each get their own listener. The
        // colour and default listeners receive the panel that opened the picker.
        dialog.setOnColorSelectedListener(ColorSelectionListener(dialog, colorView, this, 7))
        dialog.setOnCancelListener(ColorCancelListener(8))
        if (pickerTitle == null) {
            pickerTitle = resources.getString(PresentationR.string.default_label)
        }
        dialog.setDefaultButtonLabel(pickerTitle!!)
        dialog.setOnDefaultClickListener(DefaultColorListener(colorView, 3, this))
        dialog.show(dialogFragmentManager, "ColorPickerDialogFragment")
    }

    /**
     * The title depends on whether a new widget is being configured or an existing one edited.
     * "Keep editing" has no listener and only closes the dialog. "Discard" runs DiscardListener.
     */
    fun showDiscardDialog() {
        val title = if (isConfigureAction()) {
            PresentationR.string.discard_widget_title
        } else {
            PresentationR.string.discard_widget_changes_title
        }
        val discardListener = DiscardListener(5, this)
        val keepEditing = PresentationR.string.keep_editing
        val discard = PresentationR.string.discard
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(title)
        builder.setPositiveButton(keepEditing, null)
        builder.setNegativeButton(discard, discardListener)
        builder.show()
    }

    fun updateHeaderVisibility(type: Int) {
        // The blur row, its seek bar and the custom background switch appear only for themes 5 and
        // up.
        val visibility = if (type >= 5) View.VISIBLE else View.GONE
        binding!!.blurContainer.visibility = visibility
        binding!!.blurSeekBar.visibility = visibility
        binding!!.useCustomBackgroundContainer.visibility = visibility
        updateButtonVisibility()
    }

    fun updateButtonVisibility() {
        // Reads the current look rather than an argument, so the image picker button shows only
        // when a blur theme is active and a custom background is switched on.
        if (currentTheme.theme >= 5 && currentTheme.useCustomBackground) {
            binding!!.customBackgroundImagePickerButton.visibility = View.VISIBLE
        } else {
            binding!!.customBackgroundImagePickerButton.visibility = View.GONE
        }
    }

    fun applyHeaderResource(type: Int, update: Boolean) {
        // With update set and a non-zero type, the header spinner replaces the colour panel. The
        // saved header index is then read from preferences, copied into the look and selected. For
        // widget 42 the key is "appwidget42_header_resource_index", and a missing key gives 0.
        if (update && type != 0) {
            binding!!.headerColorPanelGroup.visibility = View.GONE
            binding!!.headerSpinnerGroup.visibility = View.VISIBLE
            val key = String.format("appwidget%d_header_resource_index", appWidgetId)
            val headerResourceIndex = (preferencesLazy.value as SharedPreferences).getInt(key, 0)
            viewModel.theme.value = currentTheme.copy(headerResourceIndex = headerResourceIndex)
            binding!!.headerSpinner.setSelection(headerResourceIndex)
        } else {
            // Otherwise only the spinner group is hidden. The colour panel group keeps whatever
            // visibility it had.
            binding!!.headerSpinnerGroup.visibility = View.GONE
        }
    }

    /**
     * Final, so subclasses cannot skip the discard prompt. With unsaved changes the dialog shows
     * and the activity stays open.
     */
    final override fun onBackPressed() {
        if (hasUnsavedChanges()) {
            showDiscardDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = preferencesLazy.value as SharedPreferences

        // After recreation, dialogs the fragment manager brought back are dismissed and removed,
        // so each one reopens only through a new click.
        if (savedInstanceState != null) {
            val calendarsFragmentManager = supportFragmentManager
            val visibleCalendarsFragment =
                calendarsFragmentManager.findFragmentByTag("VisibleCalendarsFragment") as DialogFragment?
            if (visibleCalendarsFragment != null) {
                visibleCalendarsFragment.dismiss()
                val ft = calendarsFragmentManager.beginTransaction()
                ft.remove(visibleCalendarsFragment)
                ft.commit()
            }

            val colorFragmentManager = supportFragmentManager
            val colorPickerDialogFragment =
                colorFragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?
            if (colorPickerDialogFragment != null) {
                colorPickerDialogFragment.dismiss()
                val ft = colorFragmentManager.beginTransaction()
                ft.remove(colorPickerDialogFragment)
                ft.commit()
            }
        }

        // Inflated without a parent. The root becomes the content view once the binding is built.
        val view = layoutInflater.inflate(PresentationR.layout.list_widget_settings_activity_layout, null, false)

        // Fails the same way for every view the layout is required to contain.
        fun missingView(root: View, id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val alphaSeekBar = view.findViewById<View>(PresentationR.id.alphaSeekBar) as AppCompatSeekBar?
            ?: missingView(view, PresentationR.id.alphaSeekBar)
        val alphaValueView = view.findViewById<View>(PresentationR.id.alphaValue) as TextView?
            ?: missingView(view, PresentationR.id.alphaValue)
        val appBarView = view.findViewById<View>(PresentationR.id.appbar) as View?
            ?: missingView(view, PresentationR.id.appbar)
        val appBar = ToolbarBindingWrapper.bind(appBarView)
        val blurContainer = view.findViewById<View>(PresentationR.id.blurContainer) as LinearLayout?
            ?: missingView(view, PresentationR.id.blurContainer)
        val blurSeekBar = view.findViewById<View>(PresentationR.id.blurSeekBar) as AppCompatSeekBar?
            ?: missingView(view, PresentationR.id.blurSeekBar)
        val blurValue = view.findViewById<View>(PresentationR.id.blurValue) as TextView?
            ?: missingView(view, PresentationR.id.blurValue)
        val bottomContainer = view.findViewById<View>(PresentationR.id.bottom_container) as LinearLayout?
            ?: missingView(view, PresentationR.id.bottom_container)
        val calendarsToDisplayButton =
            view.findViewById<View>(PresentationR.id.calendars_to_display_button) as MaterialButton?
                ?: missingView(view, PresentationR.id.calendars_to_display_button)
        val customBackgroundImagePickerButton =
            view.findViewById<View>(PresentationR.id.custom_background_image_picker_button) as MaterialButton?
                ?: missingView(view, PresentationR.id.custom_background_image_picker_button)
        val dateColorPanel = view.findViewById<View>(PresentationR.id.date_color_panel) as ColorPanelView?
            ?: missingView(view, PresentationR.id.date_color_panel)
        val dateSizeSeekBar = view.findViewById<View>(PresentationR.id.dateSizeSeekBar) as AppCompatSeekBar?
            ?: missingView(view, PresentationR.id.dateSizeSeekBar)
        val dateSizeValue = view.findViewById<View>(PresentationR.id.dateSizeValue) as TextView?
            ?: missingView(view, PresentationR.id.dateSizeValue)
        val dayOfWeekColorPanel =
            view.findViewById<View>(PresentationR.id.day_of_week_color_panel) as ColorPanelView?
                ?: missingView(view, PresentationR.id.day_of_week_color_panel)
        // The result is not kept. This lookup only requires that the view exists and throws
        // otherwise.
        view.findViewById<View>(PresentationR.id.eventColorHighlightGroup) as LinearLayout?
            ?: missingView(view, PresentationR.id.eventColorHighlightGroup)
        val eventColorHighlightSpinner =
            view.findViewById<View>(PresentationR.id.event_color_highlight_spinner) as AppCompatSpinner?
                ?: missingView(view, PresentationR.id.event_color_highlight_spinner)
        val eventLocationColorPanel =
            view.findViewById<View>(PresentationR.id.event_location_color_panel) as ColorPanelView?
                ?: missingView(view, PresentationR.id.event_location_color_panel)
        val eventTimeColorPanel =
            view.findViewById<View>(PresentationR.id.event_time_color_panel) as ColorPanelView?
                ?: missingView(view, PresentationR.id.event_time_color_panel)
        val eventTitleColorPanel =
            view.findViewById<View>(PresentationR.id.event_title_color_panel) as ColorPanelView?
                ?: missingView(view, PresentationR.id.event_title_color_panel)
        val headerColorPanel = view.findViewById<View>(PresentationR.id.header_color_panel) as ColorPanelView?
            ?: missingView(view, PresentationR.id.header_color_panel)
        val headerColorPanelGroup =
            view.findViewById<View>(PresentationR.id.header_color_panel_group) as LinearLayout?
                ?: missingView(view, PresentationR.id.header_color_panel_group)
        val headerSpinner = view.findViewById<View>(PresentationR.id.header_spinner) as AppCompatSpinner?
            ?: missingView(view, PresentationR.id.header_spinner)
        val headerSpinnerGroup = view.findViewById<View>(PresentationR.id.header_spinner_group) as LinearLayout?
            ?: missingView(view, PresentationR.id.header_spinner_group)
        val leftRightPaddingContainer =
            view.findViewById<View>(PresentationR.id.leftRightPaddingContainer) as LinearLayout?
                ?: missingView(view, PresentationR.id.leftRightPaddingContainer)
        val leftRightPaddingSeekBar =
            view.findViewById<View>(PresentationR.id.leftRightPaddingSeekBar) as AppCompatSeekBar?
                ?: missingView(view, PresentationR.id.leftRightPaddingSeekBar)
        val leftRightPaddingValue = view.findViewById<View>(PresentationR.id.leftRightPaddingValue) as TextView?
            ?: missingView(view, PresentationR.id.leftRightPaddingValue)
        val locationSizeSeekBar =
            view.findViewById<View>(PresentationR.id.locationSizeSeekBar) as AppCompatSeekBar?
                ?: missingView(view, PresentationR.id.locationSizeSeekBar)
        val locationSizeValue = view.findViewById<View>(PresentationR.id.locationSizeValue) as TextView?
            ?: missingView(view, PresentationR.id.locationSizeValue)
        val previewView = view.findViewById<View>(PresentationR.id.preview) as View?
            ?: missingView(view, PresentationR.id.preview)
        // The preview's parts are looked up inside the preview view, so the error names the
        // preview as the root that lacks the view.
        val bg = previewView.findViewById<View>(PresentationR.id.bg) as ImageView?
            ?: missingView(previewView, PresentationR.id.bg)
        val body = previewView.findViewById<View>(PresentationR.id.body) as ImageView?
            ?: missingView(previewView, PresentationR.id.body)
        val date = previewView.findViewById<View>(PresentationR.id.date) as TextView?
            ?: missingView(previewView, PresentationR.id.date)
        val dayOfWeek = previewView.findViewById<View>(PresentationR.id.day_of_week) as TextView?
            ?: missingView(previewView, PresentationR.id.day_of_week)
        val eventsList = previewView.findViewById<View>(PresentationR.id.events_list) as ListView?
            ?: missingView(previewView, PresentationR.id.events_list)
        previewView.findViewById<View>(PresentationR.id.header) as LinearLayout?
            ?: missingView(previewView, PresentationR.id.header)
        val headerBg = previewView.findViewById<View>(PresentationR.id.headerBg) as ImageView?
            ?: missingView(previewView, PresentationR.id.headerBg)
        // This cast throws if the preview root is not a RelativeLayout.
        val previewRoot = previewView as RelativeLayout
        val settings = previewView.findViewById<View>(PresentationR.id.settings) as ImageButton?
            ?: missingView(previewView, PresentationR.id.settings)
        val preview = TodayWidgetSettingsBinding(bg, body, date, dayOfWeek, eventsList, headerBg, previewRoot, settings)
        val showEmptyDaysCheckbox =
            view.findViewById<View>(PresentationR.id.show_empty_days_checkbox) as MaterialSwitch?
                ?: missingView(view, PresentationR.id.show_empty_days_checkbox)
        val themeSpinner = view.findViewById<View>(PresentationR.id.theme_spinner) as AppCompatSpinner?
            ?: missingView(view, PresentationR.id.theme_spinner)
        val timeSizeSeekBar = view.findViewById<View>(PresentationR.id.timeSizeSeekBar) as AppCompatSeekBar?
            ?: missingView(view, PresentationR.id.timeSizeSeekBar)
        val timeSizeValue = view.findViewById<View>(PresentationR.id.timeSizeValue) as TextView?
            ?: missingView(view, PresentationR.id.timeSizeValue)
        val titleSizeSeekBar = view.findViewById<View>(PresentationR.id.titleSizeSeekBar) as AppCompatSeekBar?
            ?: missingView(view, PresentationR.id.titleSizeSeekBar)
        val titleSizeValue = view.findViewById<View>(PresentationR.id.titleSizeValue) as TextView?
            ?: missingView(view, PresentationR.id.titleSizeValue)
        val todayDateSeekBar = view.findViewById<View>(PresentationR.id.todayDateSeekBar) as AppCompatSeekBar?
            ?: missingView(view, PresentationR.id.todayDateSeekBar)
        val todayDateSizeValue = view.findViewById<View>(PresentationR.id.todayDateSizeValue) as TextView?
            ?: missingView(view, PresentationR.id.todayDateSizeValue)
        val todayDayOfWeekSeekBar =
            view.findViewById<View>(PresentationR.id.todayDayOfWeekSeekBar) as AppCompatSeekBar?
                ?: missingView(view, PresentationR.id.todayDayOfWeekSeekBar)
        val todayDayOfWeekSizeValue =
            view.findViewById<View>(PresentationR.id.todayDayOfWeekSizeValue) as TextView?
                ?: missingView(view, PresentationR.id.todayDayOfWeekSizeValue)
        val topBottomPaddingContainer =
            view.findViewById<View>(PresentationR.id.topBottomPaddingContainer) as LinearLayout?
                ?: missingView(view, PresentationR.id.topBottomPaddingContainer)
        val topBottomPaddingSeekBar =
            view.findViewById<View>(PresentationR.id.topBottomPaddingSeekBar) as AppCompatSeekBar?
                ?: missingView(view, PresentationR.id.topBottomPaddingSeekBar)
        val topBottomPaddingValue = view.findViewById<View>(PresentationR.id.topBottomPaddingValue) as TextView?
            ?: missingView(view, PresentationR.id.topBottomPaddingValue)
        view.findViewById<View>(PresentationR.id.typeGroup) as LinearLayout?
            ?: missingView(view, PresentationR.id.typeGroup)
        val typeSpinner = view.findViewById<View>(PresentationR.id.type_spinner) as AppCompatSpinner?
            ?: missingView(view, PresentationR.id.type_spinner)
        val upgradeButton = view.findViewById<View>(PresentationR.id.upgrade) as AppCompatButton?
            ?: missingView(view, PresentationR.id.upgrade)
        val upgradeDivider = view.findViewById<View>(PresentationR.id.upgrade_button_divider) as MaterialDivider?
            ?: missingView(view, PresentationR.id.upgrade_button_divider)
        val useCustomBackgroundCheckbox =
            view.findViewById<View>(PresentationR.id.use_custom_background_checkbox) as MaterialSwitch?
                ?: missingView(view, PresentationR.id.use_custom_background_checkbox)
        val useCustomBackgroundContainer =
            view.findViewById<View>(PresentationR.id.use_custom_background_container) as LinearLayout?
                ?: missingView(view, PresentationR.id.use_custom_background_container)
        val useNewDesignCheckbox =
            view.findViewById<View>(PresentationR.id.use_new_design_checkbox) as MaterialSwitch?
                ?: missingView(view, PresentationR.id.use_new_design_checkbox)
        view.findViewById<View>(PresentationR.id.use_new_design_group) as LinearLayout?
            ?: missingView(view, PresentationR.id.use_new_design_group)
        val rootLayout = view as LinearLayout
        // The arguments are matched by position, so their order must follow the binding's
        // constructor exactly.
        binding = CalendarListWidgetSettingsBinding(
            rootLayout, alphaSeekBar, alphaValueView, appBar,
            blurContainer, blurSeekBar, blurValue, bottomContainer, calendarsToDisplayButton,
            customBackgroundImagePickerButton, dateColorPanel, dateSizeSeekBar, dateSizeValue, dayOfWeekColorPanel,
            eventColorHighlightSpinner, eventLocationColorPanel, eventTimeColorPanel, eventTitleColorPanel, headerColorPanel,
            headerColorPanelGroup, headerSpinner, headerSpinnerGroup, leftRightPaddingContainer,
            leftRightPaddingSeekBar, leftRightPaddingValue, locationSizeSeekBar, locationSizeValue, preview, showEmptyDaysCheckbox,
            themeSpinner, timeSizeSeekBar, timeSizeValue, titleSizeSeekBar, titleSizeValue,
            todayDateSeekBar, todayDateSizeValue, todayDayOfWeekSeekBar, todayDayOfWeekSizeValue, topBottomPaddingContainer,
            topBottomPaddingSeekBar, topBottomPaddingValue, typeSpinner, upgradeButton,
            upgradeDivider, useCustomBackgroundCheckbox, useCustomBackgroundContainer, useNewDesignCheckbox
        )
        setContentView(binding!!.root)

        // From API 33 back presses go through the dispatcher callback. Below that, the final
        // onBackPressed handles them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backPressedCallback = SettingsBackPressedCallback(this, isConfigureAction(), 0)
            this.onBackPressedDispatcher.addCallback(backPressedCallback as OnBackPressedCallback)
        }

        isDarkTheme = resources.getBoolean(R.bool.dark)

        // The status bar uses the same elevated surface colour as the app bar set below, so the
        // two look joined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val color = SurfaceColors.SURFACE_2.getColor(this)
            window.statusBarColor = color
        }

        // Android 10 (API 29) and later get a different default night mode from older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppCompatDelegate.setDefaultNightMode(-1)
        } else {
            AppCompatDelegate.setDefaultNightMode(3)
        }

        // Any exit before saveSettings reports cancellation, which a host treats as not placing a
        // newly configured widget.
        setResult(RESULT_CANCELED)
        textColorPrimary = ColorUtils.getAttributeColor(this, android.R.attr.textColorPrimary)

        binding!!.appBar.toolbarContainer.toolbar.setNavigationIcon(PresentationR.drawable.outline_close_24)
        val navIcon = binding!!.appBar.toolbarContainer.toolbar.navigationIcon!!
        navIcon.setColorFilter(textColorPrimary, PorterDuff.Mode.SRC_ATOP)

        val appBarColor = SurfaceColors.SURFACE_2.getColor(this)
        CommonUtils.applyAppBarColor(this, binding!!.appBar.appBarLayout, appBarColor)

        setSupportActionBar(binding!!.appBar.toolbarContainer.toolbar)
        title = ""

        isTablet = resources.getBoolean(R.bool.tablet_config)
        // Without calendar access, permission is requested with code 100. A grant reloads the
        // events.
        if (!CommonUtils.hasCalendarPermission(this)) {
            ActivityCompat.requestPermissions(this, CALENDAR_PERMISSIONS, 100)
        }

        // The first read falls back to -1. When the intent has extras, the id is read again with 0
        // as the fallback and written back into the intent, so later reads of the intent see the
        // same id.
        appWidgetId = intent.getIntExtra("appWidgetId", -1)

        binding!!.preview.root.viewTreeObserver.addOnGlobalLayoutListener(PreviewLayoutListener(1, this))

        binding!!.preview.headerBg.isVisible = true
        binding!!.preview.body.isVisible = true
        binding!!.preview.date.isVisible = true
        binding!!.preview.dayOfWeek.isVisible = true
        binding!!.preview.settings.isVisible = true

        binding!!.preview.date.text = ""
        setSectionsHidden(isFromWidget())

        if (intent != null && intent.extras != null) {
            val extras = intent.extras!!
            appWidgetId = extras.getInt("appWidgetId", 0)
            intent.putExtra("appWidgetId", appWidgetId)
            intent.getBooleanExtra("launchedFromWidget", false)
        }

        // For widget 42 this writes true under "appwidget42_settings_initalized". It is written
        // before the id-0 check below, so it is written for id 0 as well.
        val settingsInitializedKey = String.format("appwidget%d_settings_initalized", appWidgetId)
        (preferencesLazy.value as SharedPreferences).edit { putBoolean(settingsInitializedKey, true) }

        if (appWidgetId == 0) {
            finish()
        }

        // The loaded look stays in `original`, and only its copy goes into the view model, so
        // edits never change the baseline that hasUnsavedChanges compares against.
        original = IconResolver.loadTheme(this, preferencesLazy.value as SharedPreferences, appWidgetId)
        val theme = original.copy()
        viewModel.theme.value = theme

        lifecycleScope.launch(block = SettingsLoadJob(this, null))

        var adapter: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            themeSpinnerItems.value as Array<String>
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.themeSpinner.adapter = adapter

        adapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeSpinnerItems.value as Array<String>)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.typeSpinner.adapter = adapter

        adapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item, eventColorHighlightItems.value as Array<String>
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.eventColorHighlightSpinner.adapter = adapter

        val blurSeekBarMaxProgress = 50
        val paddingMax = 8

        // The today values get a higher ceiling than the list text sizes. Padding is capped at 8
        // and blur at 50.
        val todaySizeMax = if (this.isTablet) 36 else 24
        val textSizeMax = if (this.isTablet) 30 else 20
        binding!!.todayDayOfWeekSeekBar.max = todaySizeMax
        binding!!.todayDateSeekBar.max = todaySizeMax
        binding!!.dateSizeSeekBar.max = textSizeMax
        binding!!.titleSizeSeekBar.max = textSizeMax
        binding!!.timeSizeSeekBar.max = textSizeMax
        binding!!.locationSizeSeekBar.max = textSizeMax
        binding!!.leftRightPaddingSeekBar.max = paddingMax
        binding!!.topBottomPaddingSeekBar.max = paddingMax
        binding!!.blurSeekBar.max = blurSeekBarMaxProgress

        applyListPadding(currentTheme)

        // The switch shows the inverse of useOldDesign. It is set before its listener is attached,
        // so this does not count as a user change.
        val futureEvents = !currentTheme.useOldDesign
        binding!!.useNewDesignCheckbox.isChecked = futureEvents
        binding!!.showEmptyDaysCheckbox.isChecked = currentTheme.showEmptyDays
        // The size is stored in sp and applied in pixels. For example, 20 sp at a scaled density
        // of 2.0 becomes 40 px.
        val todayDayOfWeekTextSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            currentTheme.todayDayOfWeekSize.toFloat(),
            resources.displayMetrics
        )
        binding!!.preview.dayOfWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayDayOfWeekTextSize)

        val todayDateTextSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            currentTheme.todayDateSize.toFloat(),
            resources.displayMetrics
        )
        binding!!.preview.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayDateTextSize)

        // The spinners are selected from the loaded look before their listeners are attached
        // further down.
        binding!!.themeSpinner.setSelection(currentTheme.theme)

        binding!!.headerSpinner.setSelection(currentTheme.headerResourceIndex)
        // Keeps the initial header index on the spinner as its tag.
        binding!!.headerSpinner.tag = currentTheme.headerResourceIndex
        binding!!.headerColorPanel.setColor(currentTheme.headerColor)
        binding!!.typeSpinner.setSelection(currentTheme.type)
        binding!!.eventColorHighlightSpinner.setSelection(currentTheme.eventColorHighlight)
        // The stored 0 to 255 alpha is shown as a rounded-up percentage. For example, 128 gives
        // ceil(50.2) = 51%.
        val progress = ceil(currentTheme.alpha * 100.0 / 255.0)
            .toInt()
        binding!!.alphaSeekBar.progress = progress
        binding!!.alphaValue.text = "$progress%"

        binding!!.blurValue.text = currentTheme.blur.toString()
        // All seek bar progress is set before setOnSeekBarChangeListener is called, so these
        // assignments raise no listener calls.
        binding!!.blurSeekBar.progress = (currentTheme.blur)
        binding!!.dateSizeValue.text = currentTheme.dateSize.toString()
        binding!!.dateSizeSeekBar.progress = (currentTheme.dateSize)
        binding!!.timeSizeValue.text = currentTheme.timeSize.toString()
        binding!!.timeSizeSeekBar.progress = (currentTheme.timeSize)
        binding!!.titleSizeValue.text = currentTheme.titleSize.toString()
        binding!!.titleSizeSeekBar.progress = (currentTheme.titleSize)
        binding!!.locationSizeValue.text = currentTheme.locationSize.toString()
        binding!!.locationSizeSeekBar.progress = (currentTheme.locationSize)
        binding!!.leftRightPaddingValue.text = currentTheme.leftRightPadding.toString()
        binding!!.leftRightPaddingSeekBar.progress = (currentTheme.leftRightPadding)
        binding!!.topBottomPaddingValue.text = currentTheme.topBottomPadding.toString()
        binding!!.topBottomPaddingSeekBar.progress = (currentTheme.topBottomPadding)
        binding!!.todayDayOfWeekSizeValue.text = currentTheme.todayDayOfWeekSize.toString()
        binding!!.todayDayOfWeekSeekBar.progress = (currentTheme.todayDayOfWeekSize)
        binding!!.todayDateSizeValue.text = currentTheme.todayDateSize.toString()
        binding!!.todayDateSeekBar.progress = (currentTheme.todayDateSize)

        // Shows the blur controls when the loaded theme is 5 or 6.
        updateHeaderVisibility(currentTheme.theme)

        binding!!.dayOfWeekColorPanel.setColor(currentTheme.dayOfWeekColor)
        (binding!!.preview.dayOfWeek).setTextColor(resolveTextColor(currentTheme.theme, currentTheme.dayOfWeekColor))

        binding!!.dateColorPanel.setColor(currentTheme.dateColor)
        (binding!!.preview.date).setTextColor(resolveTextColor(currentTheme.theme, currentTheme.dateColor))

        binding!!.eventTitleColorPanel.setColor(currentTheme.eventTitleColor)
        binding!!.eventTimeColorPanel.setColor(currentTheme.eventTimeColor)
        binding!!.eventLocationColorPanel.setColor(currentTheme.eventLocationColor)
        binding!!.useCustomBackgroundCheckbox.isChecked = currentTheme.useCustomBackground

        val previewTheme = currentTheme
        // Inverted as in refreshViews, so a stored alpha of 0 draws fully opaque.
        val alpha = 255 - currentTheme.alpha
        applyPreview(previewTheme.theme, alpha)
        // Must run after the spinners have adapters. For theme 1 it replaces the header adapter
        // and restores the saved header index.
        updateSelectedType(currentTheme.theme)

        val alphaValue = ("" + binding!!.alphaSeekBar.progress + "%")
        binding!!.alphaValue.text = alphaValue

        val helper = PreviewHelper(this, intent, currentTheme)
        original
        helper.darkTheme = isDarkTheme
        previewHelper = helper

        // Listeners are attached only after every control holds its loaded value. The integer
        // passed to each listener selects which control it serves.
        binding!!.appBar.toolbarContainer.actionButton.setOnClickListener(SettingsClickListener(this, 7))

        binding!!.useNewDesignCheckbox.setOnCheckedChangeListener(SettingsCheckedListener(this, 0))
        binding!!.showEmptyDaysCheckbox.setOnCheckedChangeListener(SettingsCheckedListener(this, 1))

        binding!!.themeSpinner.onItemSelectedListener = SettingsItemSelectedListener(this, 0)
        binding!!.headerSpinner.onItemSelectedListener = SettingsItemSelectedListener(this, 1)
        binding!!.calendarsToDisplayButton.setOnClickListener(SettingsClickListener(this, 0))
        binding!!.typeSpinner.onItemSelectedListener = SettingsItemSelectedListener(this, 2)
        binding!!.eventColorHighlightSpinner.onItemSelectedListener = SettingsItemSelectedListener(this, 3)

        binding!!.alphaSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 9))
        binding!!.blurSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 0))
        binding!!.todayDayOfWeekSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 1))
        binding!!.todayDateSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 2))
        binding!!.dateSizeSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 3))
        binding!!.titleSizeSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 4))
        binding!!.timeSizeSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 5))
        binding!!.locationSizeSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 6))
        binding!!.leftRightPaddingSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 7))
        binding!!.topBottomPaddingSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 8))
        binding!!.dayOfWeekColorPanel.setOnClickListener(SettingsClickListener(this, 1))
        binding!!.dateColorPanel.setOnClickListener(SettingsClickListener(this, 2))
        binding!!.eventTitleColorPanel.setOnClickListener(SettingsClickListener(this, 3))
        binding!!.eventTimeColorPanel.setOnClickListener(SettingsClickListener(this, 4))
        binding!!.eventLocationColorPanel.setOnClickListener(SettingsClickListener(this, 5))
        binding!!.headerColorPanel.setOnClickListener(SettingsClickListener(this, 6))
        binding!!.upgradeButton.setOnClickListener(SettingsClickListener(this, 8))
        binding!!.customBackgroundImagePickerButton.setOnClickListener(SettingsClickListener(this, 9))
        binding!!.useCustomBackgroundCheckbox.setOnCheckedChangeListener(SettingsCheckedListener(this, 2))
        val appBarLayout = binding!!.appBar.appBarLayout
        // Runs after the binding and all listeners exist, because it reads the app bar and bottom
        // container from the binding.
        applyFullScreenMode()

        // Initial load
        loadEvents()
    }

    /**
     * Drops any pending preview refresh so it cannot run while the activity is paused. Exceptions
     * from the removal are ignored.
     */
    override fun onPause() {
        super.onPause()
        try {
            handler.removeCallbacks(refreshRunnable)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Cleared after super.onDestroy. From here on, only setSectionsHidden accepts the missing
     * binding. Any other view method would throw.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    /**
     * The toolbar's close (home) button follows the same rule as back, but finishes directly when
     * nothing has changed.
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val key: Int = item.itemId

        if (key == android.R.id.home) {
            if (hasUnsavedChanges()) {
                showDiscardDialog()
            } else {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val mi: MenuInflater = getMenuInflater()
        mi.inflate(PresentationR.menu.widget_settings_menu, menu)

        // Every inflated icon is mutated before tinting, so the tint changes only this copy and
        // not the shared drawable state.
        val numItems = menu.size()

        for (i in 0 until numItems) {
            val item = menu.getItem(i)
            val drawable = item.getIcon()
            if (drawable != null) {
                drawable.mutate()
                drawable.setColorFilter(textColorPrimary, PorterDuff.Mode.SRC_ATOP)
            }
        }
        // Returning true makes the inflated menu visible.
        return true
    }

    final override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only a grant counts, and only when grantResults is non-empty. An empty array from a
        // cancelled request, or a denial, changes nothing.
        if (requestCode == 100 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadEvents()
        } else if (requestCode == 200 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // With a cached blur the background is set at once. Otherwise preparation starts and
            // the background is cleared for now.
            binding!!.preview.bg.setImageBitmap(blurredBitmap ?: run {
                prepareBlurredBitmap()
                null
            })
        }
    }
}
