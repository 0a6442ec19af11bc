/*
 * Robolectric tests of the repeat dialog opened from the event editor. openDialog starts
 * EditEventActivity with begin and end times, clicks the rrule field and returns the
 * RecurrenceDialogFragment found by its tag. The tests set the frequency, repeat-by and end
 * spinners or the weekday toggles, then press the positive button. They check the rule text from
 * getRule, the summary the editor shows and any shift of the start date. The last test recreates
 * the editor to check that the dialog does not survive.
 */
package app.recurrence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import app.calendar2.JulianDayUtils;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecurrenceDialogFragmentTest {

    /** From the editor, a monthly rule on the nth weekday ending after a count is built and summed up. */
    private ActivityController<EditEventActivity> editor;

    /** The editor for an hour on Thursday 17 December 2026, with its repeat dialog open. */
    private RecurrenceDialogFragment openDialog() throws Exception {
        // No event file is given; the editor needs only the two time extras.
        Phone.setUp(null);
        // beginTime and endTime are epoch milliseconds 3,600,000 apart, so the event lasts one
        // hour.
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), EditEventActivity.class)
                .putExtra("beginTime", 1797508800000L).putExtra("endTime", 1797512400000L);
        editor = Robolectric.buildActivity(EditEventActivity.class, intent).setup();
        // Tapping the repeat field shows the dialog, and idling lets the fragment transaction
        // finish so the tag lookup finds it.
        editor.get().findViewById(R.id.rrule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecurrenceDialogFragment) editor.get().getSupportFragmentManager()
                .findFragmentByTag("recurrencePickerDialogFragment");
    }

    @Test
    public void editorRepeatDialogBuildsMonthlyRule() throws Exception {
        RecurrenceDialogFragment fragment = openDialog();
        EditEventActivity activity = editor.get();
        Dialog dialog = fragment.getDialog();

        ((Spinner) dialog.findViewById(R.id.freqSpinner)).setSelection(5);
        // The frequency change must settle through this idle before the repeat-by spinner, which
        // belongs to the monthly form, is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.repeatByOn)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.endSpinner)).setSelection(2);
        // End position 2 is the count option, as the COUNT=5 in the expected rule shows; idling
        // lets the dialog react before the count is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.endCount)).setText("5");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button stores the rule in the fragment and updates the editor's
        // rrule text.
        shadowOf(Looper.getMainLooper()).idle();

        // BYDAY=3TH is the third Thursday, so repeat-by position 1 chose the nth-weekday form over
        // a day of the month.
        assertEquals("FREQ=MONTHLY;BYDAY=3TH;COUNT=5", fragment.getRule().getRules()[0]);
        assertEquals("Monthly on the third Thursday; for 5 times", ((TextView) activity.findViewById(R.id.rrule)).getText().toString());
        // The start is the third Thursday already, so it stays.
        assertTrue(fragment.getRule().dtStart, fragment.getRule().dtStart.startsWith("20261217"));
    }

    /** Weekly on Friday alone, from a Thursday start: the start moves to a Friday. */
    @Test
    public void weeklyRuleOffTheStartDayMovesTheStartOntoIt() throws Exception {
        RecurrenceDialogFragment fragment = openDialog();
        Dialog dialog = fragment.getDialog();
        ((Spinner) dialog.findViewById(R.id.freqSpinner)).setSelection(4);
        // Frequency position 4 gives the weekly rule; after the idle, the weekday toggles are
        // found by their two-letter tags.
        shadowOf(Looper.getMainLooper()).idle();
        ((ToggleButton) dialog.getWindow().getDecorView().findViewWithTag("FR")).setChecked(true);
        ((ToggleButton) dialog.getWindow().getDecorView().findViewWithTag("TH")).setChecked(false);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only Friday is left in BYDAY, because Thursday, the start's own weekday, was switched
        // off.
        assertEquals("FREQ=WEEKLY;BYDAY=FR", fragment.getRule().getRules()[0]);
        // dtStart is parsed back into a Calendar so its weekday and year can be checked.
        Calendar start = JulianDayUtils.parse(fragment.getRule().dtStart);
        assertEquals(Calendar.FRIDAY, start.get(Calendar.DAY_OF_WEEK));
        assertTrue(start.get(Calendar.YEAR) >= 2026);
    }

    /** The editor made again by the system (its repeat dialog open) closes the dialog, which has no event. */
    @Test
    public void recreatedEditorClosesTheRepeatDialog() throws Exception {
        openDialog();
        // recreate destroys the activity and builds a new one from its saved state, as the system
        // does after a configuration change.
        editor.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup runs on the new activity's fragment manager after idling, so null means the
        // dialog fragment was removed rather than restored.
        assertNull(editor.get().getSupportFragmentManager().findFragmentByTag("recurrencePickerDialogFragment"));
    }
}
