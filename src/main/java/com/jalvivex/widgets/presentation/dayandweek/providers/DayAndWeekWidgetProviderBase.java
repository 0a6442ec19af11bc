/*
 * Renders and navigates a calendar home-screen widget that shows a span of days, defaulting to
 * seven. Each broadcast goes to onReceive, which applies the palette theme, records the intent,
 * action and time zone in fields, and then loops over every placed widget. For each widget it
 * moves the stored start time when the action asks, recomputes the range with getWeekRange and
 * builds RemoteViews with click targets for navigation, settings and each day column. It then
 * hands the views to a WidgetRenderer launched asynchronously. getWeekRange and the other helpers
 * read the timezone field, so they only work once onReceive has set it; subclasses supply the
 * event, day and open-calendar intents.
 */
package com.jalvivex.widgets.presentation.dayandweek.providers;

import factories.ColorSupplier;

import factories.ProviderFactory;

import functions.ProviderFunction;

import Q3.TimeZoneProvider;

import text.TextMatcher;

import launcher.CoroutineLauncher;

import widgetsettings.EventParams;
import widgetsettings.WidgetSettings;

import render.RenderJob;
import render.WidgetRenderParams;
import render.WidgetRenderer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvivex.core.presentation.designsystem.R.style;
import com.jalvivex.widgets.presentation.R;

import containers.ToolbarContainer;

import container.DependencyContainer;

import di.DependencyComponent;

import j$.util.DesugarTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import m4.ThemeApplier;

import qualifier.NamedKey;

import calendarutil.CalendarUtils;

import dates.WeekCalculator;
import dates.WeekFormatter;

import lazy.LazyHolder;
import lazy.LazyValue;

import support.LazyFactory;

import icons.IconResolver;

import initializers.LazyInitializer;

import palette.ThemeProvider;

@SuppressLint({"DefaultLocale"})
public abstract class DayAndWeekWidgetProviderBase extends AppWidgetProvider implements DependencyComponent {
   // Lazily resolved collaborators; the ThemeApplier behind this delegate is applied to the
   // context before any widget is drawn.
   public final Object widgetManager$delegate = LazyFactory.lazy(new ProviderFactory(this, 21));
   // Time zone ID captured at the start of each onReceive and read through getTimezone by every
   // range and calendar computation; it stays null until the first handled broadcast.
   public String timezone;
   public final Object timezoneProvider$delegate = LazyFactory.lazy(new ProviderFactory(this, 22));
   // Action and intent of the broadcast being handled, kept in fields so the per-widget loop and
   // render setup can check which widget was targeted and which day was tapped.
   public String lastAction;
   public Intent lastIntent;
   public final Object preferencesProvider$delegate = LazyFactory.lazy(new ProviderFactory(this, 23));
   public final Object themeProvider$delegate = LazyFactory.lazy(new ProviderFactory(this, 24));
   // These two delegates resolve to class names, which onReceive passes to Class.forName to build
   // explicit intents for the configure screen and the popup event list.
   public final Object configureActivityClass$delegate;
   public final Object popupEventListActivityClass$delegate;
   public final LazyHolder titleBuilder$delegate;
   public final LazyHolder formatterHolder$delegate;
   // Reused title buffer, cleared before each widget's title is built, so its contents are only
   // valid until the next widget is processed.
   public final StringBuilder textBuilder;
   // Shared calendar used only for week-number calculation; its time zone and time are overwritten
   // for every widget that shows week numbers.
   public final Calendar currentCalendar;
   public static final int ZERO = 0;

