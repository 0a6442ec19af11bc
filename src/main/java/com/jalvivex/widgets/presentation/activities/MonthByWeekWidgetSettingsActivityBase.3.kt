package com.jalvivex.widgets.presentation.activities

import callbacks.HourPickerCallback
import helpers.SettingsHelper
import settings.MonthByWeekSettings
import databinding.ActivitySettingsBinding
import permissions.PermissionResultListener
import holders.LazyHolder

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.text.format.DateFormat
import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.jalvivex.widgets.presentation.R

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(),
    PermissionResultListener {
    var settingsHelper: SettingsHelper? = null
    var menu: Menu? = null
    var flag = false
    var backgroundBitmap: Bitmap? = null
    var binding: ActivitySettingsBinding? = null
    val state: Any
    val prefs: LazyHolder
    val labels: Array<String>

    fun updateButtonEnabled(settings: MonthByWeekSettings) {
        // The button is enabled only when the feature is both enabled and available.
        if (!settings.featureEnabled || !settings.featureAvailable) {
            // binding!! throws if this runs before the binding is assigned.
            binding!!.content.optionButton.isEnabled = false
        } else {
            binding!!.content.optionButton.isEnabled = true
        }
    }


    fun showTimePicker(isStart: Boolean) {

        val hourOfDay: Int
        val minute: Int

        if (isStart) {
            hourOfDay = getTimeHolder().hour
            minute = getTimeHolder().minute
        } else {
            hourOfDay = getTimeValue().hour
            minute = getTimeValue().minute
        }

        val fragTag: String

        // Start and end pickers use distinct tags, so each is shown as its own fragment.
        if (isStart) {
            fragTag = "startHourFrag"
        } else {
            fragTag = "endHourFrag"
        }

        // The clock follows the device's 12/24-hour setting, not the locale default.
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

        // The callback gets the picker and isStart, so one callback class can handle both start
        // and end times.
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

    fun applyColorFilters() {
        val s = binding!!.preview
        // Without braces only the B tint depends on colorMode 0. C, E, G, F and D always take the
        // foreground color.
        if (getThemeVo().colorMode == 0)
            s.header.B.setColorFilter(getThemeVo().accentColor)
        s.header.C.setColorFilter(getThemeVo().foregroundColor)
        s.header.E.setColorFilter(getThemeVo().foregroundColor)
        s.header.G.setColorFilter(getThemeVo().foregroundColor)
        s.header.F.setColorFilter(getThemeVo().foregroundColor)
        s.header.D.setTextColor(getThemeVo().foregroundColor)
    }

    fun updateOptionVisibility(option: Int) {
        when {
            // Options 7 and above get the translucent controls; all lower options hide them.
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
        // Row visibility is recomputed here so it always tracks the option change.
        updateOptionalRowVisibility(option)
    }

    fun updateOptionalRowVisibility(option: Int) {
        // The row shows only when the theme enables it and the option is translucent (7 or above).
        // Otherwise it is hidden, even when enabled.
        if (getThemeVo().optionalRowEnabled && option >= 7) {
            binding!!.content.optionalRow.visibility = View.VISIBLE
        } else {
            binding!!.content.optionalRow.visibility = View.GONE
        }
    }

    fun updateBackgroundImage(option: Int) {
        // Options 3 to 6 set only the background image and leave overlayImage as it was. Options 7
        // and 8 set the overlay too. Any other option changes neither view.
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
                // translucent; without a bitmap yet, start loading it and clear the image
                binding!!.preview.backgroundImage.setImageBitmap(backgroundBitmap ?: run { loadBackgroundBitmap(); null })
                // The overlay is chosen separately from the background, so it still updates while
                // the bitmap is loading.
                if (getThemeVo().doubleLine) {
                    binding!!.preview.overlayImage.setImageResource(R.drawable.translucent_double_line)
                } else {
                    binding!!.preview.overlayImage.setImageResource(R.drawable.translucent)
                }
            }
            8 -> {
                // translucent dark
                binding!!.preview.backgroundImage.setImageBitmap(backgroundBitmap ?: run { loadBackgroundBitmap(); null })
                if (getThemeVo().doubleLine) {
                    binding!!.preview.overlayImage.setImageResource(R.drawable.translucent_dark_double_line)
                } else {
                    binding!!.preview.overlayImage.setImageResource(R.drawable.translucent_dark)
                }
            }
        }
    }

    fun updatePaintColors(option: Int) {

        // Accent, background, header, Saturday and Sunday pickers are filled only for option 0.
        // For other options they keep their previous colors.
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
}
