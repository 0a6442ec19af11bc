/*
 * Robolectric tests of the list widget configuration screen. The first test seeds a file with one
 * future event, binds widget id 1 to CalendarAppWidgetProvider and draws it once. It then opens
 * the screen with that id, checks the preview, layout and spinner labels, picks a theme and a
 * transparency, and saves. Last, it reads the id-keyed preferences and the redrawn widget's header
 * alpha. The second test opens the screen without a widget id and expects it to finish at once.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.calendar.widget.CalendarAppWidgetProvider;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.theme.AppUtils;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The second list widget configure screen saves what the list widget reads, and it redraws. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = start.Wallpaper.class)
public class CalendarListWidgetSettingsActivityTest {

    @Test
    public void saveReturnsOkAndTheWidgetRedrawsWithTheSettings() throws Exception {
        // Pipe-separated lines: a calendar line with name, colour and account, then an event line
        // in that calendar. Tomorrow's date (now plus 86,400,000 ms, one day) keeps the event in
        // the future on any day the test runs.
        java.io.File events = java.io.File.createTempFile("events", ".txt");
        String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(System.currentTimeMillis() + 86400000L);
        java.nio.file.Files.writeString(events.toPath(), "calendar|Personal|#E53935|me@example.com\nevent|Personal|Dentist|"
                + tomorrow + " 09:00|" + tomorrow + " 10:00||\n");
        Phone.setUp(events.getPath());
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Host id 1 and allocated widget id 1 make the bound widget match the EXTRA_APPWIDGET_ID
        // given to the activity.
        AppWidgetHost host = new AppWidgetHost(app, 1);
        shadowOf(host).setAppWidgetIdToAllocate(1);
        host.allocateAppWidgetId();
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        ComponentName component = new ComponentName(app, CalendarAppWidgetProvider.class);
        manager.bindAppWidgetIdIfAllowed(1, component);
        // One update broadcast to the provider draws widget 1 before the screen opens.
        new CalendarAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        CalendarListWidgetSettingsActivity activity = Robolectric.buildActivity(CalendarListWidgetSettingsActivity.class,
                new Intent(app, CalendarListWidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1))
                .setup().get();
        // Idling runs the work the screen posted, so the preview list is filled before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The preview's event row has its calendar's colour, as the widget's.
        android.widget.ListView preview = activity.findViewById(R.id.events_list);
        // Position 1 is taken as the event's row. Its colour chip must carry a SRC_ATOP filter
        // with the calendar's colour at full alpha.
        assertEquals(new android.graphics.PorterDuffColorFilter(0xFFE53935, android.graphics.PorterDuff.Mode.SRC_ATOP),
                ((ImageView) preview.getAdapter().getView(1, null, preview).findViewById(R.id.agenda_item_color)).getColorFilter());
        // The settings rows keep their side margins on this edge-to-edge screen: a colour panel ends inside it.
        android.view.View panel = activity.findViewById(R.id.header_color_panel);
        // getLocationInWindow gives the panel's left edge. Adding its width gives the right edge,
        // which must fall short of the decor view's width.
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        assertTrue(at[0] + panel.getWidth() < activity.getWindow().getDecorView().getWidth());

        Spinner themes = activity.findViewById(R.id.theme_spinner);
        // Each position names the theme it draws, as the first list screen does.
        assertEquals("Plain", themes.getItemAtPosition(0));
        assertEquals("Translucent, dark", themes.getItemAtPosition(6));
        assertEquals("Side bar", ((Spinner) activity.findViewById(R.id.event_color_highlight_spinner)).getItemAtPosition(1));
        // Opening the screen already stores the initialised flag under widget 1's key; the key's
        // spelling must match what the screen writes.
        assertTrue(AppUtils.getPreferences(app).getBoolean("appwidget1_settings_initalized", false));
        // Theme 3 and 20 % transparency are picked. The looper is then idled so their listeners
        // run before the save button is clicked.
        themes.setSelection(3);
        ((SeekBar) activity.findViewById(R.id.alphaSeekBar)).setProgress(20);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saving finishes the screen and reports RESULT_OK to whatever started it.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, AppUtils.getPreferences(app).getInt("appwidget1_theme", -1));
        // 20 % transparency is alpha 51 of 255; the widget draws its header at 255 - 51.
        assertEquals(51, AppUtils.getPreferences(app).getInt("appwidget1_alpha", -1));
        // The view comes from the shadow manager after the save, so this proves the widget was
        // redrawn with the new value and not just stored.
        assertEquals(204, ((ImageView) shadowOf(manager).getViewFor(1).findViewById(R.id.headerBg)).getImageAlpha());
    }

    /** Opened with no widget id (0), the screen closes. */
    @Test
    public void noWidgetIdClosesTheScreen() throws Exception {
        // Only launchedFromWidget is passed, so the screen must finish during setup without any
        // input.
        Phone.setUp(null);
        Application app = RuntimeEnvironment.getApplication();
        CalendarListWidgetSettingsActivity activity = Robolectric.buildActivity(CalendarListWidgetSettingsActivity.class,
                new Intent(app, CalendarListWidgetSettingsActivity.class).putExtra("launchedFromWidget", false)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
