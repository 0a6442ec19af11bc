/*
 * Robolectric tests of the settings screens. setUp writes a one-calendar file, calls Phone.setUp,
 * starts PreferencesActivity and keeps its shared preferences. Tests move between screens with
 * tap(), which clicks a preference by key on the fragment shown in main_frame, forces the fragment
 * transaction and returns the new fragment; toolbar actions go through pickAction() and list
 * dialogs through chooseItem(). Each test then checks where the setting ends up: shared
 * preferences, the calendars provider, CalendarSettings, the package manager or the theme of a
 * freshly started activity.
 */
package calendar.preferences;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.Purchase;
import com.android.calendar.CalendarUtils;
import com.android.calendar.event.EditEventActivity;
import com.android.timezonepicker.TimeZoneInfo;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.jalvivex.calendar.common.billing.BillingClientLifecycle;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.activities.InfoActivity;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import app.settings.CalendarSettings;
import colorpicker.ColorPickerDialog;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    private PreferencesActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A new temporary file for each test; its single calendar line gives the root screen one
        // account and one calendar to list.
        File events = File.createTempFile("events", ".txt");
        try (FileWriter w = new FileWriter(events)) {
            w.write("calendar|Personal|#E53935|me@example.com\n");
        }
        Phone.setUp(events.getPath());
        // setup() takes the activity through create, start and resume, so the root screen is
        // attached before the first idle.
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        prefs = CalendarUtils.getSharedPreferences(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment in main_frame changes as sub-screens are pushed, so callers read it again after
     * each navigation.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Taps the row of key on the screen shown and returns the screen shown then. */
    private Fragment tap(String key) {
        ((PreferenceFragmentCompat) shown()).findPreference(key).performClick();
        // Commits the fragment replacement the click requested right away, so shown() returns the
        // new screen instead of the old one.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return shown();
    }

    /** Picks the toolbar's action by the word the user sees: its menu lists each action by name. */
    private void pickAction(String word) {
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).showOverflowMenu();
        idle();
        // The overflow menu is shown as a popup window whose content is a ListView; each row's
        // title view is compared with the word.
        ListView list = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (word.equals(((TextView) row.findViewById(androidx.appcompat.R.id.title)).getText().toString())) {
                // The row index is passed as both position and id.
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row title matches the word.
        fail(word + " not listed");
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void chooseItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // Builds the row view for the position and passes it with the position as the id, the way
        // a user tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private String calendarName(String account) {
        ContentResolver cr = activity.getContentResolver();
        try (Cursor c = cr.query(Calendars.CONTENT_URI, new String[]{Calendars.CALENDAR_DISPLAY_NAME},
                Calendars.ACCOUNT_NAME + "=?", new String[]{account}, null)) {
            // Returns null when no calendar has that account, which the delete check below relies
            // on.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Every sub-screen opens from the root, which lists the calendars by account. */
    @Test
    public void rootOpensEverySubScreenAndListsCalendars() {
        CalendarPreferenceFragment root = (CalendarPreferenceFragment) shown();
        // The account row is keyed by the account name followed by the suffix LOCAL0, and the
        // calendar row by its id, 1.
        assertEquals("me@example.com", root.findPreference("me@example.comLOCAL0").getTitle());
        assertEquals("Personal", root.findPreference("1").getTitle());
        String[] keys = {"general", "view", "month_and_custom_week", "day_and_week_view", "new_event",
                "notification", "quick_add", "quick_responses"};
        for (String key : keys) {
            Fragment f = tap(key);
            // Each key must open some preference screen other than the root.
            assertTrue(key, f instanceof PreferenceFragmentCompat && !(f instanceof CalendarPreferenceFragment));
            // Going back to the root lets the next key be found on it.
            activity.getSupportFragmentManager().popBackStackImmediate();
            idle();
        }
    }

    /** A new local calendar gets the name typed in, the zone shown and owner access. */
    @Test
    public void createsLocalCalendar() throws Exception {
        tap("create_new_local_calendar");
        AlertDialog dialog = latestDialog();
        // OK stays disabled until a name is typed.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.calendar_name_edittext)).setText("Trips");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sleep and then the idle give any asynchronous write time to reach the provider
        // before the query.
        Thread.sleep(200);
        idle();
        try (Cursor c = activity.getContentResolver().query(Calendars.CONTENT_URI,
                new String[]{Calendars.CALENDAR_TIME_ZONE, Calendars.CALENDAR_ACCESS_LEVEL},
                Calendars.CALENDAR_DISPLAY_NAME + "=?", new String[]{"Trips"}, null)) {
            assertTrue(c.moveToFirst());
            // The new calendar takes the device's default time zone.
            assertEquals(java.util.TimeZone.getDefault().getID(), c.getString(0));
            assertEquals(Calendars.CAL_ACCESS_OWNER, c.getInt(1));
        }
    }

    /** A calendar's screen renames it, its colour picker stores the colour in it, and it deletes it. */
    @Test
    public void calendarScreenRenamesAndRecolours() throws Exception {
        // The key 1 is the calendar's id, so this opens that calendar's own screen.
        CalendarEditPreferences edit = (CalendarEditPreferences) tap("1");
        Thread.sleep(200);
        idle();
        pickAction("Rename");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.calendar_name_edittext)).setText("Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thread.sleep(200);
        idle();
        assertEquals("Home", calendarName("me@example.com"));

        edit.findPreference("preference_calendar_color").performClick();
        idle();
        ColorPickerDialog picker = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("ColorPickerDialog");
        // The picker's callback is called directly. The query below has no selection, so it reads
        // the only calendar, the one just recoloured.
        picker.onColorSelected(0xFF33B679);
        try (Cursor c = activity.getContentResolver().query(Calendars.CONTENT_URI,
                new String[]{Calendars.CALENDAR_COLOR}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0xFF33B679, c.getInt(0));
        }
        // The activity keeps a flag that a colour change is pending.
        assertTrue(activity.isPendingColorChange());

        // Its delete action reads as deleting it, asks under the calendar's name (not an event's question) and deletes it.
        pickAction("Delete");
        dialog = latestDialog();
        // The dialog title is the calendar's new name, Home.
        assertEquals("Home", ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thread.sleep(200);
        idle();
        assertNull(calendarName("me@example.com"));
        // The closed screen no longer listens for account changes.
        assertTrue(shadowOf(android.accounts.AccountManager.get(activity)).getListeners().isEmpty());
    }

    /** The general settings store what the views read: first day as an int, home zone, widgets, palette, start view kept on opening; language opens the system's screen. */
    @Test
    public void generalSettingsReachWhatTheViewsRead() throws Exception {
        // A start view preset before the general screen opens must survive the opening unchanged,
        // as checked just below.
        prefs.edit().putInt("preferences_app_start_view", 2).commit();
        GeneralPreferencesFragment general = (GeneralPreferencesFragment) tap("general");
        assertEquals(2, prefs.getInt("preferences_app_start_view", -1));
        tap("preferences_default_language");
        // Language opens no dialog; it starts the system's per-app locale screen instead.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(android.provider.Settings.ACTION_APP_LOCALE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        tap("preferences_app_palette_theme");
        ((com.jalvivex.colorpicker.ColorPaletteDialog) activity.getSupportFragmentManager().findFragmentByTag("ColorPalettePickerDialog")).onColorSelected(2);
        assertEquals(2, prefs.getInt("preferences_app_palette_theme", -1));
        androidx.preference.ListPreference firstDay = general.findPreference("firstDayOfWeek");
        // The list preference holds the string "2", but getInt succeeds only if the value was
        // stored as an int.
        firstDay.setValue("2");
        assertEquals(2, prefs.getInt("firstDayOfWeek", 0));

        ((SwitchPreferenceCompat) general.findPreference("preferences_home_tz_enabled")).setChecked(true);
        // With the home zone switched on, the zone chosen in the picker is what CalendarUtils
        // reports.
        general.onTimeZoneSet(new TimeZoneInfo("Asia/Tokyo"));
        assertEquals("Asia/Tokyo", CalendarUtils.getTimeZone(activity, null));

        // q is the index of the quick-add widget in the list the dialog shows; the loop expects
        // that widget to be listed.
        List<componentinfo.ComponentEntry> widgets = CalendarUtils.getWidgetComponents(activity);
        ComponentName widget = widgets.get(0).componentName;
        ComponentName quickAdd = new ComponentName(activity, com.android.calendar.widget.QuickAddWidgetProvider.class);
        int q = 0;
        while (!widgets.get(q).componentName.equals(quickAdd)) q++;
        general.findPreference("preferences_widgets").performClick();
        idle();
        AlertDialog dialog = latestDialog();
        // Unpaid, the premium quick-add widget is listed off (a tap ticks it), and the tick does not enable it.
        chooseItem(dialog, q);
        assertTrue(dialog.getListView().isItemChecked(q));
        // Tapping row 0 turns the first widget off, as the wait below expects it to end up
        // disabled.
        chooseItem(dialog, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 20 times, idling and sleeping 50 ms each time (about one second in all),
        // until the first widget is disabled.
        for (int i = 0; i < 20 && activity.getPackageManager().getComponentEnabledSetting(widget)
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getComponentEnabledSetting(widget));
        assertFalse(activity.getPackageManager().getComponentEnabledSetting(quickAdd) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /** Stores the Dark theme and starts the screen afresh (it may recreate itself in that theme). */
    private boolean startsDark(Class<? extends android.app.Activity> screen) {
        // Stored before the screen is built, so the screen reads the Dark value as it starts.
        prefs.edit().putInt("preference_app_theme", 1).commit();
        org.robolectric.android.controller.ActivityController<? extends android.app.Activity> fresh = Robolectric.buildActivity(screen).setup();
        idle();
        // Idling first lets any recreation finish, so the theme is read from the activity now in
        // use.
        return CalendarUtils.isDarkTheme(fresh.get());
    }

    /** With the Dark theme stored, the event editor, the settings and quick add start dark. */
    @Test
    public void darkThemeReachesSettings() {
        assertTrue(startsDark(com.jalvivex.vera.calendarplus.activities.QuickAddActivity.class));
        assertTrue(startsDark(EditEventActivity.class));
        assertTrue(startsDark(PreferencesActivity.class));
    }

    /** With the Dark theme stored, About starts dark. */
    @Test
    public void darkThemeReachesAbout() {
        assertTrue(startsDark(InfoActivity.class));
    }

    /** With the Dark theme stored, the main screen starts dark, and one left open is dark on return. */
    @Test
    public void darkThemeReachesMainScreen() {
        // This instance is created before the Dark theme is stored and paused, so the resume below
        // tests the return to a screen left open.
        ActivityController<CalendarPlusActivity> open = Robolectric.buildActivity(CalendarPlusActivity.class).setup().pause();
        assertTrue(startsDark(CalendarPlusActivity.class));
        open.resume();
        idle();
        MaterialShapeDrawable bar = (MaterialShapeDrawable) open.get().findViewById(R.id.app_bar).getBackground();
        // A fill luminance below 0.05 means the app bar is near-black.
        assertTrue(Color.luminance(bar.getFillColor().getDefaultColor()) < 0.05f);
    }

    /** A colour picked for a view colour is stored and applied to the display settings. */
    @Test
    public void viewColourIsStoredAndApplied() {
        tap("view");
        tap("preferences_sunday_color");
        // This picker's tag differs from the calendar screen's. The choice only counts once the
        // dialog's OK is pressed.
        ColorPickerDialog picker = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("ColorPickerDialogFragment");
        picker.onColorSelected(0xFFD50000);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0xFFD50000, prefs.getInt("preferences_sunday_color", 0));
        // The display-settings singleton holds the same colour as the preference.
        assertEquals(0xFFD50000, CalendarSettings.getInstance().sundayColor);
    }

    /** A premium option shows the upgrade dialog and stays off while billing reports no purchase. */
    @Test
    public void premiumOptionShowsUpgradeDialogAndStaysLocked() {
        PreferenceFragmentCompat month = (PreferenceFragmentCompat) tap("month_and_custom_week");
        SwitchPreferenceCompat multiweek = month.findPreference("preferences_highlight_multiweek_events");
        // Without a purchase, the click leaves the switch off, stores nothing and shows the
        // upgrade message.
        multiweek.performClick();
        idle();
        assertFalse(multiweek.isChecked());
        assertFalse(prefs.getBoolean("preferences_highlight_multiweek_events", false));
        android.widget.TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.want_to_upgrade), message.getText().toString());
    }

    /** Only a purchase that billing reports unlocks the option. */
    @Test
    public void purchaseUnlocksPremiumOption() throws Exception {
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication());
        // A Purchase made from empty JSON and signature is pushed into the billing live data; the
        // finally block empties it again so later tests see no purchase.
        billing.purchaseLiveData.setValue(java.util.Collections.singletonList(new Purchase("{}", "")));
        try {
            tap("month_and_custom_week");
            ((PreferenceFragmentCompat) shown()).findPreference("preferences_highlight_multiweek_events").performClick();
            idle();
            assertTrue(prefs.getBoolean("preferences_highlight_multiweek_events", false));
        } finally {
            billing.purchaseLiveData.setValue(java.util.Collections.emptyList());
        }
    }

    /** The indentation threshold is offered only when overlapping events are shown side by side. */
    @Test
    public void dayWeekIndentationFollowsOverlapMode() {
        DayWeekPreferencesFragment dayWeek = (DayWeekPreferencesFragment) tap("day_and_week_view");
        androidx.preference.ListPreference overlap = dayWeek.findPreference("preference_overlapping_events_display");
        Preference threshold = dayWeek.findPreference("preferences_indentation_events_threshold");
        assertTrue(threshold.isEnabled());
        // callChangeListener runs the listener without storing the value; the value 1 disables the
        // threshold, which starts out enabled.
        overlap.callChangeListener("1");
        assertFalse(threshold.isEnabled());
    }

    /** The default duration chosen is stored in minutes. */
    @Test
    public void newEventDefaultDuration() {
        tap("new_event");
        tap("default_duration");
        chooseItem(latestDialog(), 0);
        // The first entry is stored as 1440 minutes, that is 24 × 60.
        assertEquals(1440, prefs.getInt("default_duration", 0));
    }

    /** Alerts can be turned off, and the default snooze chosen is stored in minutes. */
    @Test
    public void alertsAndDefaultSnooze() {
        PreferenceFragmentCompat alerts = (PreferenceFragmentCompat) tap("notification");
        alerts.findPreference("preferences_alerts").performClick();
        // The click turns alerts from their default of on to off.
        assertFalse(prefs.getBoolean("preferences_alerts", true));
        tap("preferences_default_snooze");
        chooseItem(latestDialog(), 1);
        // The second entry is stored as 5 minutes.
        assertEquals(5, prefs.getInt("preferences_default_snooze", 0));
    }
}
