/*
 * Opens the day-and-week widget's configure screen for a freshly bound widget id, the way a home
 * screen launches it. Each test then checks what the screen's spinners, menu items and save button
 * leave behind: the activity result, the per-widget preferences, the presets file and the redrawn
 * widget. The print and PDF classes named in the config are installed as Robolectric shadows, so
 * the print test reads the last file name from PrintSpooler. The ActivityController is kept in a
 * field so a test can recreate the screen as a configuration change would.
 */
package com.android.calendar.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import com.jalvivex.calendar.common.R;
import com.jalvivex.vera.calendarplus.activities.DayAndWeekWidgetSettingsActivityImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import app.theme.AppUtils;
import start.PdfEngine;
import start.Phone;
import start.PrintSpooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day-and-week widget's configure screen, opened by the home screen for a new widget. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = {PrintSpooler.class, PdfEngine.class})
public class DayAndWeekWidgetSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private int widgetId;
    private Activity screen;
    private org.robolectric.android.controller.ActivityController<DayAndWeekWidgetSettingsActivityImpl> controller;

    @Before
    public void setUp() throws Exception {
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            // Only a calendar and no events, since these tests check settings rather than drawn
            // events.
            out.write("calendar|Personal|#E53935|me@example.com\n");
        }
        Phone.setUp(events.getPath());
        widgetId = new AppWidgetHost(app, 1).allocateAppWidgetId();
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(widgetId, new ComponentName(app, DayAndWeekWidgetProvider4to4.class));
        // The id travels in EXTRA_APPWIDGET_ID, the same extra the screen hands back in its result
        // intent.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, DayAndWeekWidgetSettingsActivityImpl.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        controller = Robolectric.buildActivity(DayAndWeekWidgetSettingsActivityImpl.class, configure);
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test touches them.
        screen = controller.setup().get();
        settle();
    }

    // The same polling as in the provider tests: fifteen idles of the main looper, 40 ms apart,
    // for work posted after a selection or click.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    // Settles after the selection so whatever it posts has run before the test's next step.
    private void select(int spinner, int position) throws InterruptedException {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        settle();
    }

    @Test
    public void threeDaysPrintedSavedReturnOkAndTheWidgetRedrawsWithThem() throws Exception {
        // Position 2 of the view spinner is the three-day count, as the stored day_num of 3 below
        // confirms.
        select(R.id.view_settings_spinner, 2);
        shadowOf(screen).clickMenuItem(R.id.print);
        // The file name is the message and must be "widget_" followed by digits and ".pdf".
        assertTrue(PrintSpooler.lastPdf.getName(), PrintSpooler.lastPdf.getName().matches("widget_\\d+\\.pdf"));
        screen.findViewById(R.id.save_button).performClick();
        settle();

        // Save returns RESULT_OK with the same widget id and finishes the screen, which a home
        // screen takes as a configured widget.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
        assertEquals(3, AppUtils.getPreferences(app).getInt("appwidget" + widgetId + "_day_num", 0));

        // The save has already redrawn the widget. Three columns means column two shows and column
        // three is gone, and the title reaches today plus two days, the last of the three.
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.two).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.three).getVisibility());
        String title = ((TextView) widget.findViewById(R.id.title)).getText().toString();
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, 2);
        assertTrue(title, title.contains(String.valueOf(last.get(Calendar.DAY_OF_MONTH))));
    }

    /** The calendar selector open when the screen is recreated (a turn) is restored and closed. */
    @Test
    public void anOpenCalendarSelectorIsClosedWhenTheScreenIsRecreated() throws Exception {
        screen.findViewById(R.id.calendars_to_display_button).performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // recreate destroys and rebuilds the activity as a rotation would; the fragment tagged
        // visibleCalendarFragment must not survive it.
        controller.recreate();
        settle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("visibleCalendarFragment"));
    }

    /** Unpaid, a skin theme shows the upgrade offer and keeps the settings from being saved. */
    @Test
    public void aPremiumThemeIsLocked() throws Exception {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab 1 holds the theme spinner; position 1 is a premium theme whose selection stays in
        // place and opens the upgrade dialog.
        select(R.id.theme_spinner, 1);
        assertEquals("Darkness", ((Spinner) screen.findViewById(R.id.theme_spinner)).getSelectedItem());
        android.app.Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade != null && upgrade.isShowing());
        upgrade.dismiss();

        // With the locked theme still selected, saving must not set RESULT_OK, must not finish the
        // screen and must not store a theme for the widget.
        screen.findViewById(R.id.save_button).performClick();
        settle();
        assertNotEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(screen.isFinishing());
        assertFalse(AppUtils.getPreferences(app).contains("appwidget" + widgetId + "_theme"));
    }

    /** A preset keeps the settings it was made with, loads them back, and its deletion removes it. */
    @Test
    public void presetsAreSavedLoadedAndDeleted() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.create_preset);
        androidx.appcompat.app.AlertDialog create = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) create.findViewById(R.id.preset_name_edittext)).setText("Work week");
        create.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        android.content.SharedPreferences presets = app.getSharedPreferences(
                "com.jalvivex.vera.calendarplus.widgets.day_and_week_widget_presets", 0);
        // The names key holds just "Work week" because it is the only preset.
        assertEquals("Work week", presets.getString("day_and_week_widget_preset_names", null));

        // Position 0 moves the screen off its saved value, so loading has something to restore.
        // The preset brings back position 6, the one the screen had when the preset was made.
        select(R.id.view_settings_spinner, 0);
        shadowOf(screen).clickMenuItem(R.id.load);
        androidx.appcompat.app.AlertDialog load = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the only preset in the list.
        shadowOf(load.getListView()).performItemClick(0);
        settle();
        assertEquals(6, ((Spinner) screen.findViewById(R.id.view_settings_spinner)).getSelectedItemPosition());

        shadowOf(screen).clickMenuItem(R.id.delete_current_preset);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Deleting the last preset empties the whole presets file, names key included.
        assertTrue(presets.getAll().isEmpty());
    }
}
