/*
 * Robolectric tests of the agenda list in the main screen. Each test builds its data through
 * agenda(), which writes a calendar line and the given event lines to a temporary file, hands the
 * path to Phone.setUp, starts CalendarPlusActivity, switches it to the list view and finds the
 * ListView by walking the views under main_frame. Row actions go through menu(), which builds a
 * row and clicks its menu button, and then pick(), which fires the popup's listener. Results are
 * checked two ways: count() asks the content provider, and shown() asks the list now on screen.
 * agenda() also stores the activity controller, which a test uses to pause and resume the screen.
 */
package calendar.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgendaListAdapterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Today's date in ISO form, such as 2024-03-05, fixed once per test instance; every event line
     * uses it so the event falls on the day the agenda shows.
     */
    private final String today = LocalDate.now().toString();
    private org.robolectric.android.controller.ActivityController<CalendarPlusActivity> controller;

    /** Starts the app with the events and shows the agenda list of today. */
    private ListView agenda(String events) throws Exception {
        File file = folder.newFile();
        // Fields are separated by '|'. The Personal calendar line always comes first so the event
        // lines that name Personal have a calendar to land in.
        Files.writeString(file.toPath(), "calendar|Personal|#E53935|me@example.com\n" + events);
        Phone.setUp(file.getPath());
        controller = Robolectric.buildActivity(CalendarPlusActivity.class).setup();
        CalendarPlusActivity activity = controller.get();
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_LIST);
        // Drains the main looper's queued tasks so the list is filled before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity.findViewById(R.id.main_frame));
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree
     * holds none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the row menu of the event at position and picks the item. */
    private static PopupMenu menu(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row. Only the menu is opened here;
        // the caller picks the item with pick().
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.context_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(PopupMenu popup, int id) {
        // Calls the popup's listener directly instead of tapping, then idles so any work the item
        // posts has run before the asserts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the agenda list shown now. */
    private static int shown(CalendarPlusActivity activity) {
        // Looks the list up again rather than reusing an earlier reference, so the count reflects
        // what is on screen after a change.
        return find(activity.findViewById(R.id.main_frame)).getAdapter().getCount();
    }

    private static int count(CalendarPlusActivity activity, String title) {
        // Counts provider rows with this exact title, whether or not they are displayed; the
        // cursor is closed by try-with-resources.
        try (Cursor c = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                CalendarContract.Events.TITLE + "=?", new String[]{title}, null)) {
            return c.getCount();
        }
    }

    /** The agenda lists the day's events, in 24-hour times when set; Edit opens the editor, and the list shows its save. */
    @Test
    public void listsDayAndEditOpensEditor() throws Exception {
        // Set and committed synchronously before agenda() starts the activity, so rows are
        // formatted with 24-hour times from the start.
        com.android.calendar.CalendarUtils.getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use24HourFormat", true).commit();
        // The second event is tomorrow, so a count of 1 shows the list holds only today's events.
        ListView list = agenda("event|Personal|Dentist|" + today + " 09:00|" + today + " 10:00||Main St 1\n"
                + "event|Personal|Tomorrow|" + LocalDate.now().plusDays(1) + " 09:00|" + LocalDate.now().plusDays(1) + " 10:00\n");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dentist", ((TextView) row.findViewById(com.jalvivex.R.id.title)).getText().toString());
        // Any space-separator character, such as a no-break or thin space around the dash, is
        // turned into a plain space before comparing.
        assertEquals("09:00 – 10:00", ((TextView) row.findViewById(com.jalvivex.R.id.when)).getText().toString().replaceAll("\\p{Zs}", " "));

        pick(menu(list, 0), R.id.action_edit);
        CalendarPlusActivity activity = (CalendarPlusActivity) list.getContext();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        // The main screen is paused while the editor runs and resumed afterwards; the final assert
        // expects the resumed list to show the saved title.
        controller.pause();
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class, started).setup().get();
        ((EditText) edit.findViewById(R.id.title)).setText("Dentist (moved)");
        edit.findViewById(R.id.save).performClick();
        // The colour the row was shown in (its calendar's) is not saved as the event's own.
        try (Cursor c = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.EVENT_COLOR}, "title=?", new String[]{"Dentist (moved)"}, null)) {
            // Fails both when no row has the new title and when the row carries its own colour.
            assertTrue(c.moveToFirst() && c.isNull(0));
        }
        controller.resume();
        ListView shown = find(activity.findViewById(R.id.main_frame));
        assertEquals("Dentist (moved)", ((TextView) shown.getAdapter().getView(0, null, shown).findViewById(com.jalvivex.R.id.title)).getText().toString());
    }

    /** New event in the row menu opens the quick dialog; OK saves the typed title on the list's day. */
    @Test
    public void newEventDialogSavesTypedTitle() throws Exception {
        ListView list = agenda("event|Personal|Dentist|" + today + " 09:00|" + today + " 10:00\n");
        CalendarPlusActivity activity = (CalendarPlusActivity) list.getContext();
        pick(menu(list, 0), R.id.action_create_event);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK starts disabled while the title field is empty.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.content)).setText("Lunch");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(activity, "Lunch"));
        // Two rows: the original Dentist plus the new Lunch.
        assertEquals(2, shown(activity));
    }

    /** Delete in the row menu removes the event after the confirmation. */
    @Test
    public void deleteRemovesEvent() throws Exception {
        ListView list = agenda("event|Personal|Dentist|" + today + " 09:00|" + today + " 10:00\n");
        CalendarPlusActivity activity = (CalendarPlusActivity) list.getContext();
        pick(menu(list, 0), R.id.action_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(activity, "Dentist"));
        // The list is empty once its only event is gone.
        assertEquals(0, shown(activity));
    }

    /** Copy then paste adds a copy of the event, and copy to one in another calendar; Paste stays off while nothing is copied. */
    @Test
    public void copyThenPaste() throws Exception {
        // A second calendar, Work, is declared so that copy-to has another calendar to offer.
        ListView list = agenda("calendar|Work|#1E88E5|me@example.com\nevent|Personal|Dentist|" + today + " 09:00|" + today + " 10:00\n");
        CalendarPlusActivity activity = (CalendarPlusActivity) list.getContext();
        PopupMenu popup = menu(list, 0);
        // Before any copy, Paste is disabled and Copy is enabled.
        assertFalse(popup.getMenu().findItem(R.id.action_paste).isEnabled());
        assertTrue(popup.getMenu().findItem(R.id.action_copy).isEnabled());
        pick(popup, R.id.action_copy);
        popup = menu(list, 0);
        assertTrue(popup.getMenu().findItem(R.id.action_paste).isEnabled());
        pick(popup, R.id.action_paste);
        // Pasting adds a second Dentist event on the same day.
        assertEquals(2, count(activity, "Dentist"));
        assertEquals(2, shown(activity));
        // The list is looked up again and its first row's menu opens copy-to.
        pick(menu(find(activity.findViewById(R.id.main_frame)), 0), R.id.action_copyto);
        // Picks the first calendar offered in the dialog's list; the third row is the copy placed
        // there.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shown(activity));
    }
}
