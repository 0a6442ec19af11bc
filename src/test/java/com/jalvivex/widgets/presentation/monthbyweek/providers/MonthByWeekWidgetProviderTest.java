/*
 * Drives the two-week and month-by-week widget providers as a home screen would. setUp writes an
 * event for today, binds a two-week widget through a Robolectric AppWidgetHost and sends it an
 * update. The tests then click views in the widget's rendered layout and read the paged start
 * stored in preferences under "<id>.startTime". They also check the activities started by clicks,
 * fire the scheduled midnight alarm by hand, and delete and disable the widget. send and tap both
 * end with settle, so each step's drawing has finished before the next assertion.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivex.widgets.presentation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.theme.AppUtils;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The week and month-by-week widgets as a home screen shows them, from added to removed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class MonthByWeekWidgetProviderTest {

    /**
     * The fourteen day cells in display order. Index n is the n-th day from the first shown
     * Sunday, so index 7 is the same weekday one week later.
     */
    private static final int[] CELLS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.ten, R.id.eleven, R.id.twelve, R.id.thirteen};

    /**
     * Kept as a name string and compared with the started component's class name.
     */
    private static final String MAIN = "com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Host id 1; this host allocates the widget ids bound below.
     */
    private final AppWidgetHost host = new AppWidgetHost(app, 1);
    private SharedPreferences prefs;
    private int widgetId;

    /** An event today; the calendar's first day of the week is Sunday. */
    @Before
    public void setUp() throws Exception {
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            out.write("calendar|Personal|#E53935|me@example.com\n");
            out.write("event|Personal|Dentist|" + day + " 09:00|" + day + " 10:00||\n");
        }
        Phone.setUp(events.getPath());
        prefs = AppUtils.getPreferences(app);
        // The widget added in setUp therefore gets id 1.
        shadowOf(host).setAppWidgetIdToAllocate(1);
        widgetId = addWidget(Calendar2WeekWidgetProvider4to2.class);
    }

    /**
     * Allocates an id, permits binding, binds the id to the provider and delivers an update for
     * just that id, then returns the id.
     */
    private int addWidget(Class<? extends BroadcastReceiver> provider) throws Exception {
        int id = host.allocateAppWidgetId();
        ComponentName component = new ComponentName(app, provider);
        // Without this the shadow manager refuses to bind, and the widget has no view to read.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, component);
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /** To that provider only, as the phone sends it; then the drawing on the main looper. */
    private void send(Class<? extends BroadcastReceiver> provider, Intent intent) throws Exception {
        // Makes a new provider instance with its no-argument constructor and hands it the intent
        // directly. The component is set so the intent is explicit.
        provider.getDeclaredConstructor().newInstance().onReceive(app, intent.setComponent(new ComponentName(app, provider)));
        settle();
    }

    /**
     * getViewFor returns the view Robolectric built for the widget, so clicking one of its
     * children fires that child's click intent.
     */
    private void tap(int viewId) throws Exception {
        shadowOf(manager).getViewFor(widgetId).findViewById(viewId).performClick();
        settle();
    }

    /**
     * Fifteen rounds of idling with 40 ms sleeps, about 600 ms in all, give work on other threads
     * time to post back to the main looper.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /**
     * Sets today to midnight, then moves back to this week's Sunday. On a Wednesday, DAY_OF_WEEK
     * is 4, so adding 1 − 4 moves three days back.
     */
    private static Calendar thisSunday() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
        return day;
    }

    /**
     * Returns 0 when the key is missing. The tests expect -1 once the widget is back on today.
     */
    private long startTime(int id) {
        return prefs.getLong(id + ".startTime", 0L);
    }

    @Test
    public void addedWidgetIsDrawnPagedTappedResetAtMidnightAndCleanedUpWhenRemoved() throws Exception {
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertNotNull(((ImageView) widget.findViewById(R.id.image)).getDrawable());
        String firstTitle = ((TextView) widget.findViewById(R.id.title)).getText().toString();
        // The title contains this Sunday's day of the month, the first day shown.
        assertTrue(firstTitle, firstTitle.contains(String.valueOf(thisSunday().get(Calendar.DAY_OF_MONTH))));

        // Two weeks on, then four back: the widget pages by its own two weeks.
        Calendar expected = thisSunday();
        tap(R.id.next);
        expected.add(Calendar.DAY_OF_MONTH, 14);
        // One next tap moves the stored start to 14 days after this Sunday, at midnight.
        assertEquals(expected.getTimeInMillis(), startTime(widgetId));
        tap(R.id.prev);
        tap(R.id.prev);
        // From +14 days, two prev taps give 14 − 28 = −14 days.
        expected.add(Calendar.DAY_OF_MONTH, -28);
        assertEquals(expected.getTimeInMillis(), startTime(widgetId));
        tap(R.id.today);
        assertEquals(-1L, startTime(widgetId));
        assertEquals(firstTitle, ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.title)).getText().toString());
        // The title and a day with events open the app's main screen.
        tap(R.id.title);
        assertEquals(MAIN, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // On a Thursday, DAY_OF_WEEK 5 − 1 gives cell 4, the fifth cell of the first shown week.
        int todayCell = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // Today's cell has the event, and before any tap action is set, tapping it opens the main
        // screen.
        tap(CELLS[todayCell]);
        assertEquals(MAIN, shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Today's cell, set to list the day's events: the pop-up list of that day.
        prefs.edit().putInt("appwidget" + widgetId + "_event_day_tap_action", 1).commit();
        // With tap action 1 the same cell opens the pop-up list for that day, carrying the widget
        // id and the tapped day's time.
        tap(CELLS[todayCell]);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jalvivex.vera.calendarplus.activities.PopupEventListActivity", started.getComponent().getClassName());
        assertEquals(widgetId, started.getIntExtra("appWidgetId", 0));
        Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(started.getLongExtra("selectedTime", 0));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), selected.get(Calendar.DAY_OF_YEAR));

        // The midnight alarm brings a paged widget back to today.
        prefs.edit().putLong(widgetId + ".startTime", 0L).commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sends the next scheduled alarm's pending intent directly instead of waiting for
        // midnight. The 0 written just above becomes -1 only if the alarm resets the page.
        alarms.peekNextScheduledAlarm().operation.send();
        settle();
        assertEquals(-1L, startTime(widgetId));

        // Removed, the last of its kind: the phone sends the deletion, then the provider's end.
        host.deleteAppWidgetId(widgetId);
        // Robolectric's host keeps the id bound: unbind it as the phone does.
        ReflectionHelpers.<java.util.Map<Integer, ?>>getField(shadowOf(manager), "widgetInfos").remove(widgetId);
        // The deletion for the widget's id comes first, then the disable broadcast that follows
        // once no widget of this provider remains.
        send(Calendar2WeekWidgetProvider4to2.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        send(Calendar2WeekWidgetProvider4to2.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // No preference key with either per-widget prefix may survive the removal.
        for (String key : prefs.getAll().keySet()) {
            assertFalse(key, key.startsWith("appwidget" + widgetId + "_") || key.startsWith(widgetId + "."));
        }
        // After disabling, no alarm is left scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aFreeDayTapCreatesAnEventThatDay() throws Exception {
        // The same weekday next week. That cell has no event, since the only event is today.
        int freeCell = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 7;
        tap(CELLS[freeCell]);
        Intent started = shadowOf(app).getNextStartedActivity();
        // A free day starts event creation instead, with the begin time on the tapped day.
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals("com.android.calendar.event.EditEventActivity", started.getComponent().getClassName());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(nextWeek.get(Calendar.DAY_OF_YEAR), begin.get(Calendar.DAY_OF_YEAR));
    }

    /** Without auto-advance the midnight alarm redraws the widget where the user paged it. */
    @Test
    public void midnightKeepsThePageWithoutAutoAdvance() throws Exception {
        tap(R.id.next);
        long paged = startTime(widgetId);
        prefs.edit().putBoolean("appwidget" + widgetId + "_auto_advancing_at_midnight", false).commit();
        // Fires the midnight alarm after auto-advance has been switched off for this widget.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        settle();
        // The page stored before the alarm is still there.
        assertEquals(paged, startTime(widgetId));
    }

    /** The configurable widget shows a month unless a week count is set, and pages by months. */
    @Test
    public void monthByWeekWidgetPagesByMonthOrByItsWeeks() throws Exception {
        int id = addWidget(MonthByWeekWidgetProviderImplBase.class);
        // Clicks through this widget's own view, since tap() always targets widgetId.
        shadowOf(manager).getViewFor(id).findViewById(R.id.next).performClick();
        settle();
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(startTime(id));
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(nextMonth.get(Calendar.MONTH), month.get(Calendar.MONTH));
        // Paging by month lands on the first day of the next month.
        assertEquals(1, month.get(Calendar.DAY_OF_MONTH));

        // Type 2: three weeks, paged by 21 days from the shown week's start.
        prefs.edit().putInt("appwidget" + id + "_type", 2).putLong(id + ".startTime", -1L).commit();
        shadowOf(manager).getViewFor(id).findViewById(R.id.next).performClick();
        settle();
        // With a start of -1 the shown weeks begin this Sunday, and one next tap adds 21 days.
        Calendar expected = thisSunday();
        expected.add(Calendar.DAY_OF_MONTH, 21);
        assertEquals(expected.getTimeInMillis(), startTime(id));
    }
}
