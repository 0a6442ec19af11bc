/*
 * Drives a home-screen calendar widget that shows one or more weeks as a grid. Each widget's
 * displayed start time, week count, first day of week and theme live in shared preferences, keyed
 * by the widget id. Every broadcast enters through onReceive, which sets the time zone and theme.
 * It then moves the stored start time for prev, next and today taps, re-renders a tapped day, or
 * refreshes widgets through updateWidgets and updateWidget. Both render paths call
 * buildRemoteViews for the title, header buttons and day-cell intents, bundle size, intents and
 * week range into a WidgetRenderState, and launch a RenderTask coroutine.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import P4.WidgetRendererFactory
import Q3.TimeZoneProvider
import T3.EventParams
import app.calendar2.DateHelper
import com.android.calendar.CalendarUtils
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import c5.RenderTask
import c5.WeekRange
import c5.WidgetIntents
import c5.WidgetRenderState
import c5.WidgetSize
import com.jalvivex.core.presentation.designsystem.R.bool
import com.jalvivex.core.presentation.designsystem.R.style
import com.jalvivex.widgets.presentation.R
import g5.WidgetDimensions
import java.util.Calendar
import java.util.Formatter
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import m4.ThemeApplier
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import r4.WidgetPrefsCleaner

/**
 * Base AppWidgetProvider for the week-grid widgets. Koin resolves the injected properties lazily
 * from the global context on first read, so Koin must be started before any of them are touched.
 * The DefaultLocale lint is suppressed because the preference keys are built with String.format
 * and no explicit locale.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetProviderBase : AppWidgetProvider(), KoinComponent {

    companion object {
        /**
         * Process-wide record, per widget id, of when updateWidget last ran. It lives in the
         * companion object, so every provider instance and subclass writes to the same map.
         */
        val lastUpdateMillis = HashMap<Int, Long>()
        /**
         * Action of the broadcast that led to each widget's last updateWidget call, written
         * alongside lastUpdateMillis. The value is null when that intent had no action.
         */
        val lastActions = HashMap<Int, String?>()
    }

    /**
     * Applied to the context in onReceive after the theme style is chosen and before any rendering
     * starts.
     */
    protected val themeApplier: ThemeApplier by inject()
    private val timezoneProvider: TimeZoneProvider by inject()
    private val preferencesProvider: SharedPreferences by inject()
    private val widgetUpdaterFactory: WidgetRendererFactory by inject()
    /**
     * Activity class names arrive as strings and are loaded with Class.forName when intents are
     * built. A wrong name therefore only fails at render time, with ClassNotFoundException.
     */
    private val configureActivityClassName: String by inject(named("monthByWeekWidgetConfigureActivity"))
    private val popupEventListActivityClassName: String by inject(named("popupEventListActivity"))

    /**
     * Assigned from timezoneProvider on each onReceive that gets past the early return.
     * getTimezone reads it, so every rendering path must run after that assignment or the lateinit
     * access throws.
     */
    private lateinit var timezone: String
    /**
     * Intent and action of the broadcast being handled. updateWidgets reads lastAction to detect
     * the midnight update, and updateWidget copies it into lastActions.
     */
    var lastIntent: Intent? = null
    var lastAction: String? = null

    /**
     * Shared scratch buffer for DateUtils.formatDateRange. The formatter below appends into it, so
     * buildRemoteViews clears it with setLength(0) before each format.
     */
    private val stringBuilderHolder = lazy { StringBuilder(50) }
    /**
     * Formatter writing into the builder above, created on first use with the default locale of
     * that moment. The locale is not read again afterwards.
     */
    private val formatterHolder = lazy {
        Formatter(
            stringBuilderHolder.value,
            Locale.getDefault()
        )
    }

    /**
     * Week count used by getNumWeeks when the widget has no appwidget%d_type preference, which
     * reads as -1.
     */
    abstract fun getDefaultNumWeeks(): Int
    /**
     * Cancelled in onDisabled and also handed to the renderer inside WidgetIntents.
     * AlarmManager.cancel matches by PendingIntent equality, so this must build an equivalent
     * PendingIntent on every call.
     */
    abstract fun getAlarmIntent(context: Context): PendingIntent
    abstract fun createEventIntent(context: Context, appWidgetId: Int): Intent
    abstract fun createSettingsIntent(context: Context, appWidgetId: Int): Intent
    /**
     * Base layout for one widget. buildRemoteViews and updateRemoteWeeks expect it to contain
     * title, prev, next, today, setting and the day cells zero through fortyone.
     */
    abstract fun createRemoteViews(context: Context, appWidgetId: Int): RemoteViews

    /**
     * Fills the title text and header click handlers for one widget. When newEvents is true it
     * also wires a click broadcast onto every day cell. The displayed instant is the stored
     * appwidgetId.startTime, or now when that value is -1. stringBuilder must be the buffer that
     * formatter writes into, because it is cleared before each formatDateRange call.
     */
    fun buildRemoteViews(
        context: Context,
        appWidgetId: Int,
        stringBuilder: StringBuilder,
        formatter: Formatter,
        newEvents: Boolean,
    ): RemoteViews {
        val views = createRemoteViews(context, appWidgetId)

        val time = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
        // A value of -1 means the widget follows the current time. Prev and next store real
        // instants; today and the midnight auto-advance store -1 again.
        val millis = getPrefs().getLong("$appWidgetId.startTime", -1L)
        if (millis == -1L) {
            time.timeInMillis = System.currentTimeMillis()
        } else {
            time.timeInMillis = millis
        }
        val displayedMillis = time.timeInMillis

        /****** TITLE **************************************************************************/
        views.setViewVisibility(R.id.prev, View.VISIBLE)
        views.setViewVisibility(R.id.next, View.VISIBLE)
        // Default title flags for ranges of four weeks or fewer: day and month shown, year hidden.
        var flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
        var dateRange: String

        // Five or more weeks is treated as a month view. The title shows only the month and year
        // of the displayed instant, so displayedMillis is passed as both the start and the end.
        if (getNumWeeks(appWidgetId) >= 5) {
            flags = DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_ABBREV_RELATIVE
            stringBuilder.setLength(0)
            dateRange = DateUtils.formatDateRange(
                context,
                formatter,
                displayedMillis,
                displayedMillis,
                flags,
                getTimezone()
            )
                .toString()
        } else {
            // A per-widget first day of week takes precedence. -1 means unset and falls back to
            // the app-wide preferences_first_day_of_week, whose default is 1.
            val firstDayOfWeek = getPrefs().getInt(
                String.format("appwidget%d_start_day_of_week", appWidgetId),
                -1
            )
            val weekStartTime =
                getWeekStartMillis(
                    if (firstDayOfWeek == -1) getPrefs().getInt(
                        "preferences_first_day_of_week",
                        1
                    ) else firstDayOfWeek, appWidgetId, time.timeInMillis
                )
            // The range ends one second before the day after the last shown day, so the title does
            // not spill into the following day.
            val endDay = getRangeEndMillis(
                appWidgetId, weekStartTime
            )

            val c1 = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
            c1.timeInMillis = weekStartTime
            // c1 is aligned to the start of its day before its month and year are compared with
            // the range end.
            CalendarUtils.alignToDay(c1)
            val c2 = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
            c2.timeInMillis = endDay
            // A range that crosses a month boundary gets abbreviated month names. For example, the
            // 28th of one month to the 10th of the next shows two short month names.
            if (c1[Calendar.MONTH] != c2[Calendar.MONTH]) {
                flags = flags or DateUtils.FORMAT_ABBREV_MONTH
            }
            // Crossing a year boundary replaces the flags entirely rather than adding to them.
            // Every field is then abbreviated and the year stays hidden.
            if (c1[Calendar.YEAR] != c2[Calendar.YEAR]) {
                flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_ALL
            }
            stringBuilder.setLength(0)
            dateRange = DateUtils.formatDateRange(
                context,
                formatter,
                weekStartTime,
                endDay,
                flags,
                getTimezone()
            )
                .toString()
        }
        views.setTextViewText(R.id.title, dateRange)
        /***************************************************************************************/

        /****** INTENTS ************************************************************************/
        // Create an Intent to launch Settings Activity
        val settingsIntent = Intent()
        settingsIntent.setClass(context, Class.forName(configureActivityClassName))
        settingsIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
        // The configure screen reads launchedFromWidget and the widget id extra to know which
        // widget it is editing.
        settingsIntent.putExtra("launchedFromWidget", true)
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // API 34 and up get an immutable PendingIntent. API 31 to 33 get a mutable one, since from
        // API 31 one of the two flags must be stated. Older levels get only FLAG_UPDATE_CURRENT.
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // The request code is the widget id, so each widget keeps its own settings PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras on every render.
        val settingsPendingIntent =
            PendingIntent.getActivity(
                context, appWidgetId, settingsIntent,
                pendingIntentFlags
            )

        // With the double-line header, the title opens settings, and the today and setting buttons
        // get neither handlers nor visibility changes here. Otherwise the title opens the calendar
        // at the displayed time.
        val useHeader = getPrefs().getBoolean(
            String.format("appwidget%d_use_double_line_header", appWidgetId),
            false
        )
        if (useHeader) {
            views.setOnClickPendingIntent(R.id.title, settingsPendingIntent)
        } else {
            // Create an intent to open the calendar at the displayed time
            val launchCalendarIntent = Intent(Intent.ACTION_VIEW)
            // The calendar URI carries the displayed instant in milliseconds. The explicit class
            // name fixes which activity handles it, and selectedTime repeats the instant as an
            // extra.
            val data =
                Uri.parse("content://com.android.calendar/time/" + displayedMillis)
            launchCalendarIntent.data = data
            launchCalendarIntent.setClassName(context, "com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity").putExtra("selectedTime", displayedMillis)
            // This shares request code appWidgetId with the settings PendingIntent. The differing
            // component and data keep the two distinct under Intent.filterEquals.
            val openCalendarPendingIntent =
                PendingIntent.getActivity(
                    context, appWidgetId, launchCalendarIntent,
                    pendingIntentFlags
                )
            views.setOnClickPendingIntent(R.id.title, openCalendarPendingIntent)
            views.setOnClickPendingIntent(R.id.setting, settingsPendingIntent)
            views.setOnClickPendingIntent(
                R.id.today, getActionIntent(
                    context, appWidgetId, "com.example.calendar.ACTION_MOVE_TO_TODAY"
                )
            )
        }

        // Prev, next and today all use request code appWidgetId through getActionIntent. Their
        // actions differ, so each resolves to its own PendingIntent.
        views.setOnClickPendingIntent(
            R.id.prev,
            getActionIntent(context, appWidgetId, "com.example.calendar.ACTION_MOVE_TO_PREV")
        )
        views.setOnClickPendingIntent(
            R.id.next,
            getActionIntent(context, appWidgetId, "com.example.calendar.ACTION_MOVE_TO_NEXT")
        )

        // Today and settings buttons are only made visible when they also received handlers above.
        if (!useHeader) {
            views.setViewVisibility(R.id.today, View.VISIBLE)
            views.setViewVisibility(R.id.setting, View.VISIBLE)
        }
        /***************************************************************************************/

        /****** WEEK ***************************************************************************/
        if (newEvents) {
            // Day-cell handlers depend on the week range, so they are set only on the copy that
            // the renderer receives as remoteViews.
            updateRemoteWeeks(context, appWidgetId, views)
        }
        /***************************************************************************************/

        return views
    }

    /**
     * Walks the grid one day at a time from the week start. Each cell gets a broadcast whose data
     * URI ends with that day's start instant, and onReceive's ACTION_DAY branch parses that last
     * segment back into millis.
     */
    private fun updateRemoteWeeks(context: Context, appWidgetId: Int, views: RemoteViews) {
        val time = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
        val millis = getPrefs().getLong("$appWidgetId.startTime", -1L)
        if (millis == -1L) {
            time.timeInMillis = System.currentTimeMillis()
        } else {
            time.timeInMillis = millis
        }
        val date = time.timeInMillis
        val firstDayOfWeek = getPrefs().getInt(
            String.format("appwidget%d_start_day_of_week", appWidgetId),
            Int.MIN_VALUE
        )
        val weekStartTime = getWeekStartMillis(
            if (firstDayOfWeek == Int.MIN_VALUE) getPrefs().getInt(
                "preferences_first_day_of_week",
                1
            ) else firstDayOfWeek, appWidgetId, date
        )

        val modifiedCalendar = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
        modifiedCalendar.timeInMillis = weekStartTime

        // Cells are numbered row by row from the week start. Indices 0 to 41 cover up to six
        // weeks; any higher index matches no branch in the when below and gets no handler.
        val count = getNumWeeks(appWidgetId) * 7
        for (day in 0 until count) {
            // Gives each widget and cell its own request code. Example: widget 5, day 8 gives
            // 31*(155+8) = 5053, plus 8/7 = 1 makes 5054, times 31 is 156674, plus 8%7 = 1 makes
            // 156675.
            val code = (31 * (31 * appWidgetId + day) + day / 7) * 31 + day % 7

            val intent = Intent()
            // javaClass is the concrete subclass, so the tap broadcast returns to this same
            // provider's onReceive.
            intent.setClass(context, javaClass)
            intent.action = "com.example.calendar.ACTION_DAY_TAP"
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            val builder = CalendarContract.CONTENT_URI.buildUpon()
            builder.appendPath("time")
            // The URI path ends with the cell's start instant in milliseconds, which is the
            // segment the tap handler reads back.
            ContentUris.appendId(builder, modifiedCalendar.timeInMillis)
            intent.data = builder.build()

            val pendingIntent = getBroadcastIntent(
                context, code, intent
            )
            when (day) {
                0 -> views.setOnClickPendingIntent(R.id.zero, pendingIntent)
                1 -> views.setOnClickPendingIntent(R.id.one, pendingIntent)
                2 -> views.setOnClickPendingIntent(R.id.two, pendingIntent)
                3 -> views.setOnClickPendingIntent(R.id.three, pendingIntent)
                4 -> views.setOnClickPendingIntent(R.id.four, pendingIntent)
                5 -> views.setOnClickPendingIntent(R.id.five, pendingIntent)
                6 -> views.setOnClickPendingIntent(R.id.six, pendingIntent)
                7 -> views.setOnClickPendingIntent(R.id.seven, pendingIntent)
                8 -> views.setOnClickPendingIntent(R.id.eight, pendingIntent)
                9 -> views.setOnClickPendingIntent(R.id.nine, pendingIntent)
                10 -> views.setOnClickPendingIntent(R.id.ten, pendingIntent)
                11 -> views.setOnClickPendingIntent(R.id.eleven, pendingIntent)
                12 -> views.setOnClickPendingIntent(R.id.twelve, pendingIntent)
                13 -> views.setOnClickPendingIntent(R.id.thirteen, pendingIntent)
                14 -> views.setOnClickPendingIntent(R.id.fourteen, pendingIntent)
                15 -> views.setOnClickPendingIntent(R.id.fifteen, pendingIntent)
                16 -> views.setOnClickPendingIntent(R.id.sixteen, pendingIntent)
                17 -> views.setOnClickPendingIntent(R.id.seventeen, pendingIntent)
                18 -> views.setOnClickPendingIntent(R.id.eighteen, pendingIntent)
                19 -> views.setOnClickPendingIntent(R.id.nineteen, pendingIntent)
                20 -> views.setOnClickPendingIntent(R.id.twenty, pendingIntent)
                21 -> views.setOnClickPendingIntent(R.id.twentyone, pendingIntent)
                22 -> views.setOnClickPendingIntent(R.id.twentytwo, pendingIntent)
                23 -> views.setOnClickPendingIntent(R.id.twentythree, pendingIntent)
                24 -> views.setOnClickPendingIntent(R.id.twentyfour, pendingIntent)
                25 -> views.setOnClickPendingIntent(R.id.twentyfive, pendingIntent)
                26 -> views.setOnClickPendingIntent(R.id.twentysix, pendingIntent)
                27 -> views.setOnClickPendingIntent(R.id.twentyseven, pendingIntent)
                28 -> views.setOnClickPendingIntent(R.id.twentyeight, pendingIntent)
                29 -> views.setOnClickPendingIntent(R.id.twentynine, pendingIntent)
                30 -> views.setOnClickPendingIntent(R.id.thirty, pendingIntent)
                31 -> views.setOnClickPendingIntent(R.id.thirtyone, pendingIntent)
                32 -> views.setOnClickPendingIntent(R.id.thirtytwo, pendingIntent)
                33 -> views.setOnClickPendingIntent(R.id.thirtythree, pendingIntent)
                34 -> views.setOnClickPendingIntent(R.id.thirtyfour, pendingIntent)
                35 -> views.setOnClickPendingIntent(R.id.thirtyfive, pendingIntent)
                36 -> views.setOnClickPendingIntent(R.id.thirtysix, pendingIntent)
                37 -> views.setOnClickPendingIntent(R.id.thirtyseven, pendingIntent)
                38 -> views.setOnClickPendingIntent(R.id.thirtyeight, pendingIntent)
                39 -> views.setOnClickPendingIntent(R.id.thirtynine, pendingIntent)
                40 -> views.setOnClickPendingIntent(R.id.forty, pendingIntent)
                41 -> views.setOnClickPendingIntent(R.id.fortyone, pendingIntent)
            }
            // The calendar advances only after the cell is wired, so cell 0 carries the week start
            // itself.
            CalendarUtils.moveToNextDay(modifiedCalendar)
        }
    }

    /**
     * Builds broadcast PendingIntents with the same SDK-dependent mutability flags as
     * buildRemoteViews. id is the request code that separates intents that would otherwise compare
     * equal.
     */
    fun getBroadcastIntent(context: Context, id: Int, intent: Intent): PendingIntent {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(context, id, intent, flags)
    }

    /**
     * Adds numWeeks*7 to the day-of-month field and lets the lenient Calendar roll into later
     * months, then steps back one second. Example: Monday 00:00 with two weeks becomes the Monday
     * 14 days later, and minus 1000 ms gives Sunday 23:59:59. Day 28 plus 14 in a 31-day month
     * rolls to the 11th of the next month.
     */
    fun getRangeEndMillis(appWidgetId: Int, startMillis: Long): Long {
        val omniCalendar = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
        omniCalendar.timeInMillis = startMillis
        val day = omniCalendar[Calendar.DATE]
        val numWeeks = getNumWeeks(appWidgetId)
        omniCalendar[Calendar.DATE] = day + (numWeeks * 7)
        return omniCalendar.timeInMillis - 1000
    }

    /**
     * Combines the per-widget event duration (default 60) with the given start time and the
     * current zone. startTime may be -1 when no day was tapped.
     */
    fun createEventParams(appWidgetId: Int, startTime: Long): EventParams {
        val eventParams = EventParams()
        eventParams.configure(
            getPrefs().getInt(
                String.format("appwidget%d_event_duration", appWidgetId),
                60
            ), startTime, getTimezone()
        )
        return eventParams
    }

    /**
     * Explicit broadcast to this provider class that carries the widget id. The request code is
     * the widget id, so only the distinct action strings keep one widget's buttons apart.
     */
    fun getActionIntent(context: Context, appWidgetId: Int, action: String): PendingIntent {
        val intent = Intent(context, javaClass)
        intent.action = action
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        return getBroadcastIntent(context, appWidgetId, intent)
    }

    fun getPrefs(): SharedPreferences {
        return preferencesProvider
    }

    /**
     * Types 4 and -1, the month layout and an unset type, use DateHelper.startOfWeek; every other
     * type uses startOfWeekLocal. The method is open so subclasses can change how the grid's first
     * day is found.
     */
    open fun getWeekStartMillis(firstDayOfWeek: Int, appWidgetId: Int, weekStartTime: Long): Long {
        val type = getPrefs().getInt(
            String.format("appwidget%d_type", appWidgetId),
            -1
        )
        val shouldAdjustDateRangeForInvalidTimeZones = type == 4 || type == -1
        return if (shouldAdjustDateRangeForInvalidTimeZones) {
            DateHelper.startOfWeek(
                weekStartTime, firstDayOfWeek,
                getTimezone()
            )
        } else {
            DateHelper.startOfWeekLocal(
                weekStartTime, firstDayOfWeek,
                getTimezone()
            )
        }
    }

    /**
     * Throws UninitializedPropertyAccessException if called before onReceive has assigned
     * timezone.
     */
    fun getTimezone() = timezone

    /**
     * Maps the stored type to a week count. -1 uses getDefaultNumWeeks, 4 yields 5 or 6 depending
     * on hasSixthWeek, and any other value v yields v + 1, so type 1 shows two weeks.
     */
    fun getNumWeeks(appWidgetId: Int): Int {
        val type = getPrefs().getInt(
            String.format("appwidget%d_type", appWidgetId),
            -1
        )
        return if (type != -1) {
            if (type == 4) {
                if (hasSixthWeek(appWidgetId)) {
                    6
                } else {
                    5
                }
            } else {
                type + 1
            }
        } else {
            getDefaultNumWeeks()
        }
    }

    /**
     * Decides whether the month grid needs a sixth row. It moves 35 days past the week start and
     * checks whether that day is still in the displayed instant's month. Example: displayed 1
     * January with the week starting 26 December; 35 days later is 30 January, still January, so
     * six weeks are shown.
     */
    fun hasSixthWeek(appWidgetId: Int): Boolean {
        val time = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
        val millis = getPrefs().getLong("$appWidgetId.startTime", -1L)
        if (millis == -1L) {
            time.timeInMillis = System.currentTimeMillis()
        } else {
            time.timeInMillis = millis
        }
        val date = time.timeInMillis
        val firstDayOfWeek = getPrefs().getInt(
            String.format("appwidget%d_start_day_of_week", appWidgetId),
            -1
        )
        val weekStartTime = getWeekStartMillis(
            if (firstDayOfWeek == -1) getPrefs().getInt(
                "preferences_first_day_of_week",
                1
            ) else firstDayOfWeek, appWidgetId, date
        )

        val modifiedCalendar = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
        modifiedCalendar.timeInMillis = weekStartTime
        // Adding to DATE relies on lenient rollover across month ends, as in getRangeEndMillis.
        modifiedCalendar[Calendar.DATE] = modifiedCalendar[Calendar.DATE] + 35
        return modifiedCalendar[Calendar.MONTH] == time[Calendar.MONTH]
    }

    fun isUsingLtr(appWidgetId: Int): Boolean {
        return getPrefs().getBoolean(
            String.format("appwidget%d_use_ltr", appWidgetId),
            false
        )
    }

    /**
     * Points the inject() lookups of this class at the globally started Koin instance.
     */
    final override fun getKoin(): Koin {
        return GlobalContext.get()
    }

    final override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    final override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            // Drops each removed widget's preferences so that a later widget reusing the id does
            // not inherit them.
            WidgetPrefsCleaner.deletePreferences(getPrefs(), appWidgetId)
        }
    }

    final override fun onDisabled(context: Context) {
        // Runs once the last widget of this provider is gone. It cancels the alarm matching
        // getAlarmIntent, so no further alarm broadcasts arrive for it.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = getAlarmIntent(context)
        alarmManager.cancel(alarmIntent)
    }

    final override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    /**
     * Single entry point for every broadcast, and the order of steps matters. The time zone and
     * theme are set before any rendering, and deletions then go straight to super.onReceive. Other
     * actions are handled here first, after which super.onReceive dispatches to the standard
     * callbacks such as onUpdate and onDisabled.
     */
    final override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            super.onReceive(context, intent)
            return
        }

        // Stored on the instance so that updateWidgets and updateWidget can see which action
        // triggered them.
        lastIntent = intent
        lastAction = intent.action

        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (appWidgetManager == null) return
        val componentName = ComponentName(context, javaClass)
        // Returns before super.onReceive, so no AppWidgetProvider callback but the removal ones
        // (sent once the widget is gone) runs while this provider has no placed widgets.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        // The two removal actions are let through so that onDeleted and onDisabled still run their
        // preference cleanup and alarm cancelling.
        if (appWidgetIds.isEmpty() && intent.action != AppWidgetManager.ACTION_APPWIDGET_DELETED
            && intent.action != AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            return
        }
        val res = context.resources
        res.getBoolean(bool.tablet_config)
        // This must happen before any getTimezone call below. It is read again on every broadcast,
        // so a zone change shows up on the next update.
        timezone = timezoneProvider.getTimeZoneId()
        // App-wide palette index 0 to 15 picks a fixed theme. Any other non-negative value, and
        // the unset -1, both use the dynamic-colors default.
        val themeIndex = getPrefs().getInt("preferences_app_palette_theme", -1)
        if (themeIndex > -1) {
            val theme = when (themeIndex) {
                0 -> style.AppTheme0
                1 -> style.AppTheme1
                2 -> style.AppTheme2
                3 -> style.AppTheme3
                4 -> style.AppTheme4
                5 -> style.AppTheme5
                6 -> style.AppTheme6
                7 -> style.AppTheme7
                8 -> style.AppTheme8
                9 -> style.AppTheme9
                10 -> style.AppTheme10
                11 -> style.AppTheme11
                12 -> style.AppTheme12
                13 -> style.AppTheme13
                14 -> style.AppTheme14
                15 -> style.AppTheme15
                else -> style.AppTheme_DynamicColors_Default
            }
            context.setTheme(theme)
        } else {
            context.setTheme(style.AppTheme_DynamicColors_Default)
        }
        // The theme is set on the context before rendering, so resources resolved later use it.
        themeApplier.applyTheme(context)
        // Deletion skips rendering entirely; super.onReceive routes it to onDeleted.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_DELETED) {
            super.onReceive(context, intent)
            return
        }
        val widgetManager = AppWidgetManager.getInstance(context)
        if (widgetManager != null) {
            if (lastIntent != null) {
                // This is checked before the ACTION_DAY branch. The today, prev and next actions
                // all contain this substring.
                if (lastAction!!.contains("ACTION_MOVE_TO")) {
                    val thisAppWidgetId = lastIntent!!.getIntExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID
                    )

                    val action = lastAction
                    if (action != null) {
                        val time = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
                        val millis = getPrefs().getLong("$thisAppWidgetId.startTime", -1L)
                        if (millis == -1L) {
                            time.timeInMillis = System.currentTimeMillis()
                        } else {
                            time.timeInMillis = millis
                        }
                        val firstDayOfWeek = getPrefs().getInt(
                            String.format(
                                "appwidget%d_start_day_of_week",
                                thisAppWidgetId
                            ),
                            -1
                        )
                        // The week start is computed from the stored time before it moves. Only
                        // the prev and next branches for short ranges use it.
                        val weekStartTime = getWeekStartMillis(
                            if (firstDayOfWeek == -1) getPrefs().getInt(
                                "preferences_first_day_of_week",
                                1
                            ) else firstDayOfWeek,
                            thisAppWidgetId,
                            time.timeInMillis
                        )
                        when (action) {
                            "com.example.calendar.ACTION_MOVE_TO_TODAY" -> {
                                // Today stores -1, so later renders follow the current time
                                // instead of a fixed instant.
                                time.timeInMillis = System.currentTimeMillis()
                                val editor = getPrefs().edit()
                                editor.putLong("$thisAppWidgetId.startTime", -1L)
                                editor.apply()
                            }

                            "com.example.calendar.ACTION_MOVE_TO_PREV" -> {
                                // Month view: the day is pinned to 1 before the month changes, so
                                // 31 March does not become 31 February and roll over into early
                                // March. Lenient month arithmetic also carries January minus one
                                // into December of the previous year.
                                if (getNumWeeks(thisAppWidgetId) >= 5) {
                                    time[Calendar.DAY_OF_MONTH] = 1
                                    time[Calendar.MONTH] = time[Calendar.MONTH] - 1
                                } else {
                                    // Short view: moves back from the current week start by the
                                    // whole visible span. Example: two weeks starting 20 March
                                    // move to 6 March.
                                    time.timeInMillis = weekStartTime
                                    val day = time[Calendar.DATE]
                                    time[Calendar.DATE] =
                                        day - (getNumWeeks(thisAppWidgetId) * 7)
                                }
                                val startMillis = time.timeInMillis
                                val editor = getPrefs().edit()
                                editor.putLong("$thisAppWidgetId.startTime", startMillis)
                                editor.apply()
                            }

                            "com.example.calendar.ACTION_MOVE_TO_NEXT" -> {
                                if (getNumWeeks(thisAppWidgetId) >= 5) {
                                    time[Calendar.DAY_OF_MONTH] = 1
                                    time[Calendar.MONTH] = time[Calendar.MONTH] + 1
                                } else {
                                    // Short view forward: two weeks starting 6 March move to 20
                                    // March.
                                    time.timeInMillis = weekStartTime
                                    val day = time[Calendar.DATE]
                                    time[Calendar.DATE] =
                                        day + (getNumWeeks(thisAppWidgetId) * 7)
                                }
                                val startMillis = time.timeInMillis
                                val editor = getPrefs().edit()
                                editor.putLong("$thisAppWidgetId.startTime", startMillis)
                                editor.apply()
                            }
                        }
                    }
                    // Built in two passes. views holds only the title and header handlers and goes
                    // to the renderer as currentViews, while newViews also carries the day-cell
                    // handlers.
                    val views = buildRemoteViews(
                        context,
                        thisAppWidgetId,
                        stringBuilderHolder.value,
                        formatterHolder.value,
                        false
                    )

                    val newViews = buildRemoteViews(
                        context,
                        thisAppWidgetId,
                        stringBuilderHolder.value,
                        formatterHolder.value,
                        true
                    )

                    // Per-widget theme index, default 0, separate from the app-wide palette
                    // applied above.
                    val themeIndex = getPrefs().getInt(
                        String.format(
                            "appwidget%d_theme",
                            thisAppWidgetId
                        ),
                        0
                    )
                    // Reads back the start time just written by the branch above. A today tap
                    // stored -1, so this resolves to now.
                    val millis = getPrefs().getLong("${thisAppWidgetId}.startTime", -1L)
                    val startTime = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
                    if (millis == -1L) {
                        startTime.timeInMillis = System.currentTimeMillis()
                    } else {
                        startTime.timeInMillis = millis
                    }


                    val startDayOfWeek = getPrefs().getInt(
                        String.format(
                            "appwidget%d_start_day_of_week", thisAppWidgetId
                        ),
                        -1
                    )
                    val realFirstDayOfWeek =
                        if (startDayOfWeek == -1) getPrefs().getInt(
                            "preferences_first_day_of_week",
                            1
                        ) else startDayOfWeek
                    val numWeeks = getNumWeeks(thisAppWidgetId)
                    val widthDp =
                        WidgetDimensions.getWidthDp(context, getPrefs(), thisAppWidgetId)
                    val heightDp =
                        WidgetDimensions.getHeightDp(context, getPrefs(), thisAppWidgetId)

                    val screenWidth = context.resources.displayMetrics.widthPixels
                    val widgetSize = WidgetSize(
                        widthDp = widthDp,
                        heightDp = heightDp,
                        screenWidthPx = screenWidth
                    )
                    val alarmIntent = getAlarmIntent(context)
                    val viewIntent = Intent(Intent.ACTION_VIEW)
                    viewIntent.setClass(
                        context,
                        Class.forName(popupEventListActivityClassName)
                    )
                    val settingsIntent = createSettingsIntent(context, thisAppWidgetId)
                    val eventIntent = createEventIntent(context, thisAppWidgetId)

                    val intents = WidgetIntents(
                        alarmIntent = alarmIntent,
                        viewIntent = viewIntent,
                        settingsIntent = settingsIntent,
                        eventIntent = eventIntent
                    )

                    // Recomputed from the new start time, unlike weekStartTime above, which came
                    // from the time before the move.
                    val weekStartMillis = getWeekStartMillis(
                        realFirstDayOfWeek, thisAppWidgetId,
                        startTime.timeInMillis
                    )

                    val endDay = getRangeEndMillis(
                        thisAppWidgetId, weekStartMillis
                    )

                    val eventParams = createEventParams(
                        thisAppWidgetId, startTime.timeInMillis
                    )
                    // On this path both startTimeMillis and currentTimeMillis are the new
                    // displayed start instant.
                    val weekRange = WeekRange(
                        weekStartMillis = weekStartMillis,
                        endDayMillis = endDay,
                        eventParams = eventParams,
                        startTimeMillis = startTime.timeInMillis,
                        currentTimeMillis = startTime.timeInMillis
                    )

                    val widgetState = WidgetRenderState(
                        appWidgetManager = widgetManager,
                        appWidgetId = thisAppWidgetId,
                        weekRange = weekRange,
                        widgetSize = widgetSize,
                        numWeeks = numWeeks,
                        timezone = getTimezone(),
                        theme = themeIndex,
                        remoteViews = newViews,
                        intents = intents,
                        className = javaClass.name,
                        currentViews = views,
                        loadEvents = true,
                    )

                    val renderTask = RenderTask(context, widgetState, widgetUpdaterFactory)
                    // Rendering runs asynchronously in the task's own scope, so onReceive returns
                    // before drawing finishes.
                    renderTask.scope.launch { renderTask.render() }

                } else if (lastAction!!.contains("ACTION_DAY")) {
                    // Tapped cell: the URI's last segment is the cell's start instant written by
                    // updateRemoteWeeks. Without data, millis falls back to -1.
                    val appWidgetId =
                        lastIntent!!.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                    val appWidgetIds = intArrayOf(appWidgetId)
                    val data =
                        lastIntent!!.data
                    val lastSegment =
                        data?.lastPathSegment
                    val millis = if (data != null && lastSegment != null) {
                        lastSegment.toLong()
                    } else
                        -1L

                    // Only the tapped widget is re-rendered, with loadEvents false and the tapped
                    // instant as startMillis.
                    updateWidgets(context, millis, widgetManager, appWidgetIds, false)

                } else {
                    // Broadcasts without a single widget id read 0 here and refresh every widget
                    // of this provider. The system update broadcast is one of them, since it
                    // carries EXTRA_APPWIDGET_IDS instead.
                    val appWidgetId =
                        lastIntent!!.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                    if (appWidgetId != 0) {
                        val appWidgetIds = intArrayOf(appWidgetId)
                        updateWidgets(context, -1L, widgetManager, appWidgetIds, true)
                    } else {
                        updateWidgets(context, -1L, widgetManager, appWidgetIds, true)
                    }
                }
            }
        }

        // Hands the intent to AppWidgetProvider so standard actions reach onUpdate, onDisabled and
        // the other callbacks.
        super.onReceive(context, intent)
    }

    /**
     * Renders each requested widget at its stored start time with events loaded. startMillis -1
     * means no day was tapped.
     */
    final override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        for (widgetId in appWidgetIds) {
            updateWidget(context, -1L, appWidgetManager, widgetId, true)
        }
    }

    /**
     * Applies the midnight auto-advance first, then renders each widget. On the midnight action,
     * each widget whose auto-advance preference is on (default true) has its start time reset to
     * -1. All resets go through one apply, which updates the in-memory preferences before any
     * render reads them.
     */
    fun updateWidgets(
        context: Context,
        startMillis: Long,
        widgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        loadEvents: Boolean,
    ) {
        val editor = getPrefs().edit()

        var hasChanges = false
        for (appWidgetId in appWidgetIds) {
            if (lastAction == "com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE") {
                val shouldAdvance = getPrefs().getBoolean(
                    String.format(
                        "appwidget%d_auto_advancing_at_midnight",
                        appWidgetId
                    ), true
                )
                if (shouldAdvance) {
                    editor.putLong("$appWidgetId.startTime", -1L)
                    hasChanges = true
                }
            }
        }

        if (hasChanges) editor.apply()

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, startMillis, widgetManager, appWidgetId, loadEvents)
        }
    }

    /**
     * Renders one widget. It records the call in the companion maps, builds the views, runs a
     * one-time color preference migration, then gathers size, intents and the week range into a
     * render state and launches a RenderTask. startMillis, the tapped day or -1, feeds the event
     * parameters and currentTimeMillis, while the grid itself follows the stored start time.
     */
    fun updateWidget(
        context: Context,
        startMillis: Long,
        widgetManager: AppWidgetManager,
        appWidgetId: Int,
        loadEvents: Boolean,
    ) {
        lastUpdateMillis[appWidgetId] = System.currentTimeMillis()
        lastActions[appWidgetId] = lastAction
        val omniCalendar = Calendar.getInstance(TimeZone.getTimeZone(getTimezone()))
        buildRemoteViews(
            context,
            appWidgetId,
            stringBuilderHolder.value,
            formatterHolder.value,
            false
        )

        val newViews = buildRemoteViews(
            context,
            appWidgetId,
            stringBuilderHolder.value,
            formatterHolder.value,
            true
        )

        // Migrate color preference if needed
        val migratedKey = "appwidget%d_color_migrated".format(appWidgetId)
        // Runs once per widget; the migrated flag is set even when neither color needed changing.
        val isMigrated = getPrefs().getBoolean(migratedKey, false)

        if (!isMigrated) {
            val editor = getPrefs().edit()
            val alldayKey = "appwidget%d_allday_event_color".format(appWidgetId)
            val nonAlldayKey = "appwidget%d_nonallday_event_color".format(appWidgetId)

            val allDayColor = getPrefs().getInt(alldayKey, Int.MIN_VALUE)
            val nonAllDayColor = getPrefs().getInt(nonAlldayKey, Int.MIN_VALUE)

            // A stored -1 is rewritten to Int.MIN_VALUE, the same value read back when the key is
            // absent.
            if (allDayColor == -1) {
                editor.putInt(alldayKey, Int.MIN_VALUE)
            }
            if (nonAllDayColor == -1) {
                editor.putInt(nonAlldayKey, Int.MIN_VALUE)
            }

            editor.putBoolean(migratedKey, true)
            editor.apply()
        }

        val theme = getPrefs().getInt(
            String.format("appwidget%d_theme", appWidgetId),
            0
        )
        // Same -1 convention as buildRemoteViews: unset means the grid follows the current time.
        val startTimeMillis = getPrefs().getLong("$appWidgetId.startTime", -1L)
        if (startTimeMillis == -1L) {
            omniCalendar.timeInMillis = System.currentTimeMillis()
        } else {
            omniCalendar.timeInMillis = startTimeMillis
        }

        val firstDayOfWeek = getPrefs().getInt(
            String.format(
                "appwidget%d_start_day_of_week",
                appWidgetId
            ),
            -1
        )
        // Per-widget first day of week, falling back to the app-wide setting and then to 1, as
        // elsewhere in this class.
        val realFirstDayOfWeek =
            if (firstDayOfWeek == -1) getPrefs().getInt(
                "preferences_first_day_of_week",
                1
            ) else firstDayOfWeek
        val numWeeks = getNumWeeks(appWidgetId)
        val widthDp =
            WidgetDimensions.getWidthDp(context, getPrefs(), appWidgetId)
        val heightDp =
            WidgetDimensions.getHeightDp(context, getPrefs(), appWidgetId)
        val screenWidth = context.resources.displayMetrics.widthPixels

        // Size in dp plus the screen width in pixels is passed to the renderer for layout.
        val widgetSize = WidgetSize(
            widthDp = widthDp,
            heightDp = heightDp,
            screenWidthPx = screenWidth
        )

        val alarmIntent = getAlarmIntent(context)
        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.setClass(
            context,
            Class.forName(popupEventListActivityClassName)
        )
        val settingsIntent = createSettingsIntent(context, appWidgetId)
        val eventIntent = createEventIntent(context, appWidgetId)

        val intents = WidgetIntents(
            alarmIntent = alarmIntent,
            viewIntent = viewIntent,
            settingsIntent = settingsIntent,
            eventIntent = eventIntent
        )

        // The grid start comes from the stored start time, not from startMillis.
        val weekStartMillis = getWeekStartMillis(
            realFirstDayOfWeek, appWidgetId,
            omniCalendar.timeInMillis
        )

        val endDay = getRangeEndMillis(
            appWidgetId, weekStartMillis
        )

        val eventParams = createEventParams(
            appWidgetId,
            startMillis
        )
        val weekRange = WeekRange(
            weekStartMillis = weekStartMillis,
            endDayMillis = endDay,
            eventParams = eventParams,
            startTimeMillis = omniCalendar.timeInMillis,
            currentTimeMillis = startMillis
        )

        // currentViews is null here, unlike the navigation path, which passes the title-only
        // views.
        val widgetState = WidgetRenderState(
            appWidgetManager = widgetManager,
            appWidgetId = appWidgetId,
            weekRange = weekRange,
            widgetSize = widgetSize,
            numWeeks = numWeeks,
            timezone = getTimezone(),
            theme = theme,
            remoteViews = newViews,
            intents = intents,
            className = javaClass.name,
            currentViews = null,
            loadEvents = loadEvents
        )

        // Launched asynchronously; updateWidget returns before drawing completes.
        val renderTask = RenderTask(context, widgetState, widgetUpdaterFactory)
        renderTask.scope.launch { renderTask.render() }
    }
}
