package com.jalvivex.vera.calendarplus.view;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeaderViewTest {

    private CalendarPlusActivity start() throws Exception {
        Phone.setUp(null);
        
        return Robolectric.buildActivity(CalendarPlusActivity.class).setup().get();
    }

    private static String text(CalendarPlusActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The action bar names the shown view's date; the refresh is set for the coming midnight. */
    @Test
    public void titleFollowsViewAndMidnight() throws Exception {
        CalendarPlusActivity activity = start();
        Calendar now = Calendar.getInstance();
        String month = String.format("%tB %<tY", now);
        assertEquals(month, text(activity, R.id.top_button_date));

        activity.changeView(CalendarPlusActivity.VIEW_TYPE_LIST);
        String weekday = String.format("%tA", now);
        assertEquals("Today, " + weekday, text(activity, R.id.top_button_weekday));

        // The next run is set for one second after the coming local midnight.
        shadowOf(Looper.getMainLooper()).idle();
        // The shown month view's event loads run first (posted 100 ms ahead).
        for (int i = 0; i < 5 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() < 60000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        Calendar c = Calendar.getInstance();
        long expected = (86400 - c.get(Calendar.HOUR_OF_DAY) * 3600 - c.get(Calendar.MINUTE) * 60 - c.get(Calendar.SECOND) + 1) * 1000L;
        // The refresh was set at the view's last title update, up to some seconds of loading ago.
        assertTrue(Math.abs(delay - expected) < 30000);
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_DAY);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        CalendarController.getInstance(activity).sendEvent(this, 32L, tomorrow, tomorrow, -1L, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_DAY);
        assertTrue(text(activity, R.id.top_button_weekday).startsWith("Tomorrow, "));
    }

    /** The week view shows "Week N" only when week numbers are turned on. */
    @Test
    public void weekTitleShowsWeekNumberWhenChosen() throws Exception {
        CalendarPlusActivity activity = start();
        CalendarUtils.getSharedPreferences(activity).edit().putBoolean("preferences_show_week_num", true).commit();
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_WEEK);
        int week = CalendarUtils.getWeekNumberFromTime(CalendarController.getInstance(activity).getTime(), activity);
        assertEquals("Week " + week, text(activity, R.id.top_button_weekday));
        assertTrue(text(activity, R.id.top_button_date).contains("–") || text(activity, R.id.top_button_date).contains("-"));

        // A week that ends on the month's last day names its month in full.
        CalendarUtils.getSharedPreferences(activity).edit().putInt("firstDayOfWeek", Calendar.MONDAY).commit();
        Calendar day = new java.util.GregorianCalendar(2027, Calendar.JANUARY, 27, 12, 0);
        CalendarController.getInstance(activity).sendEvent(this, 32L, day, day, -1L, 0);
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_WEEK);
        assertEquals("January 25 – 31", text(activity, R.id.top_button_date).replaceAll("\\p{Zs}", " "));
    }
}
