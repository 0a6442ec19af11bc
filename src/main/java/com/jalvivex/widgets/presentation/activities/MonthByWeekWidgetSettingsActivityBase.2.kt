package com.jalvivex.widgets.presentation.activities

import C4.ColorPickerCallback
import D2.AlertDialogBuilder
import G4.CancelListener
import H.LayoutConstraints
import M2.GlobalLayoutListener
import R4.OptionClickListener
import R4.TabSelectedListener
import afzkl.development.colorpickerview.view.ColorPanelView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import b.ColorPickerDialogBuilder
import c5.MonthByWeekModelCoordinator
import com.jalvivex.widgets.presentation.R
import e5.DefaultColors
import f1.ActivitySettingsBinding
import n0.ColorPickerDialogFragment
import n0.FragmentTransactionBuilder
import r4.ViewUtils
import t6.PermissionResultListener
import v5.LazyHolder

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(),
    PermissionResultListener {
    var isWeekNameMode: Boolean = false

    var hasChanges = false

    var isRtl = false
    var binding: ActivitySettingsBinding? = null
    var widgetName: String? = null

    lateinit var monthByWeekModelCoordinator: MonthByWeekModelCoordinator

    var hasLoaded = false

    val dialogLazy: LazyHolder

    val colorLabels: Array<String>

    val colorPrefsLazy: LazyHolder

    open fun setupViews() {
        // binding must already be assigned; every access here uses !! and throws if it is null.
        binding!!.generalSettings.settingsLayout.visibility = View.VISIBLE
        binding!!.colorSettings.unusedOptionLayout.visibility = View.GONE
        binding!!.extraSettings.scrollView.visibility = View.GONE
        binding!!.tabLayout.addOnTabSelectedListener(TabSelectedListener(this, 1))

        binding!!.preview.header.E.visibility = View.VISIBLE
        binding!!.preview.header.C.visibility = View.VISIBLE

        binding!!.preview.header.B.visibility = View.GONE
        binding!!.preview.backgroundImage.visibility = View.GONE

        binding!!.preview.header.D.visibility = View.VISIBLE
        binding!!.preview.header.G.visibility = View.VISIBLE
        binding!!.preview.header.F.visibility = View.VISIBLE
        binding!!.preview.header.D.text = formatDateRangeText()

        // Hidden on Android 12 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            binding!!.colorSettings.legacyOptionLayout.visibility = View.GONE
            binding!!.colorSettings.legacyOptionDivider.visibility = View.GONE
        }

        // Preset mode hides the default button through setButtonsVisible(true); otherwise it is
        // shown.
        if (isPresetMode()) {
            setButtonsVisible(true)
        } else {
            binding!!.defaultButton.visibility = View.VISIBLE
            binding!!.defaultButtonDivider.visibility = View.VISIBLE
        }

        // contains() is case-sensitive, so only a class name with a capital "Week" switches to
        // week name mode and hides the month-only option.
        if (getWidgetClassName().contains("Week")) {
            isWeekNameMode = true
            binding!!.generalSettings.monthOnlyOption.visibility = View.GONE
        }

        binding!!.preview.previewLayout.viewTreeObserver.addOnGlobalLayoutListener(
            GlobalLayoutListener(
                3,
                this,
            ),
        )

        // Extra options are shown only for right-to-left layouts
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // isRtl is only ever set to true here; the else branch leaves its previous value in
            // place.
            isRtl = true
            binding!!.extraSettings.rtlOptionLayout.visibility = View.VISIBLE
            binding!!.extraSettings.rtlOptionHintLayout.visibility = View.VISIBLE
        } else {
            binding!!.extraSettings.rtlOptionLayout.visibility = View.GONE
            binding!!.extraSettings.rtlOptionHintLayout.visibility = View.GONE
        }
    }

    fun showColorPicker(colorPickerView: ColorPanelView?) {
        val fragmentManager = supportFragmentManager
        val transactionManager = supportFragmentManager
        val fragmentByTag = transactionManager
            .findFragmentByTag("ColorPickerDialogFragment") as ColorPickerDialogFragment?

        if (fragmentByTag != null) {
            // An earlier picker under the same tag is dismissed and removed before a new one is
            // shown, so at most one fragment with this tag is added by this method.
            fragmentByTag.dismissInternal(false, false)
            with(FragmentTransactionBuilder(transactionManager)) {
                remove(fragmentByTag)
                commitInternal(false)
            }
        }

        // The panel must not be null; the !! throws NullPointerException before any dialog is
        // built.
        val colorValue = colorPickerView!!.color
        val colorPickerDialogBuilder = ColorPickerDialogBuilder().apply {

            val args = Bundle().apply {
                putInt("color", colorValue)
            }
            setArguments(args)

            titleResId = R.string.select_color_label
            onColorSelected = ColorPickerCallback(
                this,
                colorPickerView,
                this@MonthByWeekWidgetSettingsActivityBase,
                9,
            )
            onCancel = CancelListener(9)
        }

        // Only these four panels get a label and a reset handler, each with its own code from 3 to
        // 6. Any other panel opens the picker without either.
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
        // Day mode uses a 48dp header with 20sp normal text; the other mode uses 32dp with 14sp
        // bold text.
        val headerHeight = if (isDayMode) 48 else 32
        container.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewUtils.dpToPx(this, headerHeight),
        )

        val headerTextSize = if (isDayMode) 20 else 14
        // F and G share this visibility, so they are hidden in day mode and shown otherwise.
        val arrowVisibility = if (isDayMode) View.GONE else View.VISIBLE
        val textMarginStart = ViewUtils.dpToPx(this, 16)
        val arrowMarginStart = ViewUtils.dpToPx(this, 8)

        // clone() copies the container's current constraints, so only the edges cleared or
        // connected below change; everything else keeps its existing anchors.
        val constraintSet = LayoutConstraints()
        constraintSet.clone(container)

        // Each branch first clears the edge the other branch connects, so that switching modes
        // back and forth does not leave D or C pulled from both sides.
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
            // In the compact branch D is pinned to both the START and END of H with zero margin, E
            // is chained to D's start and C to D's end.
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
        // None of the clear/connect calls take effect until this call, so it must stay after the
        // last connect.
        constraintSet.applyTo(container)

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

        // Only background types 1 and 2 map to built-in drawables, picked by spinner position 0–2
        // and dontShowGrid. Any other position, including -1 for no selection, falls back to the
        // blue drawable. Every other type yields -1.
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

        // -1 marks "no built-in drawable", and the image is then left to updateBackgroundImage.
        if (widgetLayout != -1) {
            binding!!.preview.backgroundImage.setImageResource(widgetLayout)
        } else {
            updateBackgroundImage(getThemeVo().checkableBackgroundType)
        }

        // Passing false lets a caller change the layout without triggering a model update.
        if (refreshModel) updateWidgetModel()
    }

    fun syncModelDefaults() {
        // Build the model defaults based on background type
        when (getThemeVo().checkableBackgroundType) {
            // Types 0 and 1 only reset the header color and leave the grid color as it was. A type
            // outside 0–8 changes neither color.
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
        // The title depends on whether the activity was opened through a configure intent.
        val messageId = if (isConfigureIntent())
            R.string.discard_widget_title
        else
            R.string.discard_widget_changes_title
        val listener = OptionClickListener(this, 1)
        val cancelId = R.string.keep_editing
        val positiveId = R.string.discard
        val builder = AlertDialogBuilder(this)
        builder.setTitle(messageId)
        builder.setNegativeButton(cancelId, null)
        builder.setPositiveButton(positiveId, listener)
        builder.show()
    }

    fun setButtonsVisible(make: Boolean) {
        // Returns early when binding is still null, so calls before it is set change nothing.
        binding ?: return
        if (make) {
            // Passing true hides the default button and its divider; false shows them.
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
            // Counts as default only when the background type is 0–2, the listed switches are in
            // their default states, both background panels still hold Int.MIN_VALUE, and both
            // spinners are at position 0 or have no selection (-1).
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
}
