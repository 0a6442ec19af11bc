/*
 * Runs a setup wizard screen: onCreate inflates the preview layout, fills unset drawing settings
 * with defaults, hands them to settingsViewModel and hosts a WizardFragment beside a
 * DrawingCanvasView preview. The preview's DrawingCoordinator pulls settings and the period state
 * through lambdas, and the bitmap is re-rendered after each layout pass and on each periodState
 * emission. refreshPeriod writes a two-week window into that state; it runs on resume when
 * permission is granted and after request 100 completes. Exit behaviour depends on the
 * launchSource extra, read as fromPreferencesScreen when absent, and on hasPendingExit, which the
 * close button and the wizard view model's onExit set before finishing.
 */
package com.jalvivex.widgets.presentation.activities

import navigation.BackPressedBinder
import support.PermissionCallbacks
import theme.ThemeConfig
import theme.ThemeListener
import theme.ThemeUtils
import wizard.WizardBinder
import fragments.WizardFragment
import utils.PermissionUtils
import com.android.calendar.CalendarUtils as TimeHelper
import providers.PeriodConfig
import bindings.BarBinding
import com.jalvivex.core.domain.PeriodState
import com.jalvivex.core.domain.DrawingSettings
import com.jalvivex.core.domain.MonthByWeekDrawingSettings
import com.jalvivex.core.domain.PeriodHolder
import app.calendar2.DateHelper
import drawing.DrawingCoordinator
import com.google.android.gms.internal.ads.le
import com.jalvivex.core.presentation.designsystem.R as DesignSystemR
import com.jalvivex.core.presentation.ui.R
import com.jalvivex.core.presentation.ui.views.DrawingCanvasView
import com.jalvivex.widgets.presentation.R as WidgetsR
import viewmodels.WizardStateViewModel
import viewmodels.WizardSettingsViewModel
import setup.SetupViewModel
import permissions.PermissionHelper

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors

import java.util.ArrayList