   // Only the two activity-name lookups are keyed by name here; the remaining fields are created
   // empty or as lazy holders and do no work until first read.
   public DayAndWeekWidgetProviderBase() {
      NamedKey key = new NamedKey("dayAndWeekWidgetConfigureActivity");
      this.configureActivityClass$delegate = LazyFactory.lazy(new LazyInitializer(this, key, 0));
      key = new NamedKey("popupEventListActivity");
      this.popupEventListActivityClass$delegate = LazyFactory.lazy(new LazyInitializer(this, key, 1));
      ColorSupplier initializer = new ColorSupplier(20);
      this.titleBuilder$delegate = new LazyHolder(initializer);
      ProviderFunction provider = new ProviderFunction(12, this);
      this.formatterHolder$delegate = new LazyHolder(provider);
      this.textBuilder = new StringBuilder();
      Calendar currentCalendar = Calendar.getInstance();
      this.currentCalendar = currentCalendar;
   }

   // Subclass hooks: the intents returned are stored in the render params for event taps, day taps
   // and the header image.
   public abstract Intent createEventIntent(Context context, int appWidgetId);

   public abstract Intent createDayIntent(Context context, int appWidgetId);

   public abstract Intent createOpenCalendarIntent();

   // Declared final and only delegating, so subclasses cannot hook updates; all drawing happens in
   // onReceive, which calls super last and thereby still dispatches the standard update callbacks.
   @Override
   public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
   }

   @Override
   public final void onDisabled(Context context) {
      super.onDisabled(context);
   }

   // Handles every broadcast, including this provider's own navigation, day-tap and midnight
   // actions.
   @Override
   public final void onReceive(Context context, Intent intent) {
      try {
         // Null context or intent skips all drawing and leaves handling to the framework.
         if (context != null && intent != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager == null) {
               return;
            } else {
               int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
               // With no placed widgets the method returns without calling super, so standard
               // callbacks are not dispatched in that case.
               if (appWidgetIds.length == 0) {
                  return;
               } else {
                  ((ThemeApplier)((LazyValue)this.widgetManager$delegate).getValue()).applyTheme(context);
                  this.lastIntent = intent;
                  this.lastAction = intent.getAction();
                  String currentTimezone = ((TimeZoneProvider)((LazyValue)this.timezoneProvider$delegate).getValue()).getTimeZoneId();
                  this.timezone = currentTimezone;
                  RemoteViews views;
                  int appTheme;
                  // Maps the stored palette index 0 to 15 onto a theme style; the missing-key
                  // default of -1, or any other value, falls through to the dynamic-colors default
                  // theme.
                  switch (this.getPreferences().getInt("preferences_app_palette_theme", -1)) {
                     case 0:
                        appTheme = style.AppTheme0;
                        break;
                     case 1:
                        appTheme = style.AppTheme1;
                        break;
                     case 2:
                        appTheme = style.AppTheme2;
                        break;
                     case 3:
                        appTheme = style.AppTheme3;
                        break;
                     case 4:
                        appTheme = style.AppTheme4;
                        break;
                     case 5:
                        appTheme = style.AppTheme5;
                        break;
                     case 6:
                        appTheme = style.AppTheme6;
                        break;
                     case 7:
                        appTheme = style.AppTheme7;
                        break;
                     case 8:
                        appTheme = style.AppTheme8;
                        break;
                     case 9:
                        appTheme = style.AppTheme9;
                        break;
                     case 10:
                        appTheme = style.AppTheme10;
                        break;
                     case 11:
                        appTheme = style.AppTheme11;
                        break;
                     case 12:
                        appTheme = style.AppTheme12;
                        break;
                     case 13:
                        appTheme = style.AppTheme13;
                        break;
                     case 14:
                        appTheme = style.AppTheme14;
                        break;
                     case 15:
                        appTheme = style.AppTheme15;
                        break;
                     default:
                        appTheme = style.AppTheme_DynamicColors_Default;
                  }

                  // The theme must be set on the context before any RemoteViews or renderer work,
                  // so the colors resolved later come from the chosen palette.
                  context.setTheme(appTheme);
                  int count = appWidgetIds.length;

                  for (int index = 0; index < count; ++index) {
                     int widgetId = appWidgetIds[index];
                     Object resolverInstance = IconResolver.instance;
                     SharedPreferences preferences = this.getPreferences();
                     // Per-widget display settings (layout mode, day count, week number options)
                     // come from the resolver, while navigation state lives in the preferences
                     // keys below.
                     WidgetSettings settings = IconResolver.resolve(context, preferences, widgetId);
                     String lastAction = this.lastAction;
                     // A broadcast aimed at one widget only moves that widget's range.
                     if (this.lastIntent.hasExtra("appWidgetId") && this.lastIntent.getIntExtra("appWidgetId", 0) != widgetId) {
                        lastAction = null;
                     }
                     // Anchor calendar in the widget's time zone, starting at the stored start
                     // time, or at the current time when the key holds the -1 sentinel.
                     Calendar calendar = Calendar.getInstance(DesugarTimeZone.getTimeZone(this.getTimezone()));
                     long timestamp = this.getPreferences().getLong(widgetId + ".startTime", -1L);
                     if (timestamp == -1L) {
                        timestamp = System.currentTimeMillis();
                     }

                     calendar.setTimeInMillis(timestamp);
                     // Navigation works from the start of the currently displayed range rather
                     // than the raw stored time. For a seven-day widget anchored mid-week, NEXT
                     // therefore jumps to the following week start, not seven days from the stored
                     // moment.
                     timestamp = ((Calendar)this.getWeekRange(widgetId).first).getTimeInMillis();
                     if (lastAction != null) {
                        SharedPreferences.Editor editor;
                        // Each branch only writes the preferences; the displayed range is
                        // recomputed afterwards from those values, because apply updates the
                        // in-memory preferences before returning.
                        switch (lastAction) {
                           case "com.example.calendar.ACTION_MOVE_TO_NEXT":
                              // Calendar field 5 is the day of month, so with a day count of 3 and
                              // a range starting at midnight of day D, the stored start becomes
                              // midnight of D+3.
                              calendar.setTimeInMillis(timestamp);
                              calendar.add(5, this.getDayCount(widgetId));
                              editor = this.getPreferences().edit();
                              editor.putLong(widgetId + ".startTime", calendar.getTimeInMillis()).apply();
                              calendar.getTimeInMillis();
                              break;
                           case "com.example.calendar.ACTION_MOVE_TO_PREV":
                              calendar.setTimeInMillis(timestamp);
                              // Same as NEXT but moves backwards by the widget's day count, for
                              // example from day D to D-7 for a week view.
                              calendar.add(5, -this.getDayCount(widgetId));
                              editor = this.getPreferences().edit();
                              editor.putLong(widgetId + ".startTime", calendar.getTimeInMillis()).apply();
                              calendar.getTimeInMillis();
                              break;
                           case "com.example.calendar.ACTION_MOVE_TO_TODAY":
                           case "com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE":
                              // Back to the current period: forget the stored start time
                              calendar.setTimeInMillis(System.currentTimeMillis());
                              editor = this.getPreferences().edit();
                              editor.putLong(widgetId + ".startTime", -1L).apply();
                              calendar.getTimeInMillis();
                              break;
                           default:
                              break;
                        }
                     }

                     // Read after the navigation step so the title, day columns and render range
                     // reflect the start time just stored.
                     ToolbarContainer weekRange = this.getWeekRange(widgetId);
                     Intent clickIntent = new Intent();
                     clickIntent.setFlags(268484608);
                     // Opens the configure activity for this widget; the same flag values are
                     // computed below for every PendingIntent, choosing a set by SDK level 34, 31
                     // or older.
                     clickIntent.setClass(context, Class.forName((String)((LazyValue)this.configureActivityClass$delegate).getValue()));
                     clickIntent.putExtra("launchedFromWidget", true);
                     clickIntent.putExtra("appWidgetId", widgetId);
                     clickIntent.setFlags(335577088);
                     int flags = Build.VERSION.SDK_INT >= 34 ? 201326592 : (Build.VERSION.SDK_INT >= 31 ? 167772160 : 134217728);
                     // Request code is the widget ID, so each widget gets its own configure
                     // PendingIntent instead of sharing one.
                     PendingIntent configIntent = PendingIntent.getActivity(context, widgetId, clickIntent, flags);
                     Intent openIntent = this.createOpenCalendarIntent();
                     clickIntent.putExtra("launchedFromWidget", true);
                     clickIntent.putExtra("appWidgetId", widgetId);
                     clickIntent.setFlags(335577088);
                     // Opens the subclass-supplied calendar intent from the header image, with the
                     // same per-widget request code.
                     PendingIntent openIntentPending = PendingIntent.getActivity(context, widgetId, openIntent, flags);
                     StringBuilder titleBuilder = (StringBuilder)this.titleBuilder$delegate.getValue();
                     Formatter formatter = (Formatter)this.formatterHolder$delegate.getValue();
                     String packageName = context.getPackageName();
                     // The double-line layout has no separate settings button, which is why the
                     // configure intent is attached to the title instead, further down.
                     if (settings.doubleLine) {
                        views = new RemoteViews(packageName, R.layout.week_widget_double_line);
                     } else {
                        views = new RemoteViews(packageName, R.layout.week_widget);
                     }

                     // The blank placeholder body is hidden on every draw, so the day content the
                     // renderer fills in is what shows.
                     views.setViewVisibility(R.id.widget_blank_body, View.GONE);
                     StringBuilder builder = this.textBuilder;
                     builder.setLength(0);
                     Calendar end = (Calendar)weekRange.second;
                     Calendar start = (Calendar)weekRange.first;
                     int dayCount = settings.dayCount;
                     int flagsx = 24;
                     // A range within one month keeps the base flags; one crossing a month
                     // boundary switches to a second value, and one crossing a year boundary to a
                     // third, which overrides the month case. A single-day widget never changes
                     // flags.
                     if (dayCount > 1) {
                        if (start.get(2) != end.get(2)) {
                           flagsx = 65560;
                        }

                        if (start.get(1) != end.get(1)) {
                           flagsx = 524312;
                        }
                     }

                     titleBuilder.setLength(0);
                     // A single-day range formats start to start, so only one day is shown instead
                     // of start to the end at 23:59:59.
                     Formatter formattedRange = dayCount == 1 ? DateUtils.formatDateRange(context, formatter, start.getTimeInMillis(), start.getTimeInMillis(), flagsx, this.getTimezone()) : DateUtils.formatDateRange(context, formatter, start.getTimeInMillis(), end.getTimeInMillis(), flagsx, this.getTimezone());
                     String range = formattedRange.toString();
                     builder.append(range);
                     // Week number is computed from the range start in the widget's time zone
                     // using the widget's week-start and numbering settings, and is appended as,
                     // for example, " (W12)".
                     if (settings.showWeekNumber) {
                        TimeZone timeZone = DesugarTimeZone.getTimeZone(this.getTimezone());
                        Calendar calendar1 = this.currentCalendar;
                        calendar1.setTimeZone(timeZone);
                        calendar1.setTimeInMillis(start.getTimeInMillis());
                        Locale locale = WeekFormatter.locale;
                        builder.append(" (W" + WeekFormatter.getWeekNumber(settings.weekStartDay, calendar1, settings.weekNumberMode) + ")");
                     }

                     views.setTextViewText(R.id.title, builder.toString());
                     // Prev, next and today all use the widget ID as request code; they stay
                     // distinct PendingIntents because their actions differ.
                     PendingIntent prevIntent = this.getActionIntent(context, widgetId, "com.example.calendar.ACTION_MOVE_TO_PREV");
                     views.setOnClickPendingIntent(R.id.prev, prevIntent);
                     PendingIntent nextIntent = this.getActionIntent(context, widgetId, "com.example.calendar.ACTION_MOVE_TO_NEXT");
                     views.setOnClickPendingIntent(R.id.next, nextIntent);
                     PendingIntent todayIntent = this.getActionIntent(context, widgetId, "com.example.calendar.ACTION_MOVE_TO_TODAY");
                     views.setOnClickPendingIntent(R.id.today, todayIntent);
                     views.setOnClickPendingIntent(R.id.image, openIntentPending);
                     timestamp = start.getTimeInMillis();
                     // Walks one calendar through the range, one day per column, starting at the
                     // range start.
                     Calendar dayCalendar = Calendar.getInstance(DesugarTimeZone.getTimeZone(this.getTimezone()));
                     dayCalendar.setTimeInMillis(timestamp);

                     for (int i = 0; i < dayCount; ++i) {
                        // Day taps are explicit broadcasts back to this provider; the tapped day's
                        // millis are carried as the last path segment of a calendar content URI
                        // and read again below.
                        Intent intent3 = new Intent();
                        intent3.setClass(context, this.getClass());
                        intent3.setAction("com.example.calendar.ACTION_DAY_TAP");
                        intent3.putExtra("appWidgetId", widgetId);
                        Uri.Builder uriBuilder = CalendarContract.CONTENT_URI.buildUpon();
                        uriBuilder.appendPath("time");
                        ContentUris.appendId(uriBuilder, dayCalendar.getTimeInMillis());
                        intent3.setData(uriBuilder.build());
                        // Request code unique per widget and day column
                        PendingIntent pendingIntent = this.getBroadcast(context, (widgetId * 31 + i) * 961 + i, intent3);
                        // Only columns 0 to 6 have view IDs; for a day count above seven, later
                        // days still get a PendingIntent but nothing is bound to it.
                        switch (i) {
                           case 0:
                              views.setOnClickPendingIntent(R.id.zero, pendingIntent);
                              break;
                           case 1:
                              views.setOnClickPendingIntent(R.id.one, pendingIntent);
                              break;
                           case 2:
                              views.setOnClickPendingIntent(R.id.two, pendingIntent);
                              break;
                           case 3:
                              views.setOnClickPendingIntent(R.id.three, pendingIntent);
                              break;
                           case 4:
                              views.setOnClickPendingIntent(R.id.four, pendingIntent);
                              break;
                           case 5:
                              views.setOnClickPendingIntent(R.id.five, pendingIntent);
                              break;
                           case 6:
                              views.setOnClickPendingIntent(R.id.six, pendingIntent);
                              break;
                           default:
                              break;
                        }

                        CalendarUtils.advanceDay(dayCalendar);
                     }

                     if (settings.doubleLine) {
                        views.setOnClickPendingIntent(R.id.title, configIntent);
                     } else {
                        views.setOnClickPendingIntent(R.id.setting, configIntent);
                     }

                     // eventTime -1 marks no tapped day; it stays so unless the current action is
                     // a day tap.
                     WidgetRenderParams renderParams = new WidgetRenderParams();
                     renderParams.eventTime = -1L;
                     renderParams.views = views;
                     renderParams.widgetId = widgetId;
                     renderParams.range = weekRange;
                     // Range bounds are passed as millis: the start is midnight of the first day
                     // and the end is one second before the next period.
                     renderParams.rangeStart = ((Calendar)weekRange.first).getTimeInMillis();
                     renderParams.rangeEnd = ((Calendar)weekRange.second).getTimeInMillis();
                     renderParams.timezone = this.getTimezone();
                     // Broadcast that the renderer can schedule for midnight; when received it
                     // takes the same path as MOVE_TO_TODAY and resets the stored start. Request
                     // code 0 makes every widget share one PendingIntent.
                     Intent midnightIntent = new Intent("com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE");
                     midnightIntent.setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update");
                     midnightIntent.setClass(context, this.getClass());
                     PendingIntent midnightPendingIntent = this.getBroadcast(context, 0, midnightIntent);
                     renderParams.midnightPendingIntent = midnightPendingIntent;
                     Intent popupIntent = new Intent("android.intent.action.VIEW");
                     popupIntent.setClass(context, Class.forName((String)((LazyValue)this.popupEventListActivityClass$delegate).getValue()));
                     renderParams.openCalendarIntent = popupIntent;
                     renderParams.dayIntent = this.createDayIntent(context, widgetId);
                     renderParams.eventIntent = this.createEventIntent(context, widgetId);
                     String action = this.lastAction;
                     // Uses the field rather than the per-widget local, so the tapped day's time
                     // from the intent data applies while rendering each widget in this pass.
                     if (action != null && TextMatcher.containsText(action, "ACTION_DAY", false)) {
                        Intent lastIntent = this.lastIntent;
                        Uri data;
                        String seg;
                        long time;
                        if (lastIntent != null && (data = lastIntent.getData()) != null
                              && (seg = data.getLastPathSegment()) != null) {
                           // The segment is the day millis appended by the day-column intent;
                           // non-numeric data throws NumberFormatException, which leaves onReceive
                           // through the catch below.
                           time = Long.parseLong(seg);
                        } else {
                           time = -1L;
                        }

                        renderParams.eventTime = time;
                     }

                     // Without a tapped day the default event time is now.
                     long eventTime = renderParams.eventTime;
                     if (eventTime == -1L) {
                        eventTime = System.currentTimeMillis();
                     }

                     EventParams eventParams = new EventParams();
                     String durationKey = String.format("appwidget%d_event_duration", widgetId);
                     // Event duration is read per widget, with 60 as the default when unset.
                     int duration = this.getPreferences().getInt(durationKey, 60);
                     eventParams.set(duration, eventTime, this.getTimezone());
                     renderParams.eventDuration = eventParams;
                     WidgetRenderer widgetRenderer = new WidgetRenderer(context, renderParams, (ThemeProvider)((LazyValue)this.themeProvider$delegate).getValue());
                     RenderJob renderJob = new RenderJob(widgetRenderer, null);
                     // Rendering runs on the renderer's own coroutine scope, so this loop moves to
                     // the next widget without waiting for it to finish.
                     CoroutineLauncher.launch(widgetRenderer.scope, null, renderJob, 3);
                  }

                  // Called after all widgets are drawn so the standard widget callbacks still run.
                  super.onReceive(context, intent);
               }
            }
         } else {
            super.onReceive(context, intent);
         }
      } catch (Throwable throwable) {
         // Routes every failure, including the checked exception Class.forName can throw, out of
         // onReceive unchanged.
         throw rethrow(throwable);
      }
   }

   // Explicit broadcast to this provider carrying the widget ID, which onReceive uses to limit
   // navigation to that widget.
   public final PendingIntent getActionIntent(Context context, int widgetId, String action) {
      Intent intent = new Intent(context, this.getClass());
      intent.setAction(action);
      intent.putExtra("appWidgetId", widgetId);
      int flags = Build.VERSION.SDK_INT >= 34 ? 201326592 : (Build.VERSION.SDK_INT >= 31 ? 167772160 : 134217728);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, flags);
      return pendingIntent;
   }

   // Same flag choice as the other PendingIntents; the caller picks the request code, which keeps
   // PendingIntents with equal intents apart.
   public final PendingIntent getBroadcast(Context context, int requestCode, Intent intent) {
      int flags = Build.VERSION.SDK_INT >= 34 ? 201326592 : (Build.VERSION.SDK_INT >= 31 ? 167772160 : 134217728);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
      return pendingIntent;
   }

   // Valid only after onReceive has set the field; earlier calls return null.
   public final String getTimezone() {
      return this.timezone;
   }

   public final SharedPreferences getPreferences() {
      return (SharedPreferences)((LazyValue)this.preferencesProvider$delegate).getValue();
   }

   // Day span stored per widget, seven when unset; a value of 7 switches getWeekRange to
   // week-aligned mode.
   public final int getDayCount(int appWidgetId) {
      String key = String.format("appwidget%d_day_num", appWidgetId);
      return this.getPreferences().getInt(key, 7);
   }

   // Returns the displayed range as first and second calendars, anchored at the stored start time
   // or at now when none is stored.
   public final ToolbarContainer getWeekRange(int appWidgetId) {
      String timezoneId = this.getTimezone();
      TimeZone timeZone = DesugarTimeZone.getTimeZone(timezoneId);
      Calendar calendar = Calendar.getInstance(timeZone);
      long timeMillis = this.getPreferences().getLong(appWidgetId + ".startTime", -1L);
      if (timeMillis == -1L) {
         calendar.setTimeInMillis(System.currentTimeMillis());
      } else {
         calendar.setTimeInMillis(timeMillis);
      }

      long firstYmd;
      long lastYmd;
      // Week mode aligns the start to the configured first day of the week instead of starting at
      // the anchor day.
      if (this.getDayCount(appWidgetId) == 7) {
         String key = String.format("appwidget%d_start_day_of_week", appWidgetId);
         // Per-widget week start first, then the global preference, defaulting to 1; the value
         // Integer.MAX_VALUE means take the first day from a calendar in the widget's time zone.
         int weekStartDay = this.getPreferences().getInt(key, Integer.MIN_VALUE);
         if (weekStartDay == Integer.MIN_VALUE) {
            weekStartDay = this.getPreferences().getInt("preferences_first_day_of_week", 1);
         }

         if (weekStartDay == Integer.MAX_VALUE) {
            Calendar tempCal = Calendar.getInstance(DesugarTimeZone.getTimeZone(this.getTimezone()));
            weekStartDay = CalendarUtils.firstDayOfWeek(tempCal);
         }

         long startMillis = calendar.getTimeInMillis();
         SimpleDateFormat dateFormat = WeekCalculator.dateFormat;
         firstYmd = WeekCalculator.getWeekStart(weekStartDay, startMillis, this.getTimezone());
         Calendar endCal = Calendar.getInstance(DesugarTimeZone.getTimeZone(this.getTimezone()));
         endCal.setTimeInMillis(firstYmd);
         // The end is the week start plus the day count, giving the start of the following week.
         endCal.add(5, this.getDayCount(appWidgetId));
         lastYmd = endCal.getTimeInMillis();
      } else {
         // Non-week mode starts at the anchor itself. With day count 3 and an anchor at 15:00 on
         // day D, the end becomes midnight of D+3.
         firstYmd = calendar.getTimeInMillis();
         Calendar endCal = Calendar.getInstance(DesugarTimeZone.getTimeZone(this.getTimezone()));
         endCal.setTimeInMillis(firstYmd);
         int dayCount = this.getDayCount(appWidgetId);
         HashMap cache = CalendarUtils.cache;
         endCal.add(5, dayCount);
         CalendarUtils.setToMidnight(endCal);
         lastYmd = endCal.getTimeInMillis();
      }

      // The range ends one second before the following period begins
      long lastMillis = lastYmd - 1000L;
      Calendar firstDayCal = Calendar.getInstance(DesugarTimeZone.getTimeZone(this.getTimezone()));
      firstDayCal.setTimeInMillis(firstYmd);
      CalendarUtils.setToMidnight(firstDayCal);
      Calendar lastDayCal = Calendar.getInstance(DesugarTimeZone.getTimeZone(this.getTimezone()));
      lastDayCal.setTimeInMillis(lastMillis);
      return new ToolbarContainer(firstDayCal, 12, lastDayCal);
   }

   // Supplies the current dependency container so lazy lookups made through this component
   // resolve.
   @Override
   public final DependencyContainer getKoin() {
      return LazyFactory.currentKoin();
   }

   // Rethrows checked exceptions (such as from Class.forName) without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
