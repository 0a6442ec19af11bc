package com.jalvivex.widgets.presentation.activities;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.jalvivex.core.presentation.ui.R;
import com.jalvivex.core.presentation.ui.views.DrawingCanvasView;
import com.jalvivex.widgets.presentation.common.receiver.PinnedWidgetSuccessReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import start.Phone;
import viewmodels.WizardSettingsViewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F5: the setup wizard started from its intent, with the widget preview it draws. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WizardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wizardShowsThePreviewFollowsTheFirstDayAndAsksBeforeSkipping() throws Exception {
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            out.write("calendar|Personal|#E53935|me@example.com\n");
        }
        Phone.setUp(events.getPath());
        Intent intent = new Intent(app, WizardActivity.class).putExtra("launchSource", "fromLaunchSettings");
        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class, intent).setup();
        WizardActivity wizard = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        DrawingCanvasView preview = wizard.findViewById(R.id.preview);
        assertTrue(preview.getWidth() > 1);
        BitmapDrawable drawn = (BitmapDrawable) preview.getDrawable();
        assertNotNull(drawn);
        assertEquals(preview.getWidth(), drawn.getBitmap().getWidth());

        // Monday first: the preview's two weeks start on the Monday of this week.
        WizardSettingsViewModel settings = new ViewModelProvider(wizard).get(WizardSettingsViewModel.class);
        Spinner firstDay = findSpinner(wizard);
        firstDay.setSelection(Calendar.MONDAY - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(settings.getPeriodState().getValue().getStart());
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(start.getTimeInMillis() + 14 * 86400000L - 1000, settings.getPeriodState().getValue().getEnd());

        // Launched from the app's start, back asks whether to skip the setup.
        wizard.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.skip_setup),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
    }

    private static Spinner findSpinner(WizardActivity wizard) {
        android.view.ViewGroup steps = (android.view.ViewGroup) ((android.view.ViewGroup) wizard
                .findViewById(com.jalvivex.widgets.presentation.R.id.main_frame)).getChildAt(0);
        for (int i = 0; i < steps.getChildCount(); i++) {
            if (steps.getChildAt(i) instanceof Spinner) {
                return (Spinner) steps.getChildAt(i);
            }
        }
        throw new AssertionError("no first-day choice");
    }

    /** The home screen's callback for a pinned widget reaches the receiver the manifest declares. */
    @Test
    public void pinnedWidgetCallbackIsDeclaredAndTakesTheWidgetId() throws Exception {
        ComponentName receiver = new ComponentName(app, PinnedWidgetSuccessReceiver.class);
        assertNotNull(app.getPackageManager().getReceiverInfo(receiver, 0));
        new PinnedWidgetSuccessReceiver().onReceive(app, new Intent().setComponent(receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
    }
}
