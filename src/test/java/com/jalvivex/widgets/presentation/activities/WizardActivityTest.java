/*
 * Tests the widget setup wizard and the pinned-widget receiver on a 360 by 720 dp screen with
 * native graphics. setUp writes a one-day event in a green calendar and hands the file to
 * Phone.setUp. start() launches the wizard with an optional launchSource extra and idles the
 * looper so the preview has been drawn. The tests cover the preview bitmap and its two-week
 * period, and how home and back depend on where the wizard was opened from. They also check which
 * permission results move the period, a parcel round trip of WizardDTO, and the receiver's
 * manifest entry.
 */
package com.jalvivex.widgets.presentation.activities;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.jalvivex.core.domain.PeriodState;
import com.jalvivex.core.presentation.ui.R;
import com.jalvivex.core.presentation.ui.monthbyweek.wizard.WizardDTO;
import com.jalvivex.core.presentation.ui.views.DrawingCanvasView;
import com.jalvivex.widgets.presentation.common.receiver.PinnedWidgetSuccessReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.theme.AppUtils;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget setup wizard with its preview, and the pinned-widget callback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardActivityTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * JUnit makes a new instance for each test, so this reads the application Robolectric set up
     * for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A green all-day event today, a colour nothing else in the preview has. */
    @Before
    public void setUp() throws Exception {
        File events = File.createTempFile("events", ".txt");
        try (FileWriter out = new FileWriter(events)) {
            // The US locale keeps the date in ASCII digits whatever the default locale is. The
            // same date is written as both start and end.
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
            out.write("calendar|Personal|#00C853|me@example.com\n");
            out.write("event|Personal|Holiday|" + day + "|" + day + "\n");
        }
        Phone.setUp(events.getPath());
    }

    private WizardActivity start(String launchSource) {
        Intent intent = new Intent(app, WizardActivity.class);
        if (launchSource != null) {
            intent.putExtra("launchSource", launchSource);
        }
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        // Idles so the preview drawing and the view-model updates posted during creation are done
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startedFromItsIntentTheWizardDrawsTwoWeeksOfTheWidgetAndMovesThemWithTheFirstDay() {
        WizardActivity activity = start("fromLaunchSettings");
        DrawingCanvasView preview = activity.findViewById(R.id.preview);
        Bitmap drawn = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The preview's bitmap is made at the view's own size, in both dimensions.
        assertEquals(preview.getWidth(), drawn.getWidth());
        assertEquals(preview.getHeight(), drawn.getHeight());
        assertTrue("the event's colour is drawn", hasGreen(drawn));
        PeriodState period = activity.getSettingsViewModel().getPeriodState().getValue();
        // 14 × 86,400,000 − 1000 = 1,209,599,000 ms: two weeks ending one second before the
        // fifteenth day begins.
        assertEquals(14 * DAY - 1000, period.getEnd() - period.getStart());

        ((Spinner) activity.findViewById(R.id.start_day)).setSelection(1);
        // Runs the spinner's selection callback, which stores the first day and recomputes the
        // period.
        shadowOf(Looper.getMainLooper()).idle();
        // Spinner position 1 stores 2, the value of Calendar.MONDAY, so the preference holds
        // Calendar day constants.
        assertEquals(2, AppUtils.getPreferences(app).getInt("preferences_first_day_of_week", 0));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(activity.getSettingsViewModel().getPeriodState().getValue().getStart());
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        // The recomputed period starts at midnight on the Monday at or before now.
        assertTrue(start.getTimeInMillis() <= System.currentTimeMillis());
        // A different bitmap object shows that the preview was redrawn for the new period.
        assertNotSame(drawn, ((BitmapDrawable) preview.getDrawable()).getBitmap());
    }

    /**
     * Scans every pixel and returns true at the first one that is strongly green with little red
     * and blue; returns false if no pixel matches.
     */
    private static boolean hasGreen(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Uses ranges rather than one exact colour, so any pixel near green passes.
                if (Color.green(pixel) > 150 && Color.red(pixel) < 100 && Color.blue(pixel) < 150) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void homeLeavesAtOnceUnlessLaunchedFromTheLaunchSettingsWhereItAsksToSkip() {
        WizardActivity fromPreferences = start(null);
        // Home is simulated by a menu item carrying android.R.id.home.
        fromPreferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(fromPreferences.isFinishing());

        WizardActivity fromLaunch = start("fromLaunchSettings");
        fromLaunch.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(fromLaunch.isFinishing());
        // The dialog opened by the home press is the latest one Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button skip = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.skip), skip.getText().toString());
        skip.performClick();
        // Idles the main looper before checking that the skip click finished the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fromLaunch.isFinishing());

        // Back asks too; a missing launchSource counts as the preferences screen.
        WizardActivity again = start(null);
        // Back opens the dialog too, but here its negative button reads exit instead of skip.
        again.onBackPressed();
        assertEquals(app.getString(R.string.exit),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(again.isFinishing());
    }

    @Test
    public void onlyAGrantedCalendarPermissionForRequest100MovesThePeriod() {
        WizardActivity activity = start("fromLaunchSettings");
        PeriodState before = activity.getSettingsViewModel().getPeriodState().getValue();
        String[] calendar = {Manifest.permission.READ_CALENDAR};
        // Request code 7 is not 100, so even a grant leaves the period alone.
        activity.onRequestPermissionsResult(7, calendar, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(100, calendar, new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame checks identity: neither the code-7 grant nor the code-100 denial replaced
        // the period object.
        assertSame(before, activity.getSettingsViewModel().getPeriodState().getValue());
        activity.onRequestPermissionsResult(100, calendar, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only the granted result for code 100 puts a new period object in place.
        assertNotSame(before, activity.getSettingsViewModel().getPeriodState().getValue());
    }

    @Test
    public void wizardChoicesComeBackFromAParcelInTheOrderTheyWereWritten() {
        WizardDTO dto = new WizardDTO(1, true, 12, 14, Color.RED, 3, null);
        Parcel parcel = Parcel.obtain();
        dto.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts from the first written field.
        parcel.setDataPosition(0);
        WizardDTO read = WizardDTO.CREATOR.createFromParcel(parcel);
        // Relies on WizardDTO's equals to compare the fields.
        assertEquals(dto, read);
        // A null priority list comes back as null, not as an empty list.
        assertNull(read.getCalendarPriorities());
    }

    /** The home screen calls the declared receiver back when a pinned widget is added. */
    @Test
    public void pinnedWidgetCallbackIsDeclaredAndTakesTheWidgetId() {
        Intent callback = new Intent(app, PinnedWidgetSuccessReceiver.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        // Exactly one receiver in the manifest matches this explicit intent.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(callback, 0).size());
        // Called once with a widget id and once with an empty intent. The test passes as long as
        // neither call throws.
        new PinnedWidgetSuccessReceiver().onReceive(app, callback);
        new PinnedWidgetSuccessReceiver().onReceive(app, new Intent());
    }
}
