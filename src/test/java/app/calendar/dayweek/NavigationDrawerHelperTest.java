/*
 * Robolectric tests of the main screen's navigation drawer. Each test writes a small
 * pipe-separated event file, passes its path to Phone.setUp, builds CalendarPlusActivity and idles
 * the main looper, then reads the drawer's menu, its header view and the shared preferences.
 * Calendars are grouped into one submenu per account, and each calendar item carries a CheckBox as
 * its action view. Depending on the visibility-sync preference, ticking a box changes either the
 * calendar provider's VISIBLE column, read back through visible, or the comma-separated list of
 * shown calendars in the preferences.
 */
package app.calendar.dayweek;

import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.activities.InfoActivity;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerHelperTest {

    /**
     * Gives each test a fresh folder for its event file, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the events to a new file, sets Phone up with it, then creates and starts the
     * activity; idling the main looper afterwards lets work posted during start-up run before the
     * test reads any view.
     */
    private CalendarPlusActivity start(String events) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), events);
        Phone.setUp(file.getPath());
        CalendarPlusActivity activity = Robolectric.buildActivity(CalendarPlusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Queries the calendar provider for the VISIBLE flag of the calendar with this display name, 1
     * for shown and 0 for hidden; it expects a matching row, as moveToFirst's result is not
     * checked, and with several matches it returns the first row's value.
     */
    private static int visible(CalendarPlusActivity activity, String name) {
        try (Cursor c = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars.VISIBLE}, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?",
                new String[]{name}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The drawer lists the calendars by account, the default account first; unticking one hides it in the calendar provider. */
    @Test
    public void calendarsGroupedByAccountAndToggled() throws Exception {
        // Phone is set up here before the preferences are touched, and start sets it up again with
        // the event file.
        Phone.setUp(null);
        // Makes the account of Personal and Work the default before the activity starts, so its
        // group is expected at menu index 0.
        app.theme.AppUtils.getPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("preferences_default_account", "me@example.com").commit();
        CalendarPlusActivity activity = start("calendar|Personal|#E53935|me@example.com\n"
                + "calendar|Work|#1E88E5|me@example.com\ncalendar|Club|#43A047|club@example.org\n");
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // The default account's group holds its two calendars, Personal and Work, in a submenu.
        SubMenu first = menu.getItem(0).getSubMenu();
        assertEquals("me@example.com", menu.getItem(0).getTitle().toString());
        assertEquals(2, first.size());
        // The second account's group follows the default one.
        assertEquals("club@example.org", menu.getItem(1).getTitle().toString());
        // Settings and About live in the same menu as the account groups.
        assertNotNull(menu.findItem(R.id.nav_settings));
        assertNotNull(menu.findItem(R.id.nav_about));

        // The Work item is found by title rather than position, so the test does not depend on the
        // order inside a group; box stays null if no item is titled Work.
        CheckBox box = null;
        for (int i = 0; i < first.size(); i++) {
            if (first.getItem(i).getTitle().toString().equals("Work")) {
                box = (CheckBox) first.getItem(i).getActionView();
            }
        }
        assertTrue(box.isChecked());
        box.setChecked(false);
        // The box's listener updates the provider; idling lets that update land before the query
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the unticked calendar turns hidden; Personal, in the same group, keeps VISIBLE at
        // 1.
        assertEquals(0, visible(activity, "Work"));
        assertEquals(1, visible(activity, "Personal"));
    }

    /** Holiday calendars are listed under "Other", after the account groups. */
    @Test
    public void holidayCalendarsGoUnderOther() throws Exception {
        CalendarPlusActivity activity = start("calendar|Personal|#E53935|me@example.com\n"
                + "calendar|Holidays|#43A047|en.usa#holiday@group.example.com\n");
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // Stays -1 if no group is titled Other, and then the getItem call below fails the test.
        int other = -1;
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the CharSequence title without turning it into a
            // String first.
            if ("Other".contentEquals(menu.getItem(i).getTitle())) other = i;
        }
        assertEquals("Holidays", menu.getItem(other).getSubMenu().getItem(0).getTitle().toString());
        // The group just before Other must be the account group, which places Other after the
        // accounts; the && stops other - 1 from being read when other is not positive.
        assertTrue(other > 0 && "me@example.com".contentEquals(menu.getItem(other - 1).getTitle()));
    }

    /** Without syncing visibility, the ticked calendars are kept in the settings instead. */
    @Test
    public void checkedCalendarsSavedWhenNotSyncingVisibility() throws Exception {
        // As in the first test, Phone is set up before the preferences are edited.
        Phone.setUp(null);
        // With sync turned off, the shown calendars come from a comma-separated id list in the
        // preferences; "1" starts it with a single id.
        app.theme.AppUtils.getPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preferences_sync_visible_calendars", false)
                .putString("preferences_calendars_to_display", "1").commit();
        CalendarPlusActivity activity = start("calendar|Personal|#E53935|me@example.com\n"
                + "calendar|Work|#1E88E5|me@example.com\n");
        SubMenu group = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().getItem(0).getSubMenu();
        CheckBox personal = (CheckBox) group.getItem(0).getActionView();
        CheckBox work = (CheckBox) group.getItem(1).getActionView();
        // Each box's tag holds its calendar's id as a Long, and only the box tagged 1L may start
        // ticked, whichever of the two calendars got that id.
        assertEquals(personal.getTag().equals(1L), personal.isChecked());
        // At most one box starts ticked, since the stored list names a single id.
        assertFalse(work.isChecked() && personal.isChecked());
        // Ticking both leaves two ids in the list, so splitting "a,b" on commas gives a length of
        // 2.
        work.setChecked(true);
        personal.setChecked(true);
        assertEquals(2, app.theme.AppUtils.getPreferences(activity).getString("preferences_calendars_to_display", "").split(",").length);
        // In this mode the provider is left alone: Work's VISIBLE value is still 1, and only the
        // preferences record the ticks.
        assertEquals(1, visible(activity, "Work"));
    }

    /** The header shows the first account, which becomes the default account. */
    @Test
    public void headerShowsDefaultAccount() throws Exception {
        // No default account is set beforehand, so the drawer picks one and shows it in the
        // header.
        CalendarPlusActivity activity = start("calendar|Personal|#E53935|me@example.com\n");
        NavigationView view = activity.findViewById(R.id.navigation_view);
        TextView email = view.getHeaderView(0).findViewById(R.id.email);
        assertEquals("me@example.com", email.getText().toString());
        // The pick is also written to the preferences, not only shown.
        assertEquals("me@example.com", app.theme.AppUtils.getPreferences(activity).getString("preferences_default_account", null));
    }

    /** Tapping the header's picture offers the accounts; the one picked becomes the default account. */
    @Test
    public void profileTapPicksDefaultAccount() throws Exception {
        CalendarPlusActivity activity = start("calendar|Personal|#E53935|me@example.com\ncalendar|Club|#43A047|club@example.org\n");
        NavigationView view = activity.findViewById(R.id.navigation_view);
        assertEquals("club@example.org", app.theme.AppUtils.getPreferences(activity).getString("preferences_default_account", null));
        // The profile picture opens an AlertDialog listing the accounts, and
        // ShadowDialog.getLatestDialog returns the one just shown.
        view.getHeaderView(0).findViewById(R.id.profile).performClick();
        ListView accounts = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 is the account that is not yet the default; the row view is built through the
        // adapter's getView, so the list does not need to be laid out.
        assertEquals("me@example.com", ((TextView) accounts.getAdapter().getView(1, null, accounts).findViewById(R.id.email)).getText().toString());
        // Clicking that row must store the account as the default and also refresh the header's
        // e-mail text.
        shadowOf(accounts).performItemClick(1);
        assertEquals("me@example.com", app.theme.AppUtils.getPreferences(activity).getString("preferences_default_account", null));
        assertEquals("me@example.com", ((TextView) view.getHeaderView(0).findViewById(R.id.email)).getText().toString());
    }

    /** The drawer's Settings entry opens the settings, its About entry the About screen. */
    @Test
    public void settingsAndAboutEntriesOpenTheirScreens() throws Exception {
        // An empty event file is enough here, since only the fixed Settings and About entries are
        // used.
        CalendarPlusActivity activity = start("");
        // nav_settings and nav_about are items whose submenu's first item is the entry itself;
        // performItemAction on the MenuBuilder takes the same path as a tap, and
        // getNextStartedActivity then removes the launched intent from the queue.
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.nav_settings).getSubMenu().getItem(0), 0);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.nav_about).getSubMenu().getItem(0), 0);
        // The Settings intent was already taken from the queue above, so this call sees only the
        // About launch.
        assertEquals(InfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
