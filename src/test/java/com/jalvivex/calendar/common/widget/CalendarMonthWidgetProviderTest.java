/*
 * Binds month widgets of several sizes, delivers each its update broadcast directly, and reads
 * back the title, the grid, the alarm the update schedules and the activities that day-cell clicks
 * start. Tests write per-widget preferences keyed "appwidget<id>_..." or "<id>.startTime" before a
 * click or an alarm to change what the next render or tap does. The grid is addressed through 42
 * cell ids, six weeks from the Sunday of the month's first week. Every expected month, day and
 * midnight is computed from the current clock.
 */
package com.jalvivex.calendar.common.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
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

/** The month widgets as a home screen shows them: drawn, paged, tapped, refreshed at midnight. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CalendarMonthWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private int widgetId;

    /** An event today and a free day: the 3rd of next month when today is not, else the 4th. */
    @Before
    public void setUp() throws Exception {
        Calendar today = Calendar.getInstance();
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.getTime());
            out.write("calendar|Personal|#E53935|me@example.com\n");
            out.write("event|Personal|Dentist|" + day + " 09:00|" + day + " 10:00||\n");
        }
        Phone.setUp(events.getPath());
        // The 4x4 widget bound here is the one every test reads through widget() and title().
        widgetId = addWidget(CalendarMonthWidgetProvider4to4.class);
    }

    /**
     * Allocates and binds an id for the given provider class, creates the provider through its
     * no-argument constructor and sends it an update naming only that id. Settling before
     * returning means the caller already sees the first render.
     */
    private int addWidget(Class<?> provider) throws Exception {
        int id = new AppWidgetHost(app, 1).allocateAppWidgetId();
        ComponentName component = new ComponentName(app, provider);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(id, component);
        // To that provider only, as the phone sends it.
        ((BroadcastReceiver) provider.getDeclaredConstructor().newInstance()).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        settle();
        return id;
    }

    /** The update draws on a background task and finishes on the main looper. */
    private static void settle() throws InterruptedException {
        // About 600 ms in all: fifteen rounds of idling the main looper with 40 ms sleeps.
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
     * Uses the default locale's month name and a four-digit year; titles are compared with it in
     * full, not by substring.
     */
    private static String monthTitle(Calendar month) {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime());
    }

    @Test
    public void drawsTheMonthGridAndSetsTheMidnightRefresh() {
        assertEquals(monthTitle(Calendar.getInstance()), title());
        assertNotNull(((ImageView) widget().findViewById(R.id.image)).getDrawable());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Whole seconds are compared because midnight keeps the current milliseconds.
        assertEquals(midnight.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        // The saved intent shows that the alarm carries the midnight update action to the 4x4
        // provider class.
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppUtils.getMidnightUpdateAction(), refresh.getAction());
        assertEquals(CalendarMonthWidgetProvider4to4.class.getName(), refresh.getComponent().getClassName());
    }

    @Test
    public void midnightAlarmRedrawsTheWidget() throws Exception {
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // A start one year back is stored before the alarm fires, so the expected title after the
        // redraw is that month, read from the stored start.
        AppUtils.getPreferences(app).edit().putLong(widgetId + ".startTime", lastYear.getTimeInMillis()).commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        alarms.peekNextScheduledAlarm().operation.send();
        settle();
        assertEquals(monthTitle(lastYear), title());
    }

    @Test
    public void nextPreviousAndTodayPageTheMonths() throws Exception {
        Calendar month = Calendar.getInstance();
        // Pinned to the 1st, so adding months always moves from a fixed day of the month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        widget().findViewById(R.id.next).performClick();
        settle();
        month.add(Calendar.MONTH, 1);
        assertEquals(monthTitle(month), title());

        widget().findViewById(R.id.prev).performClick();
        settle();
        widget().findViewById(R.id.prev).performClick();
        settle();
        // One press of next followed by two of prev lands one month before the current one.
        month.add(Calendar.MONTH, -2);
        assertEquals(monthTitle(month), title());

        widget().findViewById(R.id.today).performClick();
        settle();
        assertEquals(monthTitle(Calendar.getInstance()), title());
        // Today leaves -1 under the startTime key rather than a date.
        assertEquals(-1L, AppUtils.getPreferences(app).getLong(widgetId + ".startTime", 0L));
    }

    /** The cell of a day in the grid: the grid starts on the Sunday of the month's first week. */
    private View cellOf(Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Adds the 1st's offset from Sunday to the day minus one. For a month whose 1st is a
        // Tuesday (DAY_OF_WEEK 3) the offset is 2, so the 10th maps to 2 + 10 - 1 = 11,
        // R.id.eleven.
        int index = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
        return widget().findViewById(cellIds()[index]);
    }

    private static int[] cellIds() {
        // 42 ids, six rows of seven, in grid order starting from R.id.zero.
        return new int[]{R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.nine, R.id.ten, R.id.eleven, R.id.twelve, R.id.thirteen,
                R.id.fourteen, R.id.fifteen, R.id.sixteen, R.id.seventeen, R.id.eighteen, R.id.nineteen, R.id.twenty,
                R.id.twentyone, R.id.twentytwo, R.id.twentythree, R.id.twentyfour, R.id.twentyfive, R.id.twentysix,
                R.id.twentyseven, R.id.twentyeight, R.id.twentynine, R.id.thirty, R.id.thirtyone, R.id.thirtytwo,
                R.id.thirtythree, R.id.thirtyfour, R.id.thirtyfive, R.id.thirtysix, R.id.thirtyseven,
                R.id.thirtyeight, R.id.thirtynine, R.id.forty, R.id.fortyone};
    }

    @Test
    public void tapOnAFreeDayCreatesAnEventThatDay() throws Exception {
        Calendar free = Calendar.getInstance();
        // Picks the 3rd or the 4th, whichever is not today, so the tapped cell has no event.
        free.set(Calendar.DAY_OF_MONTH, free.get(Calendar.DAY_OF_MONTH) == 3 ? 4 : 3);
        cellOf(free).performClick();
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals("com.android.calendar.event.EditEventActivity", started.getComponent().getClassName());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // Only the day of month is compared, since the chosen day lies in the current month.
        assertEquals(free.get(Calendar.DAY_OF_MONTH), begin.get(Calendar.DAY_OF_MONTH));
        assertTrue(started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) > begin.getTimeInMillis());
    }

    @Test
    public void tapOnADayWithEventsOpensTheAppOrThePopUpListAsSet() throws Exception {
        // Today's cell holds the Dentist event, so with the default tap action the tap views that
        // day in the main activity.
        cellOf(Calendar.getInstance()).performClick();
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(started.getLongExtra("selectedTime", 0));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));

        // Setting the tap action to 1 sends the same tap to the pop-up list instead, and the
        // list's intent carries the widget id.
        AppUtils.getPreferences(app).edit().putInt("appwidget" + widgetId + "_event_day_tap_action", 1).commit();
        cellOf(Calendar.getInstance()).performClick();
        settle();
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jalvivex.vera.calendarplus.activities.PopupEventListActivity", started.getComponent().getClassName());
        assertEquals(widgetId, started.getIntExtra("appWidgetId", 0));
    }

    @Test
    public void everySizeDrawsItsOwnWidget() throws Exception {
        // The 3x3, 4x5, 5x5, 5x6 and 6x4 providers each get their own id on top of the 4x4 one
        // from setUp; a missing view names the class that failed.
        for (Class<?> provider : new Class<?>[]{CalendarMonthWidgetProvider3to3.class, CalendarMonthWidgetProvider4to5.class,
                CalendarMonthWidgetProvider5to5.class, CalendarMonthWidgetProvider5to6.class, CalendarMonthWidgetProvider6to4.class}) {
            int id = addWidget(provider);
            assertNotNull(provider.getSimpleName(), shadowOf(manager).getViewFor(id));
        }
    }

    /** With only the hours from 10:00 shown, the 09:00-10:00 event leaves today free. */
    @Test
    public void eventsOutsideTheVisibleHoursLeaveTheDayFree() throws Exception {
        // Showing hours from 10 onward leaves the 09:00-10:00 event outside the shown range, so a
        // tap on today opens an insert.
        AppUtils.getPreferences(app).edit().putBoolean("appwidget" + widgetId + "_show_visible_hours_only", true)
                .putInt("appwidget" + widgetId + "_start_hour", 10).commit();
        cellOf(Calendar.getInstance()).performClick();
        settle();
        assertEquals(Intent.ACTION_INSERT, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Type 1 shows two weeks from the current one, with weekends hidden; the widget still draws. */
    @Test
    public void twoWeeksWithoutWeekendsDraws() throws Exception {
        AppUtils.getPreferences(app).edit().putInt("appwidget" + widgetId + "_type", 1)
                .putBoolean("appwidget" + widgetId + "_show_saturday", false)
                .putBoolean("appwidget" + widgetId + "_show_sunday", false).commit();
        // The today button triggers the render that applies the stored type and hidden days.
        widget().findViewById(R.id.today).performClick();
        settle();
        // Cells zero and fourteen, the first cells of the first and third rows, are hidden with
        // Sunday off, while cell one stays shown.
        assertEquals(View.GONE, widget().findViewById(R.id.zero).getVisibility());
        assertEquals(View.GONE, widget().findViewById(R.id.fourteen).getVisibility());
        assertEquals(View.VISIBLE, widget().findViewById(R.id.one).getVisibility());
        assertNotNull(((ImageView) widget().findViewById(R.id.image)).getDrawable());
    }
}
