/*
 * Robolectric tests of quick responses to an event. seed writes one calendar, a meeting with three
 * guests (one of them sharing the calendar's account address) and a second event with no guests.
 * QuickResponseActivity is then launched with an event id and shows its list of responses in a
 * dialog. One test follows a picked response to the e-mail intent the app starts. Another edits a
 * response in QuickResponsePrefsFragment and checks that the new text reaches both
 * CalendarUtils.getQuickResponses and the activity's list.
 */
package app.calendar.dayweek;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.android.calendar.CalendarUtils;
import com.android.calendar.alerts.AlertReceiver;
import com.jalvivex.vera.calendarplus.activities.QuickResponseActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import start.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickResponseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The tests treat the meeting as event id 1 and Focus time, which has no guest lines, as event
     * id 2.
     */
    private void seed() throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), "calendar|Work|#1E88E5|me@work.example.com\n"
                + "event|Work|Team meeting|2026-12-17 11:00|2026-12-17 12:00||Room 4\n"
                + "guest|Team meeting|Me|me@work.example.com\n"
                + "guest|Team meeting|Ann|ann@example.com\n"
                + "guest|Team meeting|Bob|bob@example.com\n"
                + "event|Work|Focus time|2026-12-17 14:00|2026-12-17 15:00||\n");
        Phone.setUp(file.getPath());
    }

    /**
     * Builds a new activity with the eventId extra and returns the list in the latest dialog;
     * because each call creates a new activity, a later call sees any change to the stored
     * responses.
     */
    private static ListView responses(long eventId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickResponseActivity.class)
                .putExtra("eventId", eventId);
        Robolectric.buildActivity(QuickResponseActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list);
    }

    /** Picking a stored response e-mails it to the event's guests (not to the owner). */
    @Test
    public void pickedResponseIsEmailedToTheGuests() throws Exception {
        seed();
        ListView list = responses(1);
        // The first stored response, whatever its text, is what the mail body must match later.
        String first = (String) list.getAdapter().getItem(0);
        // The write-your-own entry comes last, after all stored responses.
        assertEquals("Write your own…", list.getAdapter().getItem(list.getAdapter().getCount() - 1));

        // The click is passed with no row view; position 0 picks the first response.
        list.performItemClick(null, 0, 0);
        Intent mail = null;
        // The mail intent does not arrive at once, so the loop waits up to 100 rounds of 20 ms,
        // about two seconds, idling the main looper each round so posted work can start the
        // activity.
        for (int i = 0; i < 100 && mail == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The guest whose address matches the calendar's account is left out, and the other two
        // stay in file order.
        assertArrayEquals(new String[]{"ann@example.com", "bob@example.com"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the event's title.
        assertEquals("Team meeting", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(first, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An event without guests gives no e-mail; without an event id the screen closes at once. */
    @Test
    public void noGuestsNoMailAndNoEventNoScreen() throws Exception {
        seed();
        // Event 2 has no guest lines, so no intent is built and null comes back.
        assertNull(AlertReceiver.createEmailIntent(RuntimeEnvironment.getApplication(), 2, "Late"));
        // Without the eventId extra, the activity is already finishing when setup returns.
        QuickResponseActivity activity = Robolectric.buildActivity(QuickResponseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuickResponseActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }

    /** Editing a stored response in the settings saves it, and the reply list offers it. */
    @Test
    public void editedResponseIsStoredAndOffered() throws Exception {
        seed();
        // A bare AppCompatActivity hosts the preference fragment, and the app theme is applied
        // before setup creates its views.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme0);
        host.setup();
        QuickResponsePrefsFragment fragment = new QuickResponsePrefsFragment();
        // commitNow attaches the fragment synchronously, so its preferences can be found on the
        // next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The preference keyed "0" is the first stored response, and clicking it opens an edit
        // dialog with a contents field.
        fragment.findPreference("0").performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.contents)).setText("At the door.");
        // The positive button saves the text, and idling runs any posted update before the summary
        // is read.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Preference first = fragment.findPreference("0");
        assertEquals("At the door.", first.getSummary().toString());
        // The saved text reaches the shared store of responses, not only the preference's summary.
        assertTrue(Arrays.asList(CalendarUtils.getQuickResponses(host.get())).contains("At the door."));
        // A fresh reply list for the meeting shows the edited text at position 0, the slot it
        // replaced.
        assertEquals("At the door.", responses(1).getAdapter().getItem(0));
    }
}
