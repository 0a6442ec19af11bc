package com.android.calendar.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.widget.CalendarMonthWidgetProvider4to4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.theme.AppUtils;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The month widget's configure screen, opened by the home screen for a new widget. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class CalendarWidgetSettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(null);
        AppWidgetHost host = new AppWidgetHost(app, 1);
        shadowOf(host).setAppWidgetIdToAllocate(1);
        widgetId = host.allocateAppWidgetId();
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        // The phone's widget service knows the installed provider, so the bound id reports it.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, CalendarMonthWidgetProvider4to4.class);
        shadowOf(manager).addInstalledProvider(info);
        manager.bindAppWidgetIdIfAllowed(widgetId, info.provider);
    }

    private CalendarWidgetSettingsActivity open(boolean fromWidget) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, CalendarWidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        if (fromWidget) {
            intent.putExtra("launchedFromWidget", true);
        }
        CalendarWidgetSettingsActivity activity = Robolectric.buildActivity(CalendarWidgetSettingsActivity.class, intent)
                .setup().get();
        settle();
        return activity;
    }

    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private SharedPreferences prefs() {
        return AppUtils.getPreferences(app);
    }

    @Test
    public void saveReturnsTheIdAndTheWidgetRedrawsWithTheSettings() throws Exception {
        CalendarWidgetSettingsActivity activity = open(false);
        // The preview shows this month, drawn.
        Calendar now = Calendar.getInstance();
        assertTrue(((TextView) activity.findViewById(R.id.title)).getText().toString()
                .contains(String.valueOf(now.get(Calendar.YEAR))));
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.image)).getDrawable() != null);

        ((SwitchCompat) activity.findViewById(R.id.show_week_number_checkbox)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.week_start_days)).setSelection(0); // Monday
        ((Spinner) activity.findViewById(R.id.theme_spinner)).setSelection(2); // its text in white
        // The list names the theme drawn under that number.
        assertEquals("White frame", ((Spinner) activity.findViewById(R.id.theme_spinner)).getSelectedItem());
        settle();
        activity.findViewById(R.id.ok).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(prefs().getBoolean("appwidget" + widgetId + "_configured", false));
        assertEquals(Calendar.MONDAY, prefs().getInt("appwidget" + widgetId + "_start_day_of_week", 0));

        // The screen asks the widget's provider to redraw; the widget then shows week numbers.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(CalendarMonthWidgetProvider4to4.class.getName(), update.getComponent().getClassName());
        new CalendarMonthWidgetProvider4to4().onReceive(app, update);
        settle();
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.weeknumber).getVisibility());
        // Its white title stands out from the theme's background.
        int background = ((android.graphics.drawable.GradientDrawable) ((android.widget.ImageView) widget.findViewById(R.id.bg)).getDrawable()).getColor().getDefaultColor();
        assertTrue(Math.abs(android.graphics.Color.luminance(((TextView) widget.findViewById(R.id.title)).getCurrentTextColor())
                - android.graphics.Color.luminance(background)) > 0.4);
        // Nor does the grid paint white cells over it, under its white day numbers.
        android.graphics.Bitmap grid = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) widget.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(0, android.graphics.Color.alpha(grid.getPixel(grid.getWidth() - 4, grid.getHeight() - 4)));
    }

    @Test
    public void backLeavesTheWidgetUnconfigured() {
        CalendarWidgetSettingsActivity activity = open(false);
        ((SwitchCompat) activity.findViewById(R.id.show_week_number_checkbox)).setChecked(true);
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(prefs().getBoolean("appwidget" + widgetId + "_configured", false));
        assertFalse(prefs().contains("appwidget" + widgetId + "_show_week_number"));
    }

    /** A premium theme shows the upgrade dialog, and while it is chosen the screen does not save. */
    @Test
    public void premiumOptionShowsTheUpgradeDialogAndBlocksTheSave() {
        CalendarWidgetSettingsActivity activity = open(false);
        ((Spinner) activity.findViewById(R.id.theme_spinner)).setSelection(5);
        settle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.want_to_upgrade),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        activity.findViewById(R.id.ok).performClick();
        assertFalse(activity.isFinishing());
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.want_to_upgrade_before_finish),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(prefs().contains("appwidget" + widgetId + "_theme"));
    }

    /**
     * Opened again from the widget's settings button: the screen shows what was saved (the
     * transparency stored as 0-255 reads back as the same percentage, a saved duration missing
     * from the list is added to it), and saving unchanged settings writes nothing and sends no
     * redraw. The custom duration is premium: a free user is put back and shown the dialog.
     */
    @Test
    public void reopenedFromTheWidgetShowsTheSavedSettings() {
        prefs().edit().putInt("appwidget" + widgetId + "_event_duration", 45).apply();
        CalendarWidgetSettingsActivity first = open(false);
        ((android.widget.SeekBar) first.findViewById(R.id.alphaSeekBar)).setProgress(50);
        first.findViewById(R.id.ok).performClick();
        assertEquals(127, prefs().getInt("appwidget" + widgetId + "_alpha", 0));

        CalendarWidgetSettingsActivity activity = open(true);
        assertEquals("50%", ((TextView) activity.findViewById(R.id.alphaValue)).getText().toString());
        Spinner duration = activity.findViewById(R.id.duration_spinner);
        assertEquals("45 minutes", duration.getSelectedItem().toString());
        // The last entry of the list the spinner drops down: the custom duration.
        duration.setSelection(duration.getAdapter().getCount() - 1);
        settle();
        assertEquals("45 minutes", duration.getSelectedItem().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        activity.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }
}
