/*
 * Drives the list widget's configure screen for widget id 1. setUp binds the id to the list
 * provider and draws the widget once, then opens the screen with that id, as a home screen would.
 * The tests change spinners and the transparency bar, press OK or Cancel, and check the activity
 * result, the "appwidget1_" preferences and the view the widget manager holds afterwards. Each
 * spinner change is followed by idling the main looper, so the screen's handling of it runs first.
 */
package com.android.calendar.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.theme.AppUtils;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list widget's configure screen, opened by the home screen for a new widget. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = start.Wallpaper.class)
public class CalendarListWidgetSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final int widgetId = 1;
    private ActivityController<CalendarListWidgetSettingsActivity> controller;
    private CalendarListWidgetSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(null);
        AppWidgetHost host = new AppWidgetHost(app, 1);
        shadowOf(host).setAppWidgetIdToAllocate(widgetId);
        host.allocateAppWidgetId();
        ComponentName component = new ComponentName(app, CalendarAppWidgetProvider.class);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        manager.bindAppWidgetIdIfAllowed(widgetId, component);
        // Draws the widget once, so the manager holds a view that the save can redraw and the test
        // can read.
        new CalendarAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // The screen gets the widget id from EXTRA_APPWIDGET_ID, as in a configure request.
        controller = Robolectric.buildActivity(CalendarListWidgetSettingsActivity.class,
                new Intent(app, CalendarListWidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        activity = controller.setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets a spinner's position, then idles so its selection handling runs before the next step.
     */
    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    @Test
    public void saveReturnsOkAndTheWidgetRedrawsWithTheSettings() {
        // The date size bar's thumb sits on the bar.
        assertTrue(((SeekBar) activity.findViewById(R.id.dateSeekBar)).getThumb().getBounds().left >= 0);
        // Position 3 of the theme list is stored below as theme 3.
        select(R.id.theme_spinner, 3);
        assertEquals("Brightness", ((Spinner) activity.findViewById(R.id.theme_spinner)).getSelectedItem());
        ((SeekBar) activity.findViewById(R.id.alphaSeekBar)).setProgress(20);
        select(R.id.type_spinner, 0);
        activity.findViewById(R.id.ok).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the widget id back to the caller.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(3, AppUtils.getPreferences(app).getInt("appwidget1_theme", -1));
        assertEquals(0, AppUtils.getPreferences(app).getInt("appwidget1_type", -1));
        // 20 % transparency is alpha 51 of 255.
        assertEquals(51, AppUtils.getPreferences(app).getInt("appwidget1_alpha", -1));
        // Redrawn with them: the header and body at alpha 255 - 51.
        assertEquals(204, ((ImageView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.headerBg)).getImageAlpha());
        assertEquals(204, ((ImageView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.body)).getImageAlpha());
        // No colour chosen: the light theme's dark header text, not white.
        assertEquals(0xff333333, ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.day_of_week)).getCurrentTextColor());
    }

    @Test
    public void aBlurredThemeIsLockedWhileUnpaid() {
        // Position 5 picks a blurred theme, and choosing it opens the upgrade dialog at once.
        select(R.id.theme_spinner, 5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Saves with the locked theme still selected.
        activity.findViewById(R.id.ok).performClick();
        idle();

        // Save asks for the upgrade again and keeps the screen open; nothing is stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Not even a default theme key is written.
        assertFalse(AppUtils.getPreferences(app).contains("appwidget1_theme"));
    }

    @Test
    public void cancelledFirstConfigurationRemovesTheWidget() {
        activity.findViewById(R.id.cancel).performClick();
        // The removal is checked only after the activity has gone through pause.
        controller.pause();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The id has lost its provider info, so the widget was deleted.
        assertEquals(null, manager.getAppWidgetInfo(widgetId));
    }
}
