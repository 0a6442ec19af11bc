package app.recurrence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecurrenceDialogFragmentTest {

    /** From the editor, a monthly rule on the nth weekday ending after a count is built and summed up. */
    @Test
    public void editorRepeatDialogBuildsMonthlyRule() throws Exception {
        Phone.setUp(null);
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), EditEventActivity.class)
                .putExtra("beginTime", 1797508800000L).putExtra("endTime", 1797512400000L);
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        activity.findViewById(R.id.rrule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecurrenceDialogFragment fragment = (RecurrenceDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("recurrencePickerDialogFragment");
        Dialog dialog = fragment.getDialog();

        ((Spinner) dialog.findViewById(R.id.freqSpinner)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.repeatByOn)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.endSpinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.endCount)).setText("5");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("FREQ=MONTHLY;BYDAY=3TH;COUNT=5", fragment.getRule().getRules()[0]);
        assertEquals("Monthly on the third Thursday; for 5 times", ((TextView) activity.findViewById(R.id.rrule)).getText().toString());
    }
}
