/*
 * Robolectric tests of the day and week screens. Each activity test writes calendar and event
 * lines, one per argument, to a temporary file and passes its path to Phone.setUp before building
 * the activity. The test then calls settle so that loading finishes before it reads the fragment
 * in the main frame. A page is the pager's current DayAndWeekView, fetched through the
 * DayViewAdapter, and its private scrollOffset and events fields are read by reflection. Touch
 * tests draw the page into a bitmap before dispatching motion events. Two tests check
 * DayViewAdapter's position mapping and EventLayoutManager's column packing without building the
 * activity.
 */
package app.calendar.dayweek;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.viewpager2.widget.ViewPager2;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.view.DayAndWeekView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.calendar.event.EventRecord;
import app.theme.AppUtils;
import calendar.adapter.DayViewAdapter;
import calendar.layout.EventLayoutManager;
import app.calendar.weekview.PackedEvent;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix a 360 by 720 dp screen at xhdpi, so page sizes, and the tap points computed
 * from them as halves of the width and height, are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class DayWeekFragmentTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so start can ask for
     * the same file name in every test without a clash; a second start in one test would fail
     * because newFile refuses an existing name.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so a test can pause and resume the same activity, as the business-hours test does
     * around its settings change.
     */
    private ActivityController<CalendarPlusActivity> screen;
    /**
     * Set by start and read by fragment, currentPage and tapDownTheMiddle, so each of those needs
     * start to have run first.
     */
    private CalendarPlusActivity activity;

    /**
     * clear zeroes the seconds and milliseconds that getInstance filled from the clock, so results
     * compare exactly by getTimeInMillis; the month is zero-based and the time zone is the default
     * one.
     */
    private static Calendar day(int year, int month, int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth, hour, 0);
        return c;
    }

    /**
     * setup() takes the activity through create, start and resume, so the activity loads the
     * events from the file given to Phone.setUp just before.
     */
    private CalendarPlusActivity start(String... events) throws Exception {
        File file = folder.newFile("events.txt");
        Files.write(file.toPath(), Arrays.asList(events));
        Phone.setUp(file.getPath());
        screen = Robolectric.buildActivity(CalendarPlusActivity.class).setup();
        activity = screen.get();
        return activity;
    }

    /**
     * The cast throws if the main frame holds another kind of fragment, so call this only while a
     * day or week view is shown.
     */
    private DayWeekFragment fragment() {
        return (DayWeekFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Lets the event loader's thread answer and the main thread take its result. */
    private void settle() throws InterruptedException {
        // Ten rounds of a 30 ms real sleep followed by draining the paused main looper give the
        // loader about 300 ms of real time in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private DayAndWeekView currentPage() {
        // The pager is found inside the fragment's view, so this needs the fragment to be attached
        // and laid out.
        ViewPager2 pager = fragment().getView().findViewById(R.id.viewPager);
        return (DayAndWeekView) ((DayViewAdapter) pager.getAdapter()).getCurrentView();
    }

    /**
     * Asked by the controller, the main screen shows the week with the calendar's events; it
     * pages, switches to 1 day, opens an event tapped and goes to a date sent by the controller.
     */
    @Test
    public void weekAndDayViewsShowEventsSwitchAndGoToDate() throws Exception {
        // A Personal calendar with two one-hour events: the Dentist on Thursday the 17th and the
        // Gym on Monday the 21st, which falls in the following Sunday-start week.
        start("calendar|Personal|#E53935|me@example.com",
                "event|Personal|Dentist|2026-12-17 09:00|2026-12-17 10:00||",
                "event|Personal|Gym|2026-12-21 18:00|2026-12-21 19:00||");
        CalendarController controller = CalendarController.getInstance(activity);
        Calendar thursday = day(2026, Calendar.DECEMBER, 17, 12);
        // The controller asks the main screen for the week of 17 December.
        controller.sendEvent(this, 32L, thursday, thursday, -1L, CalendarPlusActivity.VIEW_TYPE_WEEK);
        settle();
        DayWeekFragment week = fragment();
        // The fragment reports the number of days a page shows: 7 here, and 1 after the switch to
        // the day view below.
        assertEquals(7, week.getViewType());
        // Weeks start on Sunday by default: 13 December.
        assertEquals(day(2026, Calendar.DECEMBER, 13, 0).getTimeInMillis(), week.getCurrentTimeMillis());
        DayAndWeekView page = currentPage();
        assertNotNull(page);
        // The list is read by reflection; the raw ArrayList cast fails if the field holds another
        // List type.
        ArrayList loaded = (ArrayList) readEvents(page);
        List<String> titles = new ArrayList<>();
        for (Object o : loaded) {
            titles.add(((EventRecord) o).getTitle());
        }
        // Three weeks load: the shown one and its neighbours.
        assertTrue(titles.contains("Dentist") && titles.contains("Gym"));

        // Paging on moves to the next week, and the controller's date with it.
        ViewPager2 pager = week.getView().findViewById(R.id.viewPager);
        // false turns off the smooth scroll, so the page changes at once and settle only has to
        // wait for loading.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        settle();
        // One page on from the week of Sunday the 13th is the week of Sunday the 20th, at
        // midnight.
        assertEquals(day(2026, Calendar.DECEMBER, 20, 0).getTimeInMillis(), controller.getTime());
        // Paging back puts the controller on the 13th again, which is where the day view below
        // then opens.
        pager.setCurrentItem(pager.getCurrentItem() - 1, false);
        settle();

        activity.changeView(CalendarPlusActivity.VIEW_TYPE_DAY);
        settle();
        assertEquals(1, fragment().getViewType());
        // The day view opens on the controller's time, the Sunday at midnight, not on the Thursday
        // asked for first.
        assertEquals(day(2026, Calendar.DECEMBER, 13, 0).getTimeInMillis(), fragment().getCurrentTimeMillis());

        // A tap on an event opens the details of that instance.
        Calendar dentist = day(2026, Calendar.DECEMBER, 17, 9);
        // Going to 9:00 on the 17th makes the day page show the dentist's day.
        controller.sendEvent(this, 32L, dentist, dentist, -1L, 0);
        settle();
        // goToTime scrolls that hour into view, so the column tapped below crosses the event's
        // block.
        currentPage().goToTime(dentist);
        Intent opened = tapDownTheMiddle(currentPage());
        assertEquals("com.android.calendar.EventInfoActivity", opened.getComponent().getClassName());
        // beginTime must be the instance's own start, 9:00 on the 17th, not the start of the day.
        assertEquals(dentist.getTimeInMillis(), opened.getLongExtra("beginTime", 0));

        Calendar christmas = day(2026, Calendar.DECEMBER, 25, 9);
        controller.sendEvent(this, 32L, christmas, christmas, -1L, 0);
        settle();
        assertEquals(day(2026, Calendar.DECEMBER, 25, 0).getTimeInMillis(), fragment().getCurrentTimeMillis());
        // A result of 0 is taken to mean that 9:00 on the 25th falls inside the page's visible
        // range.
        assertEquals(0, currentPage().compareToVisibleTimeRange(christmas));
    }

    /** A long press on the day's grid opens the editor for an event of the settings' default duration. */
    @Test
    public void longPressMakesEventOfDefaultDuration() throws Exception {
        // With Day as the settings' start view, the app opens on the day view.
        Phone.setUp(null);
        // Written before start, so the activity reads it while it is being created.
        AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("preferences_app_start_view", 2).commit();
        start("calendar|Personal|#E53935|me@example.com");
        assertEquals(CalendarPlusActivity.VIEW_TYPE_DAY, activity.getViewType());
        // Written after start and read when the long press fires, so 30 minutes should show up as
        // 1,800,000 ms between the editor's beginTime and endTime.
        AppUtils.getPreferences(activity).edit().putInt("default_duration", 30).commit();
        settle();
        DayAndWeekView page = currentPage();
        // Drawing first gives the page a laid-out grid for the touch to land on.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and no UP; idling the looper for one second lets the long-press
        // timeout fire.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Null if nothing started, in which case the next line fails with a NullPointerException
        // rather than an assertion message.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(30 * 60 * 1000L, editor.getLongExtra("endTime", 0) - editor.getLongExtra("beginTime", 0));
    }

    /** Draws the page, then taps it every 20 px down its middle until a tap starts a screen. */
    private Intent tapDownTheMiddle(DayAndWeekView page) {
        // Drawn once before the loop; every tap after that uses the same page layout.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int y = 0; y < page.getHeight(); y += 20) {
            long t = SystemClock.uptimeMillis();
            // A DOWN and an UP 50 ms apart at the same point make a single tap.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, y, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() / 2f, y, 0));
            // Past the double-tap time, so the next tap is a tap of its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            // Each started intent is taken off the shadow's queue, so a later call does not see it
            // again.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        // Null when no tap in the column started anything; the caller then fails on
        // opened.getComponent().
        return null;
    }

    /** Scrolled down the week, then fewer hours chosen in the settings: the week shows from their first. */
    @Test
    public void weekShowsNewBusinessHoursFromTheirStart() throws Exception {
        start("calendar|Personal|#E53935|me@example.com");
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_WEEK);
        settle();
        // Going to 23:00 scrolls the week grid down, so its offset becomes positive.
        currentPage().goToTime(day(2026, Calendar.DECEMBER, 17, 23));
        assertTrue(scrollOffset(currentPage()) > 0);
        // The settings change between pause and resume, so the week has to pick up the new hours
        // on resume.
        screen.pause();
        CalendarUtils.getSharedPreferences(activity).edit().putBoolean("preferences_enable_business_hours", true)
                .putInt("preferences_business_start_hour", 8).putInt("preferences_business_end_hour", 18).commit();
        screen.resume();
        settle();
        // An offset of 0 puts the top of the grid back at the first hour shown, here 8:00.
        assertEquals(0, scrollOffset(currentPage()));
    }

    private static int scrollOffset(DayAndWeekView page) throws Exception {
        // Looked up by name: renaming the field in DayAndWeekView breaks this at run time with
        // NoSuchFieldException, not at compile time.
        java.lang.reflect.Field field = DayAndWeekView.class.getDeclaredField("scrollOffset");
        field.setAccessible(true);
        return field.getInt(page);
    }

    private static List readEvents(DayAndWeekView page) throws Exception {
        // Same lookup by name as scrollOffset; the list returned is the view's own field value.
        java.lang.reflect.Field field = DayAndWeekView.class.getDeclaredField("events");
        field.setAccessible(true);
        return (List) field.get(page);
    }

    /** Pages: day positions count days from 1900; week pages snap to the chosen first weekday. */
    @Test
    public void pagePositionsMapToDays() {
        Calendar date = day(2026, Calendar.DECEMBER, 17, 15);
        // toJulianDay gives the page position of a date; the adapter has to map it back to
        // midnight of the same day.
        int position = DayViewAdapter.toJulianDay(date);
        DayViewAdapter adapter = new DayViewAdapter(org.robolectric.RuntimeEnvironment.getApplication(), null);
        // The adapter uses the same zone as day(), so its midnight equals the expected value.
        adapter.setTimeZone(date.getTimeZone().getID());
        assertEquals(day(2026, Calendar.DECEMBER, 17, 0).getTimeInMillis(), adapter.getTimeForPosition(position));

        adapter.setNumDays(7);
        adapter.setSelectedDate(date);
        adapter.setWeekStart(Calendar.MONDAY);
        // With 7 days, Monday as the week start and the 17th selected, position 5000 holds the
        // selected week, snapped back from Thursday the 17th to Monday the 14th.
        assertEquals(day(2026, Calendar.DECEMBER, 14, 0).getTimeInMillis(), adapter.getTimeForPosition(5000));
        // One position on adds exactly seven days, to Monday the 21st.
        assertEquals(day(2026, Calendar.DECEMBER, 21, 0).getTimeInMillis(), adapter.getTimeForPosition(5001));
    }

    /** Events load only while the app shows the phone's own time zone. */
    @Test
    public void eventsLoadOnlyInHomeTimeZone() throws Exception {
        start("calendar|Personal|#E53935|me@example.com",
                "event|Personal|Dentist|2026-12-17 09:00|2026-12-17 10:00||");
        Calendar thursday = day(2026, Calendar.DECEMBER, 17, 12);
        // The controller is moved to the event's week before the home zone is turned on.
        CalendarController.getInstance(activity).sendEvent(this, 1024L, thursday, thursday, -1L, 0);
        // Pacific/Kiritimati is a zone at UTC+14, used here as the home zone.
        AppUtils.getPreferences(activity).edit().putBoolean("preferences_home_tz_enabled", true)
                .putString("preferences_home_tz", "Pacific/Kiritimati").commit();
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_WEEK);
        settle();
        // The check is for an empty list, not only for a missing Dentist: nothing was loaded for
        // the week at all.
        assertTrue(readEvents(currentPage()).isEmpty());
    }

    /** Overlapping timed events share their day's width in columns; the others take it whole. */
    @Test
    public void overlappingEventsArePackedInColumns() {
        EventLayoutManager layout = new EventLayoutManager();
        // a runs 9 to 11 and b runs 10 to 12, so they overlap; c runs 14 to 15 and touches
        // neither; night runs from 22:00 until 02:00 on the next day.
        EventRecord a = event(day(2026, Calendar.DECEMBER, 17, 9), 2);
        EventRecord b = event(day(2026, Calendar.DECEMBER, 17, 10), 2);
        EventRecord c = event(day(2026, Calendar.DECEMBER, 17, 14), 1);
        EventRecord night = event(day(2026, Calendar.DECEMBER, 17, 22), 4);
        layout.layoutEvents(Arrays.asList(a, b, c, night));
        int jd = a.startDay;
        PackedEvent nodeA = (PackedEvent) layout.getNode(a, jd);
        PackedEvent nodeB = (PackedEvent) layout.getNode(b, jd);
        PackedEvent nodeC = (PackedEvent) layout.getNode(c, jd);
        // a and b form one group of two columns, a in slot 0 and b in slot 1, while c alone takes
        // one column.
        assertEquals(2, nodeA.maxColumns);
        assertEquals(0, nodeA.slot);
        assertEquals(1, nodeB.slot);
        assertEquals(1, nodeC.maxColumns);
        // An event over midnight has a slice on each day, cut at the day's end.
        assertNotNull(layout.getNode(night, jd + 1));
        // The first day's slice of night ends at midnight on the 18th, not at 02:00.
        assertEquals(day(2026, Calendar.DECEMBER, 18, 0).getTimeInMillis(), layout.getNode(night, jd).end);
        // c ends on its own day, so it has no node on the next one.
        assertNull(layout.getNode(c, jd + 1));
        // hasOverlappingPeers has to accept null and answer false.
        assertFalse(layout.hasOverlappingPeers(null));
    }

    /**
     * Builds a timed record of whole hours; endDay is copied from startDay even for an event that
     * ends after midnight.
     */
    private static EventRecord event(Calendar begin, int hours) {
        EventRecord e = new EventRecord();
        e.setBegin(begin.getTimeInMillis());
        e.setEnd(begin.getTimeInMillis() + hours * 3600000L);
        e.startDay = app.calendar2.JulianDayUtils.getDayNumber(begin);
        e.endDay = e.startDay;
        return e;
    }
}
