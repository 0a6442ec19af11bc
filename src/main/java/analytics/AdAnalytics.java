/*
 * Keeps one process-wide analytics client and a few context values (install day, install time,
 * last ad click, current view name), and attaches them to every event it logs. init must run
 * before any logging, because both log methods do nothing while the client is null. onAppLaunch is
 * the usual entry point: it calls init and then records the install time. Install day and install
 * time are set only once, and -1 means unset. The last click time is replaced on every ad click.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.TimeZone;

import app.calendar2.JulianDayUtils;
import app.theme.AppUtils;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class AdAnalytics {
   /**
    * Both permissions must be granted before the client is created. If either is missing,
    * analytics stays null and all logging is skipped.
    */
   private static final String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"};
   /**
    * A value of -1 marks an unset field, and the matching bundle key is then left out.
    */
   private static int installDay = -1;
   private static long installTime = -1L;
   private static long lastClickTime = -1L;
   private static int adClickCount = 0;
   private static String viewName = null;
   private static FirebaseAnalytics analytics;

   /**
    * daySinceInstall is today's UTC day number minus installDay, so an install on day N seen on
    * day N+3 gives 3. eventTime is whole seconds since installTime, so 90,500 ms gives 90.
    */
   public static Bundle buildEventBundle() {
      Bundle bundle = new Bundle();
      if (installDay != -1) {
         TimeZone utc = TimeZone.getTimeZone("UTC");
         bundle.putInt("daySinceInstall", JulianDayUtils.getDayNumber(Calendar.getInstance(utc)) - installDay);
      }

      if (installTime != -1L) {
         bundle.putInt("eventTime", (int)((System.currentTimeMillis() - installTime) / 1000L));
      }

      if (viewName != null) {
         bundle.putString("viewName", viewName);
      }

      return bundle;
   }

   /**
    * The click interval runs from the previous click if there was one, else from installTime; a
    * click 120 s after the last gives 120.
    */
   public static Bundle buildAdClickBundle() {
      Bundle bundle = buildEventBundle();
      if (installTime != -1L) {
         bundle.putInt("adClickTime", bundle.getInt("eventTime"));
      }

      long now = System.currentTimeMillis();
      if (lastClickTime != -1L) {
         bundle.putInt("adClickInterval", (int)((now - lastClickTime) / 1000L));
      } else if (installTime != -1L) {
         bundle.putInt("adClickInterval", (int)((now - installTime) / 1000L));
      }

      return bundle;
   }

   public static void init(Context context) {
      // Analytics is never started for this package.
      if (context.getPackageName().equals("com.example.calendar")) {
         return;
      }

      // The client is only looked up once, so repeated calls do nothing after it exists. Any
      // exception while reading the preference is ignored.
      if (analytics == null) {
         if (EasyPermissions.hasPermissions(context, REQUIRED_PERMISSIONS)) {
            analytics = FirebaseAnalytics.getInstance(context);
         }

         try {
            if (AppUtils.getPreferences(context).getBoolean("preferences_is_eea", false)) {
               analytics.setAnalyticsCollectionEnabled(false);
            }
         } catch (Exception e) {
         }
      }
   }

   public static void logAdClick() {
      if (analytics != null) {
         // The bundle is built before lastClickTime is updated, so the interval measures from the
         // previous click.
         Bundle bundle = buildAdClickBundle();
         analytics.logEvent("adClick", bundle);
         setLastClickTime(System.currentTimeMillis());
         ++adClickCount;
      }
   }

   public static void logEvent(String eventName) {
      if (analytics != null) {
         Bundle bundle = buildEventBundle();
         analytics.logEvent(eventName, bundle);
      }
   }

   public static void onAppLaunch(Context context) {
      init(context);
      setInstallTime(System.currentTimeMillis());
   }

   public static void setInstallDay(int day) {
      // Ignores -1 and any call after the first accepted value.
      if (installDay == -1 && day != -1) {
         installDay = day;
      }
   }

   public static void setInstallTime(long time) {
      if (installTime == -1L) {
         installTime = time;
      }
   }

   public static void setLastClickTime(long time) {
      lastClickTime = time;
   }

   public static void setViewName(String name) {
      viewName = name;
   }
}
