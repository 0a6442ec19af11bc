/*
 * Plays the home screen for the list widget. It writes events at minute offsets from now into the
 * provider, binds a widget id, sends the provider an update, and lays out the pushed view so its
 * list rows can be read as text and tapped. The tests check which events become rows, the header,
 * what a row tap starts, and how the saved theme and colour preferences change the drawn views.
 * Preferences are committed before addWidget, because the update reads them when it draws.
 */
package com.android.calendar.widget;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.EventInfoActivity;
import com.jalvivex.calendar.common.R;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.theme.AppUtils;
import start.Phone;
import start.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list widget as a home screen shows it: header, rows from the calendar, row taps, themes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = start.Wallpaper.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarAppWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * The same id is given to the host and appears in the "appwidget1_" preference keys the tests
     * write.
     */
    private final int widgetId = 1;
    /**
     * Set by addWidget. The row helpers read it, so they work only after addWidget.
     */
    private View widget;

    /** Calendars Personal and Work; events as "calendar|title|minutes from now|minutes|place". */
    private void setUp(String... events) throws Exception {
        // Minute precision: the seconds of now are dropped when the times are written.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        File file = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(file)) {
            out.write("calendar|Personal|#E53935|me@example.com\ncalendar|Work|#1E88E5|me@example.com\n");
            for (String event : events) {
                // The -1 limit keeps trailing empty fields, so an event with no place still has
                // f[4], as an empty string.
                String[] f = event.split("\\|", -1);
                // For example, "Work|Meeting|-30|60|" begins 30 minutes ago and ends 30 minutes
                // from now.
                long begin = System.currentTimeMillis() + Integer.parseInt(f[2]) * 60000L;
                long end = begin + Integer.parseInt(f[3]) * 60000L;
                // Calendar, title, begin, end, an empty field and the place.
                out.write("event|" + f[0] + "|" + f[1] + "|" + format.format(begin) + "|" + format.format(end) + "||" + f[4] + "\n");
            }
        }
        Phone.setUp(file.getPath());
    }

    /** What a home screen does: binds the widget id, sends the update, shows the list's rows. */
    private void addWidget() throws Exception {
        AppWidgetHost host = new AppWidgetHost(app, 1);
        // Makes the host's next allocated id equal widgetId.
        shadowOf(host).setAppWidgetIdToAllocate(widgetId);
        host.allocateAppWidgetId();
        ComponentName component = new ComponentName(app, CalendarAppWidgetProvider.class);
        // The shadow refuses binding unless allowed, and an unbound id has no view to fetch later.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(widgetId, component);
        // Called on a new provider instance instead of being broadcast, so it runs now, on this
        // thread.
        new CalendarAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // Repeated idling with sleeps, about 600 ms in all, gives work done off the main thread
        // time to post its results before the view is read.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        widget = shadowOf(manager).getViewFor(widgetId);
        StartApp.fillLists(app, widget);
        // A ListView creates no child rows until it is measured and laid out. A height of 2000 px
        // leaves room for every row the tests expect.
        widget.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 500, 2000);
    }

    private ListView list() {
        return widget.findViewById(R.id.events_list);
    }

    /** Each row's texts, joined by " / ". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            StringBuilder text = new StringBuilder();
            collect(list().getChildAt(i), text);
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Walks the tree depth-first. An invisible view adds nothing, and neither does anything below
     * it. Each visible TextView's text is appended after " / ", unless it is the first.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(text.length() == 0 ? "" : " / ").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * Taps the first row whose text begins with startOfText and returns the activity intent the
     * tap started. With "", this is the first row.
     */
    private Intent tapRow(String startOfText) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(startOfText)) {
                // Both the position and the id are the row index.
                list().performItemClick(list().getChildAt(i), i, i);
                return shadowOf(app).getNextStartedActivity();
            }
        }
        // The message lists all rows, so a missing row can be seen.
        throw new AssertionError(startOfText + " not in " + rows);
    }

    private long eventId(String title) {
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"},
                "title = ?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void showsTodayAndTheUpcomingEventsAndARowTapOpensTheEvent() throws Exception {
        // Breakfast ended two hours ago. Meeting runs from 30 minutes ago, the untitled event from
        // 20 minutes ago, and Dentist, with a place, begins in two days.
        setUp("Personal|Breakfast|-180|60|", "Work|Meeting|-30|60|", "Personal||-20|60|", "Personal|Dentist|2880|60|Main St 1");
        addWidget();

        assertEquals(DateUtils.getDayOfWeekString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM),
                ((TextView) widget.findViewById(R.id.day_of_week)).getText().toString());
        List<String> rows = rows();
        // The meeting that began before now is under today; the breakfast that has ended is left out.
        String today = DateUtils.formatDateTime(app, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        assertEquals(today, rows.get(0));
        assertTrue(rows.toString(), rows.get(1).startsWith("Meeting / "));
        // An event with no title shows the app's no-title label.
        assertTrue(rows.toString(), rows.get(2).startsWith(app.getString(com.jalvivex.vera.calendarplus.library.R.string.no_title_label) + " / "));
        // Row 3, between the untitled event and Dentist, is not checked here.
        assertTrue(rows.toString(), rows.get(4).startsWith("Dentist / ") && rows.get(4).endsWith(" / Main St 1"));
        assertEquals(5, rows.size());

        Intent opened = tapRow("Dentist");
        assertEquals(EventInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The tap opens that event by its content URI, with ACTION_VIEW.
        assertEquals(CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(Long.toString(eventId("Dentist"))).build(),
                opened.getData());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
    }

    @Test
    public void rowsKeepToTheChosenCalendarsAndWeeks() throws Exception {
        // Review begins in 4320 minutes, which is three days, and Offsite in 14400 minutes, which
        // is ten. Dentist is in Personal.
        setUp("Personal|Dentist|60|60|", "Work|Review|4320|60|", "Work|Offsite|14400|60|");
        long work;
        // The Work calendar's id is read from the provider by display name instead of being
        // assumed.
        try (Cursor c = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id"},
                "calendar_displayName = ?", new String[]{"Work"}, null)) {
            c.moveToFirst();
            work = c.getLong(0);
        }
        // The keys carry widget id 1: only Work is shown, and type 0 is the one-week range this
        // test expects.
        AppUtils.getPreferences(app).edit().putString("appwidget1_calendars_to_display", Long.toString(work))
                .putInt("appwidget1_type", 0).commit();
        addWidget();

        // One week of the Work calendar: the review in three days, not the offsite in ten.
        assertEquals(2, rows().size());
        assertTrue(rows().toString(), rows().get(1).startsWith("Review / "));
    }

    @Test
    public void withNoEventsOneRowOpensTheCalendar() throws Exception {
        setUp();
        addWidget();

        assertEquals(List.of(app.getString(com.jalvivex.vera.calendarplus.R.string.widget_no_events)), rows());
        // tapRow("") taps the only row, since every string starts with "".
        assertEquals(CalendarPlusActivity.class.getName(), tapRow("").getComponent().getClassName());
    }

    @Test
    public void headerTakesTheSavedThemeAndColours() throws Exception {
        setUp();
        // Theme 3 with a red weekday colour and no date colour chosen.
        AppUtils.getPreferences(app).edit().putInt("appwidget1_theme", 3)
                .putInt("appwidget1_day_of_week_color", Color.RED).commit();
        addWidget();

        assertEquals(Color.RED, ((TextView) widget.findViewById(R.id.day_of_week)).getCurrentTextColor());
        // Theme 3 (brightness) writes the header in dark grey where no colour is chosen.
        assertEquals(0xff333333, ((TextView) widget.findViewById(R.id.date)).getCurrentTextColor());
        assertEquals(View.GONE, widget.findViewById(R.id.bg).getVisibility());
    }

    /** Colour board writes the rows in white, so its body is dark enough to read them on. */
    @Test
    public void colourBoardRowsStandOutFromItsBody() throws Exception {
        setUp("Personal|Dentist|60|60|");
        AppUtils.getPreferences(app).edit().putInt("appwidget1_theme", 1).commit();
        addWidget();

        // The fill colour of the body's GradientDrawable, which lies behind the rows.
        int body = ((android.graphics.drawable.GradientDrawable) ((android.widget.ImageView) widget.findViewById(R.id.body)).getDrawable()).getColor().getDefaultColor();
        // The title colour in the list's second child.
        int title = ((TextView) list().getChildAt(1).findViewById(R.id.title)).getCurrentTextColor();
        // Luminance runs from 0 to 1. The test asks for a gap of more than 0.4 between the text
        // and the body.
        assertTrue(Math.abs(Color.luminance(title) - Color.luminance(body)) > 0.4);
    }

    /** A blurred theme is drawn by the wallpaper task, which pushes the widget once it is done. */
    @Test
    public void blurredThemeIsPushedByTheWallpaperTask() throws Exception {
        setUp("Personal|Dentist|60|60|");
        // Theme 6 is a blurred theme.
        AppUtils.getPreferences(app).edit().putInt("appwidget1_theme", 6).commit();
        addWidget();

        assertEquals(View.VISIBLE, widget.findViewById(R.id.bg).getVisibility());
        // The bitmap is in place because the idling in addWidget covers the wait for the wallpaper
        // task's push.
        assertTrue(((android.widget.ImageView) widget.findViewById(R.id.bg)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The list is still filled when the blurred background is used.
        assertEquals(2, rows().size());
    }
}