import kotlin.LazyThreadSafetyMode.SYNCHRONIZED

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WizardActivity : AppCompatActivity(), PermissionCallbacks {
    /**
     * Assigned once in onCreate and cleared in onDestroy; the layout listener and the flow
     * collector reach it through ?. calls, so they do nothing once it is null.
     */
    private var binding: le? = null
    private val permissionHelperLazy = lazy(SYNCHRONIZED) {
        PermissionHolder(
            this
        )
    }
    /**
     * refreshPeriod casts this back to PeriodConfig to take its context for the time zone lookup.
     */
    private val periodHelperLazy = lazy<PeriodHolder>(SYNCHRONIZED) { PeriodConfig(this) }
    private val resourceHelperLazy = lazy(SYNCHRONIZED) { ResourceHolder(this) }
    private val wizardViewModel: WizardStateViewModel by viewModels()
    val settingsViewModel: WizardSettingsViewModel by viewModels()
    private val setupViewModel: SetupViewModel by viewModels()
    private var monthByWeekSettings: DrawingSettings? = null
    private var wizardBinder: WizardBinder? = null
    /**
     * Set true just before finish by the close button and by wizardViewModel.onExit; the
     * BackPressedBinder lambda reads it each time it is asked.
     */
    private var hasPendingExit = false
    private var homeExitRequested = false
    private var settingsVersion = 0
    private var appliedSettingsVersion = 0

    private val settingsLazy = lazy { WizardSettings() }

    /**
     * DrawingSettings.read runs once, on first access; later reads of drawingSettings return that
     * same object.
     */
    private val drawingSettingsLazy = lazy { DrawingSettings.read(this) }
    val drawingSettings: DrawingSettings
        get() = drawingSettingsLazy.value

    /**
     * Rebuilt from settingsViewModel on every access, so callers see the latest edits; the cast
     * throws ClassCastException if the view model returns another DrawingSettings type.
     */
    val monthByWeekDrawingSettings: MonthByWeekDrawingSettings
        get() = settingsViewModel.toMonthByWeekSettings() as MonthByWeekDrawingSettings

    override fun onPermissionsDenied(perms: List<String>) = Unit

    /**
     * Only request code 100 refreshes the period; results for any other code are ignored.
     */
    override fun onPermissionResult(permissions: ArrayList<String>, requestCode: Int) {
        if (requestCode == 100) {
            refreshPeriod()
        }
    }

    override fun onBackPressed() {
        // A missing launchSource counts as fromPreferencesScreen, which gets the exit title; any
        // other source gets the skip title.
        val launchSource = intent.getStringExtra("launchSource") ?: "fromPreferencesScreen"
        val titleRes = if (launchSource == "fromPreferencesScreen") {
            R.string.exit_setup_wizard
        } else {
            R.string.skip_setup
        }
        showExitDialog(titleRes)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is set before finish so the back handler's lambda already sees a pending exit.
        wizardViewModel.onExit = {
            hasPendingExit = true
            finish()
        }
        val dispatcher = onBackPressedDispatcher
        val launchSource = intent.getStringExtra("launchSource")
        // The boolean is true only for launchSource fromLaunchSettings; an absent extra defaults
        // to fromPreferencesScreen and gives false.
        wizardBinder = BackPressedBinder.bind(
            this,
            dispatcher,
            (launchSource ?: "fromPreferencesScreen") == "fromLaunchSettings",
        ) { hasPendingExit }
        val themeConfig = ThemeConfig
        setupViewModel.load(ThemeListener(this))
        // Setup state and theme are applied before the layout is inflated so the inflated views
        // pick up the theme.
        ThemeUtils.applyTheme(this)

        val view = layoutInflater.inflate(R.layout.wizard_preview, null, false)
        // missingId always holds the id being looked up, so the exception after the nested checks
        // names the first absent view; for example a present appbar with no main_frame reports
        // main_frame.
        var missingId = R.id.appbar
        val appbar = ViewBindings.findChildViewById<View>(view, missingId)
        if (appbar != null) {
            val appBarBinding = BarBinding.bind(appbar)
            missingId = R.id.main_frame
            val mainFrame = ViewBindings.findChildViewById<FrameLayout>(view, missingId)
            if (mainFrame != null) {
                missingId = R.id.preview
                val preview = ViewBindings.findChildViewById<DrawingCanvasView>(view, missingId)
                if (preview != null) {
                    binding = le(view as RelativeLayout, appBarBinding, mainFrame, preview, 2)
                    // The toolbar must become the support action bar first, otherwise
                    // supportActionBar is null and the title set below is dropped.
                    setSupportActionBar((appBarBinding.second as BarBinding).second as Toolbar)
                    (((binding!!.v as BarBinding).second as BarBinding).second as Toolbar)
                        .setNavigationIcon(WidgetsR.drawable.outline_close_24)
                    supportActionBar?.title = getString(R.string.setup_wizard_title)
                    ThemeUtils.applyAppBarColor(
                        this,
                        (binding!!.v as BarBinding).first as AppBarLayout,
                        SurfaceColors.SURFACE_2.getColor(this),
                    )
                    val appBarLayout = (binding!!.v as BarBinding).first as AppBarLayout
                    ThemeUtils.applyInsets(this, appBarLayout, binding!!.w as FrameLayout)
                    setContentView(binding!!.u as RelativeLayout)
                    (((binding!!.v as BarBinding).second as BarBinding).first as MaterialButton)
                        .setOnClickListener {
                            // The close button leaves without the confirmation dialog that back
                            // and home may show.
                            hasPendingExit = true
                            finish()
                        }
                    // The permission outcome comes back through onRequestPermissionsResult;
                    // granted access also refreshes the period on each onResume.
                    PermissionUtils.checkPermission(this)
                    PermissionUtils.requestPermission(this)

                    // Int.MIN_VALUE marks an unset value: startDay then comes from the setup view
                    // model's ThemeListener, whose settings must be non-null or the !! throws, and
                    // a MIN_VALUE saturdayColor or sundayColor becomes the design system color,
                    // while any other value is kept as is.
                    val adjustedSettings = drawingSettings.copy(
                        startDay = if (drawingSettings.startDay != Int.MIN_VALUE) {
                            drawingSettings.startDay
                        } else {
                            (setupViewModel.settings.value!! as ThemeListener).startDay
                        },
                        saturdayColor = if (drawingSettings.saturdayColor == Int.MIN_VALUE) {
                            resources.getColor(DesignSystemR.color.saturday_color)
                        } else {
                            drawingSettings.saturdayColor
                        },
                        sundayColor = if (drawingSettings.sundayColor == Int.MIN_VALUE) {
                            resources.getColor(DesignSystemR.color.sunday_color)
                        } else {
                            drawingSettings.sundayColor
                        },
                    )
                    monthByWeekSettings = adjustedSettings.copy()
                    // Pushed before the coordinator below is attached; its two lambdas are
                    // evaluated each time the coordinator calls them, so it reads the current
                    // monthByWeekDrawingSettings and periodState rather than a snapshot taken
                    // here.
                    settingsViewModel.updateSettings(adjustedSettings)

                    (binding!!.x as DrawingCanvasView).coordinator = DrawingCoordinator(
                        binding!!.x as DrawingCanvasView,
                        { monthByWeekDrawingSettings },
                        { settingsViewModel.periodState.value },
                    )
                    (binding!!.x as DrawingCanvasView).viewTreeObserver.addOnGlobalLayoutListener {
                        (binding?.x as? DrawingCanvasView)?.renderCoordinatorBitmap()
                    }

                    // The fragment receives showDoneButton as false through its arguments bundle.
                    val fragment = WizardFragment().apply {
                        val args = Bundle()
                        args.putBoolean("showDoneButton", false)
                        arguments = args
                    }

                    // replace swaps out any fragment already in main_frame, and commit schedules
                    // the transaction rather than running it at once.
                    supportFragmentManager.beginTransaction().replace(
                        WidgetsR.id.main_frame,
                        fragment,
                    ).commit()

                    // Together with the global layout listener above, this re-renders the preview
                    // on each periodState emission; lifecycleScope cancels the collection when the
                    // activity is destroyed.
                    lifecycleScope.launch {
                        settingsViewModel.periodState.collect {
                            (binding?.x as? DrawingCanvasView)?.renderCoordinatorBitmap()
                        }
                    }
                    // Returning here skips the throw, which is reached only when one of the three
                    // lookups returned null.
                    return
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * The positive button has no listener and only dismisses, keeping the wizard open; the
     * negative button, labeled exit for preferences launches and skip otherwise, finishes the
     * activity.
     */
    fun showExitDialog(exitNameResId: Int) {
        val launchSource = intent.getStringExtra("launchSource") ?: "fromPreferencesScreen"
        val continueResId = if (launchSource == "fromPreferencesScreen") {
            R.string.exit
        } else {
            R.string.skip
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(exitNameResId)
            .setPositiveButton(R.string.continue_setup, null)
            .setNegativeButton(continueResId) { _, _ ->
                finish()
            }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the binding turns the ?. calls in the layout listener and collector into no-ops
        // after destruction.
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is consumed by returning true. Home finishes at once unless
        // homeExitRequested is set or the source is fromLaunchSettings; for example an intent with
        // no launchSource and the flag false finishes immediately, while fromLaunchSettings gets
        // the skip_setup dialog.
        when (item.itemId) {
            android.R.id.home -> {
                if (!homeExitRequested &&
                    (intent.getStringExtra("launchSource") ?: "fromPreferencesScreen") != "fromLaunchSettings"
                ) {
                    finish()
                    return true
                }
                val launchSource = intent.getStringExtra("launchSource") ?: "fromPreferencesScreen"
                val titleRes = if (launchSource == "fromPreferencesScreen") {
                    R.string.exit_setup_wizard
                } else {
                    R.string.skip_setup
                }
                showExitDialog(titleRes)
                return true
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwarded to PermissionHelper together with this activity, which implements
        // PermissionCallbacks.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the window is rebuilt around the current time whenever the
        // screen returns with permission granted.
        if (PermissionUtils.isPermissionGranted()) {
            refreshPeriod()
        }
    }

    /**
     * Anchors the window at the local start of the current week, using the configured startDay and
     * the time zone resolved from the PeriodConfig context; monthByWeekDrawingSettings is rebuilt
     * on each of its three reads here.
     */
    fun refreshPeriod() {
        val now = System.currentTimeMillis()
        val start = DateHelper.startOfWeekLocal(
            now,
            monthByWeekDrawingSettings.startDay,
            TimeHelper.getTimeZone((periodHelperLazy.value as PeriodConfig).context, null),
        )
        // With start = 0 the end is 14 × 86,400,000 − 1,000 = 1,209,599,000 ms.
        val viewModel = settingsViewModel
        // Two weeks from the start, ending one second before the next period.
        val periodState = PeriodState(
            start,
            14 * 86400000L + start - 1000,
            monthByWeekDrawingSettings.eventFilter,
            monthByWeekDrawingSettings.calendarFilter,
        )
        // update replaces the whole state, which the collector started in onCreate turns into a
        // re-render of the preview.
        viewModel.periodState.update { periodState }
    }

    companion object {
        const val NO_REQUEST = 0
    }
}
