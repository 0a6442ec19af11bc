/*
 * Keeps a home-screen widget showing today's date and event count current. onReceive passes each
 * broadcast either to UpdateService, a JobIntentService, or to UpdateServiceCompat, a started
 * Service, depending on SDK support. Both load today's remaining events and draw one bitmap per
 * widget id from per-widget preferences and the size reported in the widget options. They attach a
 * click intent that opens the app at the current time. They then set an RTC_WAKEUP alarm for the
 * next event boundary or midnight, and its broadcast comes back here to repeat the cycle. The
 * compat service must set timeZone before getTodayEvents.
 */
package com.android.calendar.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import app.calendar2.JulianDayUtils;
import app.recurrence2.CalendarCursorMapper;
import app.theme.DensityHelper;
import app.theme.AppUtils;
import calendar.util.LogHelper;
import app.theme.SdkVersion;
import widget.TodayWidgetRenderer;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarTodayWidgetProvider extends AppWidgetProvider {

  /**
   * Holds the context from the most recent onReceive call.
   */
  protected Context lastContext = null;

  /**
   * Returns the next alarm time for the current list of widgets
   */
  private static long nextUpdateTime(long now, List<CalendarEvent> eventInfos, String
    timeZone) {
    // make sure there is always an alarm set for midnight in each time zone since we will be
    // displaying a date corresponding to whatever the current time is in that
    // time zone
    long alarmTime = getNextMidnight(timeZone);

    // make sure there really is at least one event
    if (eventInfos == null || eventInfos.size() == 0) {
      // With no events to watch, only the midnight rollover needs a refresh.
      return alarmTime;
    }

    // check if any event needs to be updated sooner than midnight
    int eventCnt = eventInfos.size();
    // Keeps the earliest of midnight, the start of any event not yet begun and the end of any
    // event in progress, and skips ended events; for example, at 10:00 events 9:00–11:00 and
    // 14:00–15:00 give 11:00.
    for (int ii = 0; ii < eventCnt; ii++) {
      CalendarEvent event = eventInfos.get(ii);
      long begin = event.getBegin();
      long end = event.getEnd();
      if (now < begin) {
        alarmTime = Math.min(alarmTime, begin);
      } else if (now < end) {
        alarmTime = Math.min(alarmTime, end);
      }
    }
    return alarmTime;
  }

  /**
   * Compute the appropriate widget height.
   * 1. Return <code>dp</code> converted to pixels when allowed.
   * 2. If <code>dp</code> is too large in pixels, return <code>dp</code>.
   */
  public static int computeWidgetHeight(Context context, int dp, boolean swapWidthAndHeight) {
    int widgetHeight = DensityHelper.dpToPx(context, dp);
    if (swapWidthAndHeight) {
      int height = context.getResources().getDisplayMetrics().heightPixels;
      // Integer division returns dp only when the pixel size is at least twice the screen height;
      // for example, 300 dp at density 3 is 900 px, and 900/400 = 2 > 1 on a 400-px screen returns
      // 300, while a 1920-px screen returns 900.
      return (height != 0 && (widgetHeight / height) > 1) ? dp : widgetHeight;
    } else {
      int width = context.getResources().getDisplayMetrics().widthPixels;
      int height = context.getResources().getDisplayMetrics().heightPixels;
      // Without swapping, the longer screen side is the bound, so the limit is the same in either
      // orientation.
      width = height > width ? height : width;
      return (width != 0 && (widgetHeight / width) > 1) ? dp : widgetHeight;
    }
  }

  /**
   * Compute the appropriate widget width.
   * 1. Return <code>dp</code> converted to pixels when allowed.
   * 2. If <code>dp</code> is too large in pixels, return <code>dp</code>.
   */
  public static int computeWidgetWidth(Context context, int dp, boolean swapWidthAndHeight) {
    int widgetWidth = DensityHelper.dpToPx(context, dp);
    if (swapWidthAndHeight) {
      int width = context.getResources().getDisplayMetrics().widthPixels;
      return (width != 0 && (widgetWidth / width) > 1) ? dp : widgetWidth;
    } else {
      int width = context.getResources().getDisplayMetrics().widthPixels;
      int height = context.getResources().getDisplayMetrics().heightPixels;
      // Without swapping, the shorter screen side is the bound; the swapped branch compares
      // against the current screen width, with the same at-least-twice integer test as for height.
      width = width < height ? width : height;
      return (width != 0 && (widgetWidth / width) > 1) ? dp : widgetWidth;
    }
  }

  public static int getDefaultWidgetHeight(Context context) {
    // 40 dp converted to pixels is the size used when no widget options are available.
    return DensityHelper.dpToPx(context, 40);
  }

  public static int getWidgetHeight(Context context, int appWidgetId) {
    if (SdkVersion.supportsWidgetOptions()) {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      Bundle options = manager.getAppWidgetOptions(appWidgetId);
      int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
      int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
      if (LogHelper.isLoggable()) {
        String logmsg = "maxHeight==" + String.valueOf(maxHeight);
        logmsg = "minHeight==" + String.valueOf(minHeight);
      }
      // A zero option means the host reported no size, so the fixed default is used.
      if (minHeight == 0 || maxHeight == 0) {
        return getDefaultWidgetHeight(context);
      } else {
        // In landscape the reported minimum height is checked against the screen height; in
        // portrait the maximum height is checked against the longer screen side.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          return computeWidgetHeight(context, minHeight, true);
        } else {
          return computeWidgetHeight(context, maxHeight, false);
        }
      }
    } else {
      return getDefaultWidgetHeight(context);
    }
  }

  /**
   * Returns the earlier of the next midnight in the device's default zone and in the given zone,
   * so the shown date flips at whichever comes first. Day-of-month + 1 relies on Calendar's
   * lenient rollover; for example, 31 January becomes 1 February.
   */
  private static long getNextMidnight(String timeZone) {
    Calendar midnight = Calendar.getInstance();
    midnight.setTimeInMillis(System.currentTimeMillis());
    midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH),
      midnight.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
    midnight.set(Calendar.MILLISECOND, 0);

    long midnightDeviceTz = midnight.getTimeInMillis();

    // Also calculate midnight in the home tz
    Calendar homeMidnight = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    homeMidnight.setTimeInMillis(System.currentTimeMillis());
    homeMidnight.set(homeMidnight.get(Calendar.YEAR), homeMidnight.get(Calendar.MONTH),
      homeMidnight.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
    homeMidnight.set(Calendar.MILLISECOND, 0);

    long midnightHomeTz = homeMidnight.getTimeInMillis();

    return Math.min(midnightDeviceTz, midnightHomeTz);
  }

  /**
   * The same action, data, type and request code 0 each time give an equal PendingIntent, so the
   * services' am.cancel removes the alarm set on the previous pass before a new one is set.
   */
  static PendingIntent createUpdatePendingIntent(Context context) {
    Intent intent = new Intent(AppUtils.getWidgetUpdateAction(context));
    intent.setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update");

    if (SdkVersion.isJobServiceSupported()) {
      // Where jobs are supported, the broadcast is made explicit so it reaches this provider
      // directly.
      intent.setClass(context, CalendarTodayWidgetProvider.class);
    }

    PendingIntent pending = PendingIntent.getBroadcast(context, 0 /* no requestCode */,
      intent, PendingIntent.FLAG_MUTABLE);
    return pending;
  }

  public static int getDefaultWidgetWidth(Context context) {
    return DensityHelper.dpToPx(context, 40);
  }

  public static int getWidgetWidth(Context context, int appWidgetId) {
    if (SdkVersion.supportsWidgetOptions()) {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      Bundle options = manager.getAppWidgetOptions(appWidgetId);
      int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
      int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
      LogHelper.isLoggable();

      if (minWidth == 0 || maxWidth == 0) {
        return getDefaultWidgetWidth(context);
      } else {
        // In landscape the maximum width is checked against the screen width; in portrait the
        // minimum width is checked against the shorter screen side. A zero option falls back to
        // the 40 dp default.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          return computeWidgetWidth(context, maxWidth, true);
        } else {
          return computeWidgetWidth(context, minWidth, false);
        }
      }
    } else {
      return getDefaultWidgetWidth(context);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);

    lastContext = context;

    // Job id 200 queues the received intent for UpdateService and also asks
    // CalendarContentProviderChangeReceiver to schedule its job. The older path starts
    // UpdateServiceCompat with a fresh intent, so nothing from the broadcast is carried over.
    if (SdkVersion.isJobServiceSupported()) {
      JobIntentService.enqueueWork(context, UpdateService.class, 200, intent);
      CalendarContentProviderChangeReceiver.scheduleJob(context);
    } else {
      Intent updateIntent = new Intent(context, UpdateServiceCompat.class);
      context.startService(updateIntent);
    }
  }

  /*
   * Loads today's events and draws an updated version of the widget
   */
  public static class UpdateService extends JobIntentService {
    /**
     * onHandleWork runs off the main thread, so the events are queried there and the widget update
     * is posted to the main looper.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by getTodayEvents and again by updateWidgets, so the query, the date shown and the
     * alarm all use the zone read at that time.
     */
    String timeZone = null;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
      ComponentName widgetComponent = getWidgetComponent(this);
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
      // With no placed widgets, no query is made and no new alarm is set, so updates stop until
      // another broadcast arrives.
      if (appWidgetIds.length == 0) {
        return;
      }

      // Assigned once so the posted Runnable can capture it.
      List<CalendarEvent> finalEvents = getTodayEvents(this);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          updateWidgets(finalEvents);
        }
      });
    }

    private void updateWidgets(List<CalendarEvent> eventInfos) {
      ComponentName widgetComponent = getWidgetComponent(this);
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

      timeZone = Time.getCurrentTimezone();

      // A null or empty list counts as zero events; this count and the day of month are what the
      // renderer draws.
      int num = 0;
      if (eventInfos != null && eventInfos.size() != 0) {
        num = eventInfos.size();
      }

      RemoteViews views;

      for (int appWidgetId : appWidgetIds) {
        views = new RemoteViews(
          getPackageName(), R.layout.calendar_today_widget_advanced);

        views.setViewVisibility(R.id.loading, View.GONE);

        long currentTime = System.currentTimeMillis();
        Calendar currentTimeTz = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        currentTimeTz.setTimeInMillis(currentTime);
        int date = currentTimeTz.get(Calendar.DAY_OF_MONTH);

        TodayWidgetRenderer todayCalendarRenderer = new TodayWidgetRenderer();

        // Keys are built per widget id; for example, id 7 gives "appwidget7_today_scale". The
        // defaults are 80 percent for scale and bubble size, 0 for offset and 0 for stored alpha.
        String desiredWidthKey = String.format("appwidget%d_today_scale", appWidgetId);
        String bubbleScaleKey = String.format("appwidget%d_today_bubble_scale", appWidgetId);
        String offsetKey = String.format("appwidget%d_today_y_offset", appWidgetId);
        String alphaKey = String.format("appwidget%d_today_widget_alpha", appWidgetId);
        SharedPreferences widgetPrefs = CalendarUtils.getSharedPreferences(this);
        int desiredWidth = widgetPrefs.getInt(desiredWidthKey, 80);
        int desiredBubbleScale = widgetPrefs.getInt(bubbleScaleKey, 80);
        int offsetY = widgetPrefs.getInt(offsetKey, 0);
        int alpha = widgetPrefs.getInt(alphaKey, 0);

        // The stored value is transparency, so 255 minus it is the opacity passed to setAlpha: the
        // default 0 gives fully opaque, and a stored 55 gives 200.
        alpha = 255 - alpha;

        todayCalendarRenderer.scalePercent = desiredWidth;
        todayCalendarRenderer.sizePercent = desiredBubbleScale;
        todayCalendarRenderer.offsetY = offsetY;

        int widgetWidth = getWidgetWidth(this, appWidgetId);
        int widgetHeight = getWidgetHeight(this, appWidgetId);

        // Sized from the widget options so the drawing fills the host's cell; ARGB_8888 keeps an
        // alpha channel so the transparent background survives.
        Bitmap b = Bitmap.createBitmap(widgetWidth, widgetHeight,
          Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // make the background transparent
        c.drawColor(Color.TRANSPARENT);
        todayCalendarRenderer.draw(this, c, widgetWidth, widgetHeight, num, date);
        views.setImageViewBitmap(R.id.calendar, b);

        views.setInt(R.id.calendar, "setAlpha", alpha);

        // Clicking event info opens today's view
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        PendingIntent pendingIntent;
        launchIntent.setClass(this, CalendarPlusActivity.class);
        // The data URI carries the current time in milliseconds, so the activity opens at the
        // moment the widget was drawn.
        launchIntent.setData(Uri.parse("content://com.android.calendar/time/" + currentTime));

        pendingIntent = PendingIntent.getActivity(this, 0 , launchIntent, PendingIntent.FLAG_MUTABLE);

        views.setOnClickPendingIntent(R.id.calendar, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Uses the same currentTime and zone as the rendered date, so the alarm lines up with what
        // is shown.
        long alarmTime = nextUpdateTime(currentTime, eventInfos, timeZone);

        long now = System.currentTimeMillis();
        // If the chosen time has already passed by now, the fallback is six hours after
        // currentTime, so an alarm is never set in the past.
        if (alarmTime < now) {
          alarmTime = currentTime + DateUtils.HOUR_IN_MILLIS * 6;
        }

        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = CalendarTodayWidgetProvider.
          createUpdatePendingIntent(this);
        // Every pass cancels and resets the same PendingIntent, so only one alarm is pending at a
        // time, the one set for the last widget id.
        am.cancel(pending);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pending);
      }
    }

    ComponentName getWidgetComponent(Context context) {
      return new ComponentName(context, CalendarTodayWidgetProvider.class);
    }

    /**
     * Queries from now until one second before the end of the current day, computed as one day
     * past the normalized day minus a second, in the current default zone.
     */
    protected List<CalendarEvent> getTodayEvents(Context context) {
      timeZone = Time.getCurrentTimezone();
      Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
      startCalendar.setTimeInMillis(System.currentTimeMillis());

      /* events until the end of today */
      Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
      endCalendar.setTimeInMillis(System.currentTimeMillis());
      endCalendar = JulianDayUtils.normalizeDay(endCalendar);
      endCalendar.set(Calendar.DAY_OF_MONTH, (endCalendar.get(Calendar.DAY_OF_MONTH) + 1));
      long startMillis = startCalendar.getTimeInMillis();
      long endMillis = endCalendar.getTimeInMillis() - 1 * DateUtils.SECOND_IN_MILLIS;

      SharedPreferences sharedPrefs = CalendarUtils.getSharedPreferences(this);
      boolean hideDeclined = sharedPrefs.getBoolean("preferences_hide_declined", false);
      List<CalendarEvent> eventInfos =
        CalendarCursorMapper.getEventsInRange(context, startMillis, endMillis,
        timeZone, hideDeclined);

      // Keeps all-day events and events ending at or after now. When none pass, this returns null
      // even though the query had rows, and callers treat null as zero events.
      if (eventInfos != null && eventInfos.size() > 0) {
        int size = eventInfos.size();
        List<CalendarEvent> filteredEvents = null;

        for (int i = 0; i < size; i++) {
          CalendarEvent event = eventInfos.get(i);
          if (event.isAllday() || event.getEnd() >= startMillis) {
            if (filteredEvents == null)
              filteredEvents = new ArrayList<CalendarEvent>();
            filteredEvents.add(event);
          }
        }
        return filteredEvents;
      }
      return eventInfos;
    }
  }

  /**
   * The pre-job path does all of its work synchronously inside onStart and stops itself when done.
   */
  public static class UpdateServiceCompat extends Service {
    String timeZone = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }

    ComponentName getWidgetComponent(Context context) {
      return new ComponentName(context, CalendarTodayWidgetProvider.class);
    }

    protected List<CalendarEvent> getTodayEvents(Context context) {
      // Reads the timeZone field, which onStart must set before calling this.
      Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
      startCalendar.setTimeInMillis(System.currentTimeMillis());

      /* events until the end of today */
      Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
      endCalendar.setTimeInMillis(System.currentTimeMillis());
      endCalendar = JulianDayUtils.normalizeDay(endCalendar);
      endCalendar.set(Calendar.DAY_OF_MONTH, (endCalendar.get(Calendar.DAY_OF_MONTH) + 1));
      long startMillis = startCalendar.getTimeInMillis();
      long endMillis = endCalendar.getTimeInMillis() - 1 * DateUtils.SECOND_IN_MILLIS;

      SharedPreferences sharedPrefs = CalendarUtils.getSharedPreferences(this);
      boolean hideDeclined = sharedPrefs.getBoolean("preferences_hide_declined", false);
      List<CalendarEvent> eventInfos =
        CalendarCursorMapper.getEventsInRange(context, startMillis, endMillis,
          timeZone, hideDeclined);

      if (eventInfos != null && eventInfos.size() > 0) {
        int size = eventInfos.size();
        List<CalendarEvent> filteredEvents = null;

        for (int i = 0; i < size; i++) {
          CalendarEvent event = eventInfos.get(i);
          if (event.isAllday() || event.getEnd() >= startMillis) {
            if (filteredEvents == null)
              filteredEvents = new ArrayList<CalendarEvent>();
            filteredEvents.add(event);
          }
        }
        return filteredEvents;
      }
      return eventInfos;
    }

    @Override
    public void onStart(Intent intent, int startId) {
      super.onStart(intent, startId);

      ComponentName widgetComponent = getWidgetComponent(this);
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
      // With no widgets, the service stops at once without querying or setting an alarm.
      if (appWidgetIds.length == 0) {
        stopSelf();
        return;
      }

      // Must come before getTodayEvents, which builds its calendars from this field.
      timeZone = Time.getCurrentTimezone();

      List<CalendarEvent> eventInfos = getTodayEvents(this);;

      int num = 0;
      if (eventInfos != null && eventInfos.size() != 0) {
        num = eventInfos.size();
      }

      RemoteViews views;

      for (int appWidgetId : appWidgetIds) {
        views = new RemoteViews(
          getPackageName(), R.layout.calendar_today_widget_advanced);

        views.setViewVisibility(R.id.loading, View.GONE);

        long currentTime = System.currentTimeMillis();
        Calendar currentTimeTz = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        currentTimeTz.setTimeInMillis(currentTime);
        int date = currentTimeTz.get(Calendar.DAY_OF_MONTH);

        TodayWidgetRenderer todayCalendarRenderer = new TodayWidgetRenderer();

        String desiredWidthKey = String.format("appwidget%d_today_scale", appWidgetId);
        String bubbleScaleKey = String.format("appwidget%d_today_bubble_scale", appWidgetId);
        // No y-offset key is read here, unlike in UpdateService, so the renderer's offsetY keeps
        // whatever default it has.
        String alphaKey = String.format("appwidget%d_today_widget_alpha", appWidgetId);
        SharedPreferences widgetPrefs = CalendarUtils.getSharedPreferences(this);
        int desiredWidth = widgetPrefs.getInt(desiredWidthKey, 80);
        int desiredBubbleScale = widgetPrefs.getInt(bubbleScaleKey, 80);
        int alpha = widgetPrefs.getInt(alphaKey, 0);

        alpha = 255 - alpha;

        todayCalendarRenderer.scalePercent = desiredWidth;
        todayCalendarRenderer.sizePercent = desiredBubbleScale;

        int widgetWidth = getWidgetWidth(this, appWidgetId);
        int widgetHeight = getWidgetHeight(this, appWidgetId);

        Bitmap b = Bitmap.createBitmap(widgetWidth, widgetHeight,
          Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // make the background transparent
        c.drawColor(Color.TRANSPARENT);
        todayCalendarRenderer.draw(this, c, widgetWidth, widgetHeight, num, date);
        views.setImageViewBitmap(R.id.calendar, b);

        views.setInt(R.id.calendar, "setAlpha", alpha);

        // Clicking event info opens today's view
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        PendingIntent pendingIntent;
        launchIntent.setClass(this, CalendarPlusActivity.class);
        launchIntent.setData(Uri.parse("content://com.android.calendar/time/" + currentTime));

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's contents
        // instead of keeping the old ones.
        pendingIntent = PendingIntent.getActivity(this, 0 , launchIntent,
          (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));


        views.setOnClickPendingIntent(R.id.calendar, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        long alarmTime = nextUpdateTime(currentTime, eventInfos, timeZone);;

        long now = System.currentTimeMillis();
        if (alarmTime < now) {
          alarmTime = currentTime + DateUtils.HOUR_IN_MILLIS * 6;
        }

        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = CalendarTodayWidgetProvider.
          createUpdatePendingIntent(this);
        am.cancel(pending);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pending);
      }
      // Stopping with startId ends the service only if no newer start request has arrived
      // meanwhile.
      stopSelf(startId);
    }
  }
}
