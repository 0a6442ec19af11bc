package com.jalvivex.widgets.presentation.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import binding.ActivitySettingsBinding
import callbacks.SettingsHelper
import com.google.android.material.elevation.SurfaceColors
import com.jalvivex.widgets.presentation.R
import coordinator.MonthByWeekModelCoordinator
import dialogs.PermissionNoticeFragment
import fragments.removeByTag
import kotlinx.coroutines.launch
import model.MonthByWeekSettings
import org.koin.android.ext.android.inject
import permissions.PermissionResultListener
import storage.MonthByWeekSettingsStore
import time.TimeZoneProvider
import ui.EdgeToEdgeHelper
import viewmodel.WidgetSettingsViewModel

/**
 * Suppresses the lint warning for String.format without an explicit Locale, used below to build
 * the per-widget key.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase :
    AppCompatActivity(),
    PermissionResultListener {
    private var settingsHelper: SettingsHelper? = null
    var binding: ActivitySettingsBinding? = null

    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    internal lateinit var original: MonthByWeekSettings
    internal var componentName: String? = null
    var timezone: String? = null
    var modelCoordinator: MonthByWeekModelCoordinator? = null
    var initDone = false
    var contentReady = false
    var lastAppliedKind = 0
    var hasLoaded = false
    var extendedRange = false
    private val model by inject<TimeZoneProvider>()
    private val settingsViewModelLazy = inject<WidgetSettingsViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enable edge-to-edge before super.onCreate()
        EdgeToEdgeHelper.enable(this)
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.bind(
            layoutInflater.inflate(R.layout.month_by_week_widget_settings_activity, null, false),
        )
        setContentView(binding!!.root)
        // After recreation the fragment manager would restore these pickers and sheets, so they
        // are dismissed and removed here before anything else is set up.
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

        // Back is routed through the dispatcher callback only on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Register for system back via dispatcher
            settingsHelper = SettingsHelper(this, isBackHandlingEnabled(), 2)
            onBackPressedDispatcher.addCallback(settingsHelper as OnBackPressedCallback)
        }

        contentReady = true
        // Following the system dark theme needs Android 10; older versions switch on battery saver
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        }
        // The notice is shown on every launch until the confirmed flag is stored as true.
        if (!widgetPrefs.getBoolean(PREF_PERMISSIONS_NOTICE_CONFIRMED, false)) {
            PermissionNoticeFragment().show(supportFragmentManager, "permissionNoticeFrag")
        }

        timezone = model.getTimeZone(null)
        // A configuration activity that finishes without an OK result makes the launcher drop the
        // widget being placed, so cancel is the default until settings are saved.
        setResult(Activity.RESULT_CANCELED)

        val primaryTextColor = EdgeToEdgeHelper.resolveColor(this, android.R.attr.textColorPrimary)
        // Holds the resolved primary text color, used to tint the close icon so it matches the
        // theme.
        lastAppliedKind = primaryTextColor
        binding!!.toolbar.toolbarContainer.toolbar.setNavigationIcon(R.drawable.outline_close_24)
        binding!!.toolbar.toolbarContainer.toolbar.navigationIcon?.setColorFilter(lastAppliedKind, PorterDuff.Mode.SRC_ATOP)
        setSupportActionBar(binding!!.toolbar.toolbarContainer.toolbar)

        EdgeToEdgeHelper.setAppBarColor(this, binding!!.toolbar.appBar, SurfaceColors.SURFACE_2.getColor(this))
        supportActionBar?.title = ""

        val tabletConfig = resources.getBoolean(com.jalvivex.core.presentation.designsystem.R.bool.tablet_config)
        // Tablet layouts enable the extended range.
        extendedRange = tabletConfig

        if (intent != null) {
            appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID,
            )

            val appWidgetInfo =
                AppWidgetManager
                    .getInstance(this)
                    .getAppWidgetInfo(appWidgetId)
            componentName = appWidgetInfo.provider.className
        }

        // Mark the settings of this widget as initialized
        var CUSTOM2Id =
            String.format("appwidget%d_settings_initalized", appWidgetId)
        // The flag is stored per widget, so id 42 gives the key "appwidget42_settings_initalized"
        // (spelling as used).
        widgetPrefs.edit {
            putBoolean(CUSTOM2Id, true)
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

        requestPermissionsIfNeeded()

        // Load the settings from the preferences
        original = MonthByWeekSettingsStore.load(this, widgetPrefs, appWidgetId)
        val loadedModel = currentSettings().copy()
        // Seeding the flow before collecting means the collector below draws the loaded settings
        // as its first preview.
        settingsViewModel().settings.value = loadedModel

        // Collection runs in lifecycleScope, so it stops when the activity is destroyed.
        lifecycleScope.launch {
            settingsViewModel().settings.collect { settings ->
                updatePreview(settings)
            }
        }

        initBottomSheet()
        initTopSheet()

        val appBar = binding!!.toolbar.appBar
        EdgeToEdgeHelper.applyInsets(this, appBar, binding!!.bottomContainer)
    }

    companion object {
        private const val PREF_PERMISSIONS_NOTICE_CONFIRMED = "preferences_permissions_notice_confirmed"
    }
}
