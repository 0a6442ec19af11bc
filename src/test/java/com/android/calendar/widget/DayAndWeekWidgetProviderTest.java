/*
 * Drives the day-and-week widget provider through a recording AppWidgetManager. Each test binds
 * one widget id, delivers an update broadcast straight to a provider instance, and waits for the
 * background render before it reads the drawn views back. Clicks on those views stand in for taps
 * on the home screen. Started activities, scheduled alarms and stored preferences then show what
 * each tap or alarm did. Every expected week, day and midnight is computed from the current clock,
 * so the checks hold whenever the suite runs.
 */
package com.android.calendar.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivex.calendar.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.theme.AppUtils;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day-and-week widget as a home screen shows it: drawn, paged, tapped, refreshed at midnight. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DayAndWeekWidgetProviderTest {

    /**
     * JUnit builds a new instance for each test, so these fields start fresh every time; manager's
     * shadow records the views the provider pushes for the id.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private int widgetId;

    /** Two overlapping events today, none tomorrow. */
    @Before
    public void setUp() throws Exception {
        // The date is formatted with Locale.US so its digits stay ASCII whatever the default
        // locale is, and the file is closed before Phone.setUp receives its path.
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            out.write("calendar|Personal|#E53935|me@example.com\n");
            // Dentist 09:00-10:00 and Standup 09:30-10:30 overlap by half an hour, both today.
            // Nothing is written for tomorrow, and the free-day test relies on that.
            out.write("event|Personal|Dentist|" + day + " 09:00|" + day + " 10:00||\n");
            out.write("event|Personal|Standup|" + day + " 09:30|" + day + " 10:30||\n");
        }
        Phone.setUp(events.getPath());
        widgetId = new AppWidgetHost(app, 1).allocateAppWidgetId();
        // This flag must be set before the bind call on the next line, which only binds while it
        // is set.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, DayAndWeekWidgetProvider4to4.class));
    }

    /**
     * Names only this widget id in the update and then settles, so the posted render has finished
     * before any assertion reads the view.
     */
    private void update() throws InterruptedException {
        new DayAndWeekWidgetProvider4to4().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, DayAndWeekWidgetProvider4to4.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        settle();
    }

    /** The provider posts the render, which loads the events on a background task. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds of idling the main looper with 40 ms sleeps give the background load
        // about 600 ms to post its result. One idle alone could run before that result exists.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    private View widget() {
        return shadowOf(manager).getViewFor(widgetId);
    }

    private String title() {
        return ((TextView) widget().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Moves today back to its week's Sunday and then forward by whole weeks, keeping the time of
     * day. On a Wednesday (DAY_OF_WEEK 4), weeksAhead 1 adds 7 - 3 = 4 days, the next Sunday;
     * weeksAhead -1 adds -7 - 3 = -10.
     */
    private static Calendar weekStart(int weeksAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 7 * weeksAhead - (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
        return day;
    }

    /**
     * Only checks that the numbers of the first and seventh days appear somewhere in the title. A
     * week from the 28th to the 3rd needs "28" and "3"; month names and order are not checked.
     */
    private static boolean showsWeekOf(String title, Calendar start) {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 6);
        return title.contains(String.valueOf(start.get(Calendar.DAY_OF_MONTH)))
                && title.contains(String.valueOf(end.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void drawsTheWeekPagesAndOpensTheTappedDayAndRefreshesAtMidnight() throws Exception {
        update();
        // The title is passed as the assertion message, so a failure shows what was drawn.
        assertTrue(title(), showsWeekOf(title(), weekStart(0)));
        assertNotNull(((ImageView) widget().findViewById(R.id.image)).getDrawable());

        // Next pages one week ahead of the Sunday-based range, and today brings the range back to
        // the week that holds today.
        widget().findViewById(R.id.next).performClick();
        settle();
        assertTrue(title(), showsWeekOf(title(), weekStart(1)));
        widget().findViewById(R.id.today).performClick();
        settle();
        assertTrue(title(), showsWeekOf(title(), weekStart(0)));

        // Today's column: the day view of the app at that day.
        int[] days = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six};
        Calendar today = Calendar.getInstance();
        // With seven columns starting on Sunday, today's column index is DAY_OF_WEEK minus SUNDAY.
        // On a Thursday (5) this taps R.id.four, a column with today's events, which opens the day
        // view.
        widget().findViewById(days[today.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]).performClick();
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity", started.getComponent().getClassName());
        Calendar shown = Calendar.getInstance();
        // Only the day of year is compared, so the time carried within that day is left free.
        shown.setTimeInMillis(started.getLongExtra("selectedTime", 0));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));

        // The midnight alarm takes a paged widget back to the current week.
        widget().findViewById(R.id.prev).performClick();
        // Paging back first makes the widget show last week, so the alarm's effect shows up as a
        // return to the current week.
        settle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Whole seconds are compared because midnight keeps the current milliseconds; only hour,
        // minute and second were reset.
        assertEquals(midnight.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        assertTrue(showsWeekOf(title(), weekStart(-1)));
        // Sending the alarm's PendingIntent stands in for the alarm firing at midnight.
        alarm.operation.send();
        settle();
        assertTrue(title(), showsWeekOf(title(), weekStart(0)));
    }

    /** A free day's column creates an event on that day; a busy one opens it. */
    @Test
    public void aTapOnAFreeDayCreatesAnEventThere() throws Exception {
        // Two days: the range starts today, so column one is tomorrow, which the setup leaves
        // without events.
        AppUtils.getPreferences(app).edit().putInt("appwidget" + widgetId + "_day_num", 2).commit();
        update();
        widget().findViewById(R.id.one).performClick();
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals("com.android.calendar.event.EditEventActivity", started.getComponent().getClassName());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(started.getLongExtra("beginTime", 0));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), begin.get(Calendar.DAY_OF_YEAR));
        // Only requires the end to come after the begin; no length is fixed.
        assertTrue(started.getLongExtra("endTime", 0) > begin.getTimeInMillis());
    }

    /** A count other than 7 starts the range on the shown day, not the week start, and hides the other columns. */
    @Test
    public void threeDaysStartTodayAndPageByThree() throws Exception {
        AppUtils.getPreferences(app).edit().putInt("appwidget" + widgetId + "_day_num", 3).commit();
        update();
        Calendar day = Calendar.getInstance();
        // The range starts on today, so today's day number must appear in the title.
        assertTrue(title(), title().contains(String.valueOf(day.get(Calendar.DAY_OF_MONTH))));
        assertEquals(View.VISIBLE, widget().findViewById(R.id.two).getVisibility());
        // With three columns, column two (the third) stays visible and column three (the fourth)
        // is gone.
        assertEquals(View.GONE, widget().findViewById(R.id.three).getVisibility());

        widget().findViewById(R.id.next).performClick();
        settle();
        day.add(Calendar.DAY_OF_MONTH, 3);
        Calendar stored = Calendar.getInstance();
        // Paging stores the new range start under "<id>.startTime"; -1 is only the fallback read
        // when nothing was stored.
        stored.setTimeInMillis(AppUtils.getPreferences(app).getLong(widgetId + ".startTime", -1));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR));
        // The stored start is three days ahead at hour 0, the start of that day.
        assertEquals(0, stored.get(Calendar.HOUR_OF_DAY));
    }
}
