/*
 * Robolectric tests of the month and custom-week grids. start writes two calendars and two of
 * today's events to a temp file, hands it to Phone.setUp and builds the activity. settle then
 * advances the main looper in 200 ms steps between short real sleeps. The helpers walk the current
 * MonthAndCustomWeekView page: each child except the last is a week row whose first child is a
 * WeekView, and dayButton maps a date to that row's button for its column. Drawing is checked by
 * capturing draw calls on a Canvas subclass, started screens are checked through the shadow
 * activity, and stored events through the events provider. The last test checks MonthViewAdapter's
 * position mapping without an activity.
 */
package app.calendar.dayweek;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.view.MonthAndCustomWeekView;
import com.jalvivex.vera.calendarplus.view.WeekView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.calendar.event.EventRecord;
import clipboard.ClipboardEvent;
import com.android.calendar.event.EventClipboard;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonthViewFragmentTest {

    /**
     * Indexed by WeekView column, 0 to 6; each week row holds one button per column under these
     * ids.
     */
    private static final int[] BUTTONS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six};

    private ActivityController<CalendarPlusActivity> screen;
    private CalendarPlusActivity activity;
    /**
     * Set by start to the current moment; the events and the expected months all come from it, so
     * the tests follow the real date.
     */
    private Calendar today;

    /** The main screen over a calendar with two events today (lunch and a review). */
    private void start() throws Exception {
        today = Calendar.getInstance();
        // Formatted in Locale.US so the digits match the event lines whatever the device locale
        // is.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.getTime());
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            out.write("calendar|Personal|#E53935|me@example.com\n");
            out.write("calendar|Work|#1E88E5|me@example.com\n");
            // Lunch from 12:00 to 13:00 and Review from 14:00 to 15:00 are both today and both in
            // Personal; Work has no events, and tomorrow has none either.
            out.write("event|Personal|Lunch|" + day + " 12:00|" + day + " 13:00||Cafe\n");
            out.write("event|Personal|Review|" + day + " 14:00|" + day + " 15:00||\n");
        }
        Phone.setUp(events.getPath());
        screen = Robolectric.buildActivity(CalendarPlusActivity.class).setup();
        activity = screen.get();
        // Every test therefore begins after the first load has finished.
        settle();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Advancing the looper clock by 200 ms runs posts delayed by up to that much; the real
            // sleep that follows gives the background loader time before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    private ViewPager2 pager() {
        return activity.findViewById(R.id.viewPager);
    }

    private MonthAndCustomWeekView page() {
        // ViewPager2 keeps its pages in an inner RecyclerView, its child 0.
        RecyclerView recycler = (RecyclerView) pager().getChildAt(0);
        // The view holder is null until the current page has been bound, and then this line
        // throws.
        return (MonthAndCustomWeekView) recycler.findViewHolderForAdapterPosition(pager().getCurrentItem()).itemView;
    }

    /** The click button of the day on the shown page. */
    private View dayButton(Calendar day) {
        MonthAndCustomWeekView page = page();
        // The last child is the filler row, so the rows stop one short of getChildCount.
        for (int row = 0; row < page.getChildCount() - 1; row++) {
            ViewGroup weekRow = (ViewGroup) page.getChildAt(row);
            WeekView week = (WeekView) weekRow.getChildAt(0);
            for (int i = 0; i < 7; i++) {
                Calendar cell = week.getDay(i);
                // Year and day of year are compared, not the time of day, so today's cell matches
                // a Calendar that holds the current time.
                if (cell.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                        && cell.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                    return weekRow.findViewById(BUTTONS[i]);
                }
            }
        }
        // Thrown when no cell on the shown page has that day.
        throw new AssertionError("day not on the page");
    }

    private List dayEvents(Calendar day) {
        // Climbs from the button through its row to the row's WeekView.
        WeekView week = (WeekView) ((ViewGroup) dayButton(day).getParent().getParent()).getChildAt(0);
        // The clone keeps the caller's Calendar out of normalizeDay.
        Calendar cell = (Calendar) day.clone();
        return week.getEventsForDay(app.calendar2.JulianDayUtils.getDayNumber(cell),
                app.calendar2.JulianDayUtils.normalizeDay(cell));
    }

    private Calendar dayAfterToday() {
        Calendar next = (Calendar) today.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        return next;
    }

    private int countEvents(String title) {
        // Counts the rows in the events provider with exactly this title; the cursor is closed
        // before returning.
        Cursor c = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"_id"}, "title = ?", new String[]{title}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The app opens on this month's grid with the calendar's events; paging moves a month. */
    @Test
    public void monthGridShowsEventsAndPages() throws Exception {
        start();
        MonthAndCustomWeekView page = page();
        // Six week rows plus the filler row.
        assertEquals(6 + 1, page.getChildCount());
        assertEquals(today.get(Calendar.MONTH), page.getMonth());
        List events = dayEvents(today);
        assertEquals(2, events.size());
        // Lunch, the earlier of today's two events, is expected first.
        assertEquals("Lunch", ((EventRecord) events.get(0)).getTitle());
        // The filler row below the weeks draws its day lines in a colour that shows.
        List<Integer> lines = new ArrayList<>();
        // The anonymous Canvas records the alpha of each line's paint instead of drawing.
        page.getChildAt(6).draw(new Canvas(Bitmap.createBitmap(page.getWidth(), 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(Color.alpha(paint.getColor()));
            }
        });
        // Seven lines, one per day column, and the first has an alpha above zero, so it is not
        // transparent.
        assertEquals(7, lines.size());
        assertTrue(lines.get(0) > 0);

        int current = pager().getCurrentItem();
        pager().setCurrentItem(current + 1, false);
        settle();
        Calendar shown = Calendar.getInstance();
        // The controller's time follows the page, so its month is checked against today's month
        // plus one.
        shown.setTimeInMillis(CalendarController.getInstance(activity).getTime());
        Calendar nextMonth = (Calendar) today.clone();
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(nextMonth.get(Calendar.MONTH), shown.get(Calendar.MONTH));
    }

    /** With "Show start time" turned on in the settings, the month shows a timed event's start before its title. */
    @Test
    public void monthShowsStartTimesWhenChosen() throws Exception {
        start();
        // The preference and the provider are changed while the activity is paused, so the resume
        // has to reload with both.
        screen.pause();
        CalendarUtils.getPreferences(activity).edit().putBoolean("show_event_start_hour", true).commit();
        // The review loses its title, which the month then draws as the app's no-title label.
        ContentValues untitled = new ContentValues();
        untitled.put(CalendarContract.Events.TITLE, "");
        activity.getContentResolver().update(CalendarContract.Events.CONTENT_URI, untitled, "title = ?", new String[]{"Review"});
        screen.resume();
        settle();
        // Taken after the reload, so its begin is the stored start.
        EventRecord lunch = (EventRecord) dayEvents(today).get(0);
        StringBuilder drawn = new StringBuilder();
        View week = ((ViewGroup) dayButton(today).getParent().getParent()).getChildAt(0);
        // Only the CharSequence overload of drawText is captured, one line per call.
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawn.append(text.subSequence(start, end)).append('\n');
            }
        });
        // The expected time comes from the same helper with the same flags, so the check does not
        // depend on the locale or the 12/24-hour setting.
        String time = CalendarUtils.formatDateRange(activity, lunch.getBegin(), lunch.getBegin(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
        assertTrue(drawn.toString(), drawn.toString().contains(time + " Lunch"));
        assertTrue(drawn.toString(), drawn.toString().contains(activity.getString(R.string.no_title_label)));
    }

    /**
     * Week numbers turned on under a Monday start with the four-day rule; on the first return
     * the day names gain "Wk", and December 2026's rows count ISO weeks (Nov 30 is in week 49).
     */
    @Test
    public void weekNumbersFollowTheWeekStart() throws Exception {
        start();
        // Stopped as well as paused, then restarted, so the activity runs its restart path with
        // the new week settings.
        screen.pause().stop();
        CalendarUtils.getPreferences(activity).edit().putInt("firstDayOfWeek", Calendar.MONDAY)
                .putBoolean("preferences_show_week_num", true).putInt("preferences_weeknumber_standard", 1).commit();
        screen.restart().resume();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wk_label).getVisibility());
        // Goes straight to the page of December 2026 by its index, without animation.
        pager().setCurrentItem(calendar.adapter.MonthViewAdapter.yearMonthToIndex(2026, Calendar.DECEMBER), false);
        settle();
        List<String> numbers = new ArrayList<>();
        for (int row = 0; row < 6; row++) {
            View week = ((ViewGroup) page().getChildAt(row)).getChildAt(0);
            List<String> drawn = new ArrayList<>();
            week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    drawn.add(text);
                }
            });
            numbers.add(drawn.get(0));
        }
        // 2026 begins on a Thursday, so it has an ISO week 53 starting Dec 28, and the sixth row,
        // starting Jan 4, is week 1 of the next year.
        assertEquals(Arrays.asList("49", "50", "51", "52", "53", "1"), numbers);
    }

    /** With the Dark theme stored, the month grid draws its days dark too, and so does the week view. */
    @Test
    public void darkThemeDrawsTheMonthDark() throws Exception {
        start();
        CalendarUtils.getPreferences(activity).edit().putInt("preference_app_theme", 1).commit();
        // recreate replaces the activity, so the field is reassigned; views of the old instance
        // are gone.
        activity = screen.recreate().get();
        settle();
        List<Integer> fills = new ArrayList<>();
        View week = ((ViewGroup) dayButton(today).getParent().getParent()).getChildAt(0);
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                fills.add(paint.getColor());
            }
        });
        // The first filled rectangle is taken as the day background; a luminance under 0.2 counts
        // as dark.
        assertTrue(Color.luminance(fills.get(0)) < 0.2f);
        // The week view's grid is dark too.
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_WEEK);
        settle();
        fills.clear();
        View grid = ((calendar.adapter.DayViewAdapter) ((ViewPager2) activity.findViewById(R.id.viewPager)).getAdapter()).getCurrentView();
        // The day-and-week grid is checked through the Rect overload of drawRect instead.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(android.graphics.Rect rect, Paint paint) {
                fills.add(paint.getColor());
            }
        });
        assertTrue(Color.luminance(fills.get(0)) < 0.2f);
    }

    /** The custom view of 14 days pages two weeks at a time. */
    @Test
    public void customViewShowsTwoWeeks() throws Exception {
        start();
        // Written before changeView, which is when the custom view reads it.
        CalendarUtils.getPreferences(activity).edit().putInt("preference_customViewType", 14).commit();
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_CUSTOM);
        settle();
        // Two week rows plus the filler row.
        assertEquals(2 + 1, page().getChildCount());
        // Both of today's events are still found on the two-week page.
        assertEquals(2, dayEvents(today).size());

        // A custom view of a week or less shows its days.
        CalendarUtils.getPreferences(activity).edit().putInt("preference_customViewType", 3).commit();
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_CUSTOM);
        // Checked without settle, right after changeView: a three-day custom view is served by the
        // day-and-week fragment, which reports 3 days.
        assertEquals(3, ((DayWeekFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame)).getViewType());
    }

    /** A day with events lists them; tapping one opens its details. */
    @Test
    public void dayWithEventsListsThemAndOpensOne() throws Exception {
        start();
        // Today has events, so the click shows a list dialog with both of them.
        dayButton(today).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(2, dialog.getListView().getAdapter().getCount());

        shadowOf(dialog.getListView()).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.calendar.EventInfoActivity", intent.getComponent().getClassName());
        EventRecord review = (EventRecord) dialog.getListView().getAdapter().getItem(1);
        // The intent's data is the event's provider URI, built from the record's event id.
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, review.getEventId()), intent.getData());
    }

    /** A free day offers a new event, which opens the editor on that day and saves there. */
    @Test
    public void freeDayCreatesEvent() throws Exception {
        start();
        dayButton(dayAfterToday()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The free-day dialog's button dismisses the dialog and starts the editor.
        dialog.findViewById(R.id.new_event_button).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.calendar.event.EditEventActivity", intent.getComponent().getClassName());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(intent.getLongExtra("beginTime", 0));
        assertEquals(dayAfterToday().get(Calendar.DAY_OF_YEAR), begin.get(Calendar.DAY_OF_YEAR));
        // Only end after begin is checked here, not the length of the event.
        assertTrue(intent.getLongExtra("endTime", 0) > intent.getLongExtra("beginTime", 0));
        // The new event goes to the default calendar of the settings.
        CalendarUtils.getSharedPreferences(activity).edit().putString("defaultCalendarId", "2").commit();
        // Saved with no title typed, which is why the count below looks for an empty title.
        Robolectric.buildActivity(EditEventActivity.class, intent).setup().get().findViewById(R.id.save).performClick();
        assertEquals(1, countEvents(""));
        Cursor c = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"calendar_id"}, "title = ''", null, null);
        c.moveToFirst();
        assertEquals(2, c.getLong(0));
        c.close();
    }

    /** The value stored for the option that the settings list shows under label. */
    private int option(int labels, int values, String label) {
        // Labels are matched as the resources show them, so this depends on the resource locale; a
        // missing label gives index -1 and an exception on the next line.
        int i = Arrays.asList(activity.getResources().getStringArray(labels)).indexOf(label);
        // The values array runs parallel to the labels, so the same index gives the stored value.
        return Integer.parseInt(activity.getResources().getStringArray(values)[i]);
    }

    /** The tap settings, chosen by their labels: "New event" creates at once, "Open day view" goes to the day. */
    @Test
    public void tapActionsFollowSettings() throws Exception {
        start();
        CalendarUtils.getPreferences(activity).edit()
                .putInt("emptyDayTapAction", option(R.array.pe_emptyDayTapAction, R.array.pv_emptyDayTapAction, "New event"))
                .putInt("eventDapTapAction", option(R.array.pe_eventDapTapAction, R.array.pv_eventDapTapAction, "New event")).commit();
        // The month view is opened again after the settings change, before any tap is made.
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_MONTH);
        settle();
        dayButton(dayAfterToday()).performClick();
        // The free day starts a screen at once, with no dialog.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        dayButton(today).performClick();
        // With the event-day action also set to New event, a day that has events opens the editor
        // too.
        assertEquals("com.android.calendar.event.EditEventActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // "Open day view" on a free day goes to that day in the day view.
        CalendarUtils.getPreferences(activity).edit().putInt("emptyDayTapAction",
                option(R.array.pe_emptyDayTapAction, R.array.pv_emptyDayTapAction, "Open day view")).commit();
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_MONTH);
        settle();
        dayButton(dayAfterToday()).performClick();
        // A second settle lets the switch to the day view finish before the view type is read.
        settle();
        assertEquals(CalendarPlusActivity.VIEW_TYPE_DAY, activity.getViewType());
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(CalendarController.getInstance(activity).getTime());
        assertEquals(dayAfterToday().get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
    }

    /** A long press gives the quick new-event dialog, whose OK stays off until a title is typed. */
    @Test
    public void longPressAddsEventFromDialog() throws Exception {
        start();
        dayButton(dayAfterToday()).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title field starts empty, so OK starts disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.content)).setText("Dinner");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // After settle the provider holds one Dinner, and tomorrow's cell shows it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, countEvents("Dinner"));
        assertEquals(1, dayEvents(dayAfterToday()).size());
    }

    /** With an event copied, a long press offers paste, which copies it to the pressed day. */
    @Test
    public void longPressPastesCopiedEvent() throws Exception {
        start();
        EventRecord lunch = (EventRecord) dayEvents(today).get(0);
        // The clipboard holds Lunch, so the long-press dialog offers paste.
        EventClipboard.getInstance(activity).copy(ClipboardEvent.from(lunch));
        dayButton(dayAfterToday()).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is taken as the paste entry.
        shadowOf(dialog.getListView()).performItemClick(1);
        settle();
        // The original stays, so there are now two events titled Lunch.
        assertEquals(2, countEvents("Lunch"));
        List pasted = dayEvents(dayAfterToday());
        assertEquals(1, pasted.size());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(((EventRecord) pasted.get(0)).getBegin());
        // The copy keeps the original's hour, 12, on the new day.
        assertEquals(12, begin.get(Calendar.HOUR_OF_DAY));
    }

    /** Month pages are months from January 1900; N-week pages step N weeks from the middle. */
    @Test
    public void pagesMapToMonthsAndWeekBlocks() {
        // Months since January 1900: 124 years times 12, plus 2 for March, gives 1490.
        assertEquals(124 * 12 + 2, calendar.adapter.MonthViewAdapter.yearMonthToIndex(2024, Calendar.MARCH));
        calendar.adapter.MonthViewAdapter adapter = new calendar.adapter.MonthViewAdapter(RuntimeEnvironment.getApplication());
        adapter.setTimeZone("UTC");
        // Stepped in two-week blocks here, as the 14-day difference below shows.
        adapter.setViewMode(2);
        Calendar selected = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        selected.clear();
        selected.set(2026, Calendar.DECEMBER, 16);
        adapter.setSelectedDate(selected);
        // Integer.MAX_VALUE / 2 is the middle position, which holds the block of the selected
        // date.
        long middle = adapter.getTimeForPosition(Integer.MAX_VALUE / 2);
        // One position on is exactly 14 days later, in UTC with no daylight-saving shift.
        assertEquals(14L * 86400000L, adapter.getTimeForPosition(Integer.MAX_VALUE / 2 + 1) - middle);
        Calendar start = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        start.setTimeInMillis(middle);
        // The block holding Wednesday the 16th starts on the 13th, the Sunday before.
        assertEquals(13, start.get(Calendar.DAY_OF_MONTH));
    }
}
