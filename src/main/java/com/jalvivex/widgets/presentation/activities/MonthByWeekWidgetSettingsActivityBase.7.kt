package com.jalvivex.widgets.presentation.activities

import alerts.AlertParams
import bindings.ActivitySettingsBinding
import calendars.CalendarFactory
import dates.DateStrings
import dialogs.AlertDialogBuilder
import extras.SettingsBindingExtras
import listeners.PermissionResultListener
import permissions.CalendarPermissionHelper
import presets.IconResolver
import preview.PreviewBinding
import printing.CalendarPrintAdapter
import printing.PrintCalendarRenderer
import widgetsettings.WidgetSettingsBinding
import android.Manifest
import android.annotation.SuppressLint
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.jalvivex.widgets.presentation.R
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Settings screen for a month widget. Presets are stored as two parallel strings, names and ids,
 * each entry followed by "*&_", so the same index in both lists is one preset.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase :
  AppCompatActivity(),
  PermissionResultListener {

  var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
  var binding: ActivitySettingsBinding? = null
  lateinit var timezone: String
  // Permissions requested before a background image can be shown
  val colorLabels: Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
  var eventList: List<Any>? = null
  var cellWidth = 0
  var cellHeight = 0
  var backgroundBitmap: Bitmap? = null
  var isWeekNameMode = false
  var optionsMenu: Menu? = null
  var currentPresetId: Int = 0
  private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
  val handler by handlerLazy
  var lastAppliedKind = -1

  open val isRewardAdsQualified: Boolean
    get() {
      // Per-widget key, e.g. id 12 gives "appwidget12_reward_ads_qualified".
      val key = String.format("appwidget%d_reward_ads_qualified", appWidgetId)
      return widgetPrefs.getBoolean(key, false)
    }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    menuInflater.inflate(com.jalvivex.widgets.presentation.R.menu.month_widget_settings_menu, menu)
    val presetSaved =
      presetPrefs.getString("month_widget_preset_names", null)
    optionsMenu = menu
    // Load is hidden while no preset names are stored.
    if (presetSaved == null) {
      menu.findItem(com.jalvivex.widgets.presentation.R.id.load).isVisible = false
    }
    // 0 means no preset is loaded, so there is nothing to save over or delete.
    if (currentPresetId == 0) {
      menu.findItem(com.jalvivex.widgets.presentation.R.id.save_current_preset).isVisible = false
      menu.findItem(com.jalvivex.widgets.presentation.R.id.delete_current_preset).isVisible = false
    }
    for (i in 0 until menu.size()) {
      val drawable = menu.getItem(i).icon
      if (drawable != null) {
        // Drawables loaded from the same resource share state, so mutate() keeps this tint off
        // other users of the icon.
        drawable.mutate()
        // -1 read as an ARGB int is 0xFFFFFFFF, opaque white, so icons are tinted white until
        // another color is applied.
        drawable.setColorFilter(lastAppliedKind, PorterDuff.Mode.SRC_ATOP)
      }
    }
    return true
  }

  override fun onDestroy() {
    super.onDestroy()
    // Drops view references. Any later binding!! access after destruction throws.
    binding = null
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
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
        if (!isAllDefault()) {
          val presetSaveErrorString = R.string.preset_save_error
          val builder = AlertDialogBuilder(this)
          builder.setMessage(presetSaveErrorString)
          builder.setNegativeButton(android.R.string.cancel, null)
          builder.show()
        } else {
          val preferences = presetPrefs
          if (currentPresetId != 0) {
            val spinnerPosition =
              ((binding!!.extras as SettingsBindingExtras).presetSpinner as AppCompatSpinner).selectedItemPosition
            val names = preferences.getString(
              "month_widget_preset_names",
              null
            )
            val ids =
              preferences.getString("month_widget_preset_ids", null)
            // "*" is a regex metacharacter, so the separator is quoted. dropLastWhile removes the
            // empty entry left by the trailing separator: "3*&_5*&_" becomes ["3","5"].
            val allIds = ids!!.split(Pattern.quote("*&_").toRegex())
              .dropLastWhile { it.isEmpty() }
              .toTypedArray()
            val allNames =
              names!!.split(Pattern.quote("*&_").toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            // Ids are matched as integers; their position is the index into the names list.
            var presetOrder = -1
            for (i in allIds.indices) {
              if (allIds[i].toInt() == currentPresetId) {
                presetOrder = i
                break
              }
            }
            IconResolver.savePreset(
              this,
              themeVo,
              preferences,
              currentPresetId,
              isWeekNameMode,
              spinnerPosition
            )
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

      com.jalvivex.widgets.presentation.R.id.load -> {
        val vo = themeVo
        val okString = getString(android.R.string.ok)
        val cancelString = getString(android.R.string.cancel)
        val preferences = presetPrefs
        val names =
          preferences.getString("month_widget_preset_names", null)
        val ids =
          preferences.getString("month_widget_preset_ids", null)
        if (names != null && ids != null) {
          // A value without the separator is treated as a single entry.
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
          // `which` indexes the ids list, which relies on names and ids being in the same order. A
          // non-numeric id throws.
          builder.setAdapter(adapter) { _, which ->
            this.currentPresetId = Integer.parseInt(allIds[which])

            optionsMenu!!.findItem(com.jalvivex.widgets.presentation.R.id.save_current_preset).isVisible =
              true
            optionsMenu!!.findItem(com.jalvivex.widgets.presentation.R.id.delete_current_preset).isVisible =
              true

            onSettingsChanged()
          }
          builder.show()
        }
      }

      com.jalvivex.widgets.presentation.R.id.delete_current_preset -> {
        var createdPresetName: String? = null
        if (currentPresetId != 0) {
          val preferences = presetPrefs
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
          // With only one stored preset, its name is used without matching the id.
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
        val message = String.format(alertString, createdPresetName)
        // Storage is re-read when the user confirms, so the rewrite uses the lists as they are at
        // that moment.
        val okListener = DialogInterface.OnClickListener { _, _ ->
          val preferences = presetPrefs
          val storedNames =
            preferences.getString("month_widget_preset_names", null)
          val storedIds =
            preferences.getString("month_widget_preset_ids", null)
          val editor = presetPrefs.edit()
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
            // Stops at the shorter list, so mismatched lengths cannot index past either array.
            // Entries beyond the shorter list are dropped.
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
            // When the last preset is deleted, both keys are removed. onCreateOptionsMenu then
            // finds no names and hides Load.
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
          // 0 means no preset is selected. This matches the rule in onCreateOptionsMenu that hides
          // save and delete.
          currentPresetId = 0
          optionsMenu!!.findItem(com.jalvivex.widgets.presentation.R.id.save_current_preset).isVisible =
            false
          optionsMenu!!.findItem(com.jalvivex.widgets.presentation.R.id.delete_current_preset).isVisible =
            false
          // spinner
          ((binding!!.extras as SettingsBindingExtras).presetSpinner as AppCompatSpinner).setSelection(0)

          editor.apply()
          onSettingsChanged()
        }

        val builder = AlertDialogBuilder(this)
        (builder.params as AlertParams).message = message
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

  override fun onPause() {
    super.onPause()

    // remove callback
    handler.removeCallbacks(refreshRunnable)

    // This cleanup only runs when the screen is leaving for good, not on a temporary pause.
    if (isFinishing) {
      val key = String.format("appwidget%d_configured", appWidgetId)
      val widgetConfigured = widgetPrefs.getBoolean(key, false)
      // cancel intent, remove it
      if (!widgetConfigured && isConfigureIntent) {
        // delete this appWidgetId if the widget wasn't configured before and users cancelled it
        val host = AppWidgetHost(this, 1)
        host.deleteAppWidgetId(appWidgetId)
      } else if (!isConfigureIntent && !widgetConfigured) {
        val editor = widgetPrefs.edit()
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
    if (requestCode == REQUEST_CALENDAR_PERMISSION) {
      // An empty result array means the request was cancelled, so nothing is loaded.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        loadEvents()
      }
    } else if (requestCode == REQUEST_IMAGE_PERMISSION) {
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        val preview = binding!!.preview as PreviewBinding

        val imagePreview = preview.previewImageView as ImageView
        var curBackgroundBitmap = backgroundBitmap
        // With no bitmap yet, a new one is requested and the preview is cleared until it arrives.
        if (curBackgroundBitmap == null) {
          updateBackgroundBitmap()
          curBackgroundBitmap = null
        }
        imagePreview.setImageBitmap(curBackgroundBitmap)
      }
    }
  }

  fun isWeekInStartMonth(currentWeekCount: Int): Boolean {
    val lastDayOfLastWeek = Calendar.getInstance(TimeZone.getTimeZone(timezone))

    // set which month we are currently in
    val currentTimeMillis = widgetPrefs.getLong(
      "$currentWeekCount.startTime",
      -1
    )
    // -1 means no start time is stored for this key, so the current time is used.
    if (currentTimeMillis == -1L) {
      lastDayOfLastWeek.timeInMillis = System.currentTimeMillis()
    } else {
      lastDayOfLastWeek.timeInMillis = currentTimeMillis
    }

    val firstDayOfWeekKey = String.format(
      "appwidget%d_start_day_of_week",
      currentWeekCount
    )
    val firstDayOfWeek = widgetPrefs.getInt(firstDayOfWeekKey, -1)

    // -1 means no per-widget first day is stored. The global preference is used, defaulting to
    // Sunday.
    val firstDay = if (firstDayOfWeek == -1) {
      widgetPrefs.getInt("preferences_first_day_of_week", Calendar.SUNDAY)
    } else {
      firstDayOfWeek
    }

    val thisMonday =
      computeStartMillis(
        firstDay,
        currentWeekCount,
        lastDayOfLastWeek.timeInMillis
      )

    // move five weeks past the first shown day
    val c = CalendarFactory.create(this.timezone, thisMonday)
    // Adds 35 days to the first shown day, then compares months. A true result means that day
    // still falls in the month of the stored or current time.
    c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 4 * 7 + 7)
    return c.get(Calendar.MONTH) == lastDayOfLastWeek.get(Calendar.MONTH)
  }

  fun updateBackgroundBitmap() {
    if (cellWidth > 0 && cellHeight > 0) {
      var blurRadius = (binding!!.widgetSettings as WidgetSettingsBinding).seekBar.progress
      // Progress values 0–4 are raised to 5, so the blur radius is never below 5.
      if (blurRadius < 5) {
        blurRadius = 5
      }
      // Without an image background the generated background loads. With a stored image it loads
      // from cache. Otherwise permission is requested and the preview is left empty.
      if (!themeVo.useImageBackground) {
        lifecycleScope.launch {
          loadBackground(blurRadius)
        }
      } else if (themeVo.backgroundImage != null) {
        lifecycleScope.launch {
          loadBackgroundFromCache(blurRadius)
        }
      } else {
        // The storage permission is only requested below API 33; the preview is cleared on every
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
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
    val currentMillis = startTimeMillis
    val startMillis = computeStartMillis(
      themeVo.firstDayOfWeek,
      appWidgetId,
      currentMillis
    )
    // The window covers displayWeeks whole weeks and ends one second early. For example, 6 weeks
    // is 42 × 86,400,000 = 3,628,800,000 ms after startMillis, minus 1000.
    val lastDayOfLastWeek = displayWeeks * 7 * 86400000L + startMillis - 1000
    themeHolder.fetchEvents(startMillis, lastDayOfLastWeek, themeVo.calendarFilter, themeVo.eventSource) { events ->
      this@MonthByWeekWidgetSettingsActivityBase.eventList = events
    }
  }

  fun hasUnsavedChanges(): Boolean {
    // A configure launch always counts as unsaved, so Up shows the discard dialog even with no
    // edits.
    return if (isConfigureIntent) {
      true
    } else {
      !this.themeVo.equals(original)
    }
  }

  open fun printCalendar() {
    val currentMillis = startTimeMillis
    val startMillis = computeStartMillis(
      themeVo.firstDayOfWeek,
      appWidgetId,
      currentMillis
    )
    val prefs = widgetPrefs
    // The renderer gets copy() of the theme rather than the live object.
    val themeVo = themeVo.copy()
    val appWidgetId = appWidgetId
    val weekCount = weekCount
    val startTimePreferenceMillis = startTimeMillis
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
      prefs
    )
    // The "T" between date and time is removed from the ISO string before it becomes part of the
    // PDF file name.
    val fileName = DateStrings.formatIso(Calendar.getInstance(), false, false)
      .replace("T", "")
    val pdfFileName = "widget_$fileName.pdf"
    val printManager = getSystemService(PRINT_SERVICE) as PrintManager
    printManager.print("CalendarWidgetPrint", CalendarPrintAdapter(m, pdfFileName), null)
  }

  fun showPermissionsIfNeeded() {
    // Only background types 7 and 8 need the image permission, and only below API 33.
    if ((themeVo.backgroundType == 7 || themeVo.backgroundType == 8) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      if (!CalendarPermissionHelper.hasPermission()) {
        ActivityCompat.requestPermissions(
          this,
          colorLabels,
          REQUEST_IMAGE_PERMISSION
        )
      }
    }
  }

  companion object {
    /**
     * The two codes tell results apart in onRequestPermissionsResult, so they must differ.
     */
    private const val REQUEST_CALENDAR_PERMISSION = 100
    private const val REQUEST_IMAGE_PERMISSION = 200
  }
}
