/*
 * Binds a today widget with id 1, opens its configure screen, and waits for the live preview
 * before driving the scale, alpha and vertical-offset bars and the save and back buttons. A save
 * is checked through the activity result, the per-widget preferences and the update broadcast. The
 * test delivers that broadcast to a new provider instance itself, runs Phone's jobs and reads the
 * widget's image alpha. open() can be called again inside a test to rebuild the screen from what
 * is stored.
 */
package com.android.calendar.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.CalendarUtils;
import com.jalvivex.calendar.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The today widget's configure screen: live preview, save stores the look and redraws the widget. */
@RunWith(RobolectricTestRunner.class)
public class TodayWidgetSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private int widgetId;
    private TodayWidgetSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(null);
        AppWidgetHost host = new AppWidgetHost(app, 1);
        // A phone's widget ids start at 1 (0 means none); Robolectric hands out 0.
        shadowOf(host).setAppWidgetIdToAllocate(1);
        widgetId = host.allocateAppWidgetId();
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(widgetId,
                new ComponentName(app, CalendarTodayWidgetProvider.class));
        open();
    }

    /**
     * Builds the screen with the widget id extra and replaces the activity field, so the tests
     * read whichever screen was opened last.
     */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(TodayWidgetSettingsActivity.class,
                new Intent(app, TodayWidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preview is first drawn when the loader's query, on its own thread, comes back.
        ImageView preview = activity.findViewById(R.id.today_widget_preview);
        // Polls at most 200 times at 50 ms, about ten seconds, and stops as soon as a drawable
        // appears, so a slow query does not fail the test early.
        for (int i = 0; i < 200 && preview.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SeekBar seekBar(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void saveStoresTheLookAndRedrawsTheWidget() throws Exception {
        ImageView preview = activity.findViewById(R.id.today_widget_preview);
        assertNotNull(preview.getDrawable());
        // No looper idle is needed here: the preview alpha has already changed when the next
        // assertion reads it.
        seekBar(R.id.scaleSeekBar).setProgress(60);
        seekBar(R.id.alphaSeekBar).setProgress(20);
        // The preview follows the slider: 20% is stored 51, drawn at 255 - 51.
        assertEquals(204, preview.getImageAlpha());

        activity.findViewById(com.jalvivex.vera.calendarplus.library.R.id.save_button).performClick();
        // Save completes synchronously; no idle runs before these checks.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra("appWidgetId", 0));
        SharedPreferences prefs = CalendarUtils.getSharedPreferences(app);
        assertEquals(60, prefs.getInt("appwidget" + widgetId + "_today_scale", 0));
        assertEquals(51, prefs.getInt("appwidget" + widgetId + "_today_widget_alpha", 0));

        // The last recorded broadcast is the update the save sent, addressed by component to the
        // today provider.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.calendar.APPWIDGET_UPDATE", update.getAction());
        assertEquals(CalendarTodayWidgetProvider.class.getName(), update.getComponent().getClassName());
        // The test delivers the update to a new provider itself, then runs the pending jobs and
        // idles so the redraw reaches the AppWidgetManager shadow.
        new CalendarTodayWidgetProvider().onReceive(app, update);
        Phone.runJobs();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                .findViewById(com.jalvivex.vera.calendarplus.library.R.id.calendar);
        // The widget image is drawn with the same 204 alpha as the preview.
        assertEquals(204, widget.getImageAlpha());
    }

    /** Reopened, the screen starts from the stored offset, and saving another change keeps it. */
    @Test
    public void reopenedScreenKeepsTheStoredOffset() throws Exception {
        // Offset 2 is stored before reopening, so the screen has a value to start from.
        CalendarUtils.getSharedPreferences(app).edit().putInt("appwidget" + widgetId + "_today_y_offset", 2).commit();
        open();
        SeekBar y = seekBar(com.jalvivex.calendar.common.R.id.ySeekBar);
        // The middle of the bar is offset zero, so offset 2 sits at max/2 + 2; on a bar with max
        // 20 that is progress 12.
        assertEquals(y.getMax() / 2 + 2, y.getProgress());
        // Only alpha changes, which makes the save write. The untouched offset must be written
        // back as 2, not reset to the middle.
        seekBar(R.id.alphaSeekBar).setProgress(20);
        activity.findViewById(com.jalvivex.vera.calendarplus.library.R.id.save_button).performClick();
        assertEquals(2, CalendarUtils.getSharedPreferences(app).getInt("appwidget" + widgetId + "_today_y_offset", 0));
    }

    /** Nothing changed: RESULT_OK, but nothing written and no redraw sent. */
    @Test
    public void saveWithoutChangesWritesNothing() {
        // Counted before the save, so any broadcast the save sends would show up as a larger size.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        activity.findViewById(com.jalvivex.vera.calendarplus.library.R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(CalendarUtils.getSharedPreferences(app).contains("appwidget" + widgetId + "_today_scale"));
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void backAsksAndDiscardLeavesTheWidgetUnconfigured() {
        assertFalse(activity.isFinishing());
        // Back does not leave at once: it shows a dialog, and the screen stays open until the
        // dialog is answered.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The negative button discards the changes. Once the main looper idles, the screen
        // finishes with RESULT_CANCELED.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
