/*
 * Plays the home screen for the today widget. setUp writes events at minute offsets from the
 * current whole minute, binds a new widget id and sends the provider an update. It then runs the
 * phone's queued jobs and idles the main looper, so the view and the refresh alarm are in place.
 * The tests compare the scheduled alarm with the next event boundary or the coming midnight, read
 * the events the update service finds for today, and check what a tap on the calendar image
 * starts.
 */
package com.android.calendar.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The today widget as a home screen shows it: date and count drawn, refreshed at the next boundary, tap opens now. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTodayWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Assigned by the host in setUp. Unlike the list widget tests, no fixed id is requested.
     */
    private int widgetId;

    /** The phone's calendar with events at these minutes from now (begin, end pairs). */
    private void setUp(int... minutes) throws Exception {
        // Seconds and milliseconds are zeroed so every offset lands on a whole minute, the same
        // instants that minutesFromNow computes for the asserts.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            out.write("calendar|Personal|#E53935|me@example.com\n");
            // minutes must hold an even count, read as begin and end pairs. Each pair becomes
            // "Event i", where i is the pair's first index: 0, 2, 4, and so on.
            for (int i = 0; i < minutes.length; i += 2) {
                out.write("event|Personal|Event " + i + "|" + format.format(at(now, minutes[i])) + "|"
                        + format.format(at(now, minutes[i + 1])) + "||\n");
            }
        }
        Phone.setUp(events.getPath());
        widgetId = new AppWidgetHost(app, 1).allocateAppWidgetId();
        ComponentName component = new ComponentName(app, CalendarTodayWidgetProvider.class);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(widgetId, component);
        new CalendarTodayWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // Runs the queued jobs, then idles the main looper, before the tests read the view and the
        // alarm.
        Phone.runJobs();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static java.util.Date at(Calendar now, int minutes) {
        // Cloned so that each offset is added to the same base, not to an earlier result.
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    private static long minutesFromNow(int minutes) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return at(now, minutes).getTime();
    }

    /**
     * The start of the next local day: tomorrow, with the time set to 00:00:00.000.
     */
    private static long midnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    /** The widget refreshes then, or at midnight if that comes first. */
    private static long refreshAt(int minutes) {
        // For example, at 23:59 an event starting in 2 minutes falls after midnight, so midnight,
        // one minute away, is chosen.
        return Math.min(minutesFromNow(minutes), midnight());
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // The alarm the provider set, as Robolectric recorded it for the app's AlarmManager.
        return shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void drawsTheDateAndRefreshesAtTheNextEventAndATapOpensNow() throws Exception {
        // One event, from 2 to 3 minutes ahead.
        setUp(2, 3);
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals(View.GONE, widget.findViewById(R.id.loading).getVisibility());
        assertNotNull(((ImageView) widget.findViewById(R.id.calendar)).getDrawable());
        assertEquals(refreshAt(2), alarm().triggerAtTime);
        // The alarm's PendingIntent targets the provider itself, so the refresh comes back through
        // it.
        assertEquals(CalendarTodayWidgetProvider.class.getName(),
                shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());

        // Taken before the tap, so the started intent's time can be matched to the minute.
        long before = System.currentTimeMillis();
        widget.findViewById(R.id.calendar).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The view intent carries the time in milliseconds as its last path segment.
        long time = Long.parseLong(started.getData().getLastPathSegment());
        // Compared in whole minutes (ms / 60000), which allows for the time the tap takes.
        assertEquals(before / 60000, time / 60000);
    }

    /** A finished event is dropped; one in progress wakes the widget at its end. */
    @Test
    public void countsTheRestOfTodayAndWakesAtTheEndOfARunningEvent() throws Exception {
        // Event 0 ran from 3 to 2 minutes ago. Event 2 began a minute ago and ends in 5.
        setUp(-3, -2, -1, 5);
        assertEquals(refreshAt(5), alarm().triggerAtTime);
        // Built and created directly, so the test can call its query itself.
        CalendarTodayWidgetProvider.UpdateService service =
                Robolectric.buildService(CalendarTodayWidgetProvider.UpdateService.class).create().get();
        List<CalendarEvent> events = service.getTodayEvents(app);
        assertEquals(1, events.size());
        // Compared with the whole-minute time that setUp wrote.
        assertEquals(minutesFromNow(5), events.get(0).getEnd());
    }

    @Test
    public void withNoEventsItRefreshesAtMidnight() throws Exception {
        setUp();
        // With no event ahead, the refresh is set for the next midnight.
        assertEquals(midnight(), alarm().triggerAtTime);
    }
}
