/*
 * Builds the root settings screen: fixed entries from XML open sub-screens, and below them one
 * category per account lists its calendars, loaded asynchronously from the Calendar provider.
 * loadCalendars starts a CalendarQueryHandler query, whose result goes into calendars before
 * populateCalendars adds categories and records them in categoryList so removeCategories can drop
 * them before a rebuild. A dialog creates a local calendar, keeping its chosen color and time zone
 * as view tags; the shared timezoneButton field lets onTimeZoneSet update the open dialog, and
 * insertLocalCalendar writes the row as a sync adapter. A completed insert, or a refresh flag set
 * on the activity and seen in onResume, clears the categories and reloads.
 */
package calendar.preferences;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.android.calendar.CalendarUtils;
import app.theme.AppUtils;
import com.android.timezonepicker.TimeZoneInfo;
import com.android.timezonepicker.TimeZonePickerDialog;
import ui.dialog.MaterialAlertDialogBuilder;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarVO;

import app.accounts.AccountGroups;
import colorpicker.ColorPickerDialog;
import app.calendar2.ColorPalette;
import app.calendar.dayweek.NavigationDrawerHelper;
import app.calendar.dayweek.QuickResponsePrefsFragment;
import app.recurrence2.CalendarCursorMapper;
import timezone.TimeZoneFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Top level Preference that displays a list of calendars and some general settings. */
public class CalendarPreferenceFragment extends PreferenceFragmentCompat
    implements Preference.OnPreferenceClickListener, TimeZonePickerDialog.OnTimeZoneSetListener {

  /**
   * buildCalendarList reads indices 8, 9 and 10 by position, so the column order here must stay
   * fixed; the last column computes a 1/0 flag for calendars whose account name equals their owner
   * account, aliased "primary" so the sort order in loadCalendars can use it.
   */
  private static final String[] CALENDAR_PROJECTION =
      new String[] {
        Calendars._ID, // 0
        Calendars.CALENDAR_DISPLAY_NAME, // 1
        Calendars.NAME, // 2
        Calendars.CALENDAR_COLOR, // 3
        Calendars.VISIBLE, // 4
        Calendars.OWNER_ACCOUNT, // 5
        Calendars.ACCOUNT_NAME, // 6
        Calendars.ACCOUNT_TYPE, // 7
        Calendars.MAX_REMINDERS, // 8
        Calendars.CALENDAR_ACCESS_LEVEL, // 9
        Calendars.SYNC_EVENTS, // 10
        "(" + Calendars.ACCOUNT_NAME + "=" + Calendars.OWNER_ACCOUNT + ") AS \"primary\""
      };
  /**
   * Last query result; null before loading finishes or when the query returned no rows, in which
   * case populateCalendars shows only a LOCAL category.
   */
  private List calendars = null;
  /**
   * Only the categories added by populateCalendars, so removeCategories can remove them while
   * leaving the fixed XML entries in place.
   */
  private List categoryList;
  /**
   * Recreated by each loadCalendars call; insertLocalCalendar uses it, so loadCalendars must have
   * run first.
   */
  private CalendarQueryHandler queryHandler;
  /**
   * Created once and reused for every new-calendar dialog; its listener is reset each time a
   * dialog opens so it targets that dialog's color button.
   */
  private ColorPickerDialog colorPickerDialog = null;
  /**
   * Button of the most recently opened new-calendar dialog; onTimeZoneSet writes its label and
   * tag, and the dialog's OK handler reads the tag.
   */
  private TextView timezoneButton;
  /**
   * Created when the new-calendar dialog opens and reused by onTimeZoneSet to label the chosen
   * zone.
   */
  private TimeZoneFormatter timezoneFormatter;

  /**
   * Adds one calendar row keyed by the calendar id; onResume later finds the row by that key to
   * apply a pending color change, and a click opens CalendarEditPreferences for that id.
   */
  private Preference createCalendarPreference(
      final PreferenceCategory preferenceCategory, final CalendarVO calendar) {

    Preference calendarPreference = new Preference(getActivity());
    calendarPreference.setTitle(calendar.getDisplayName());
    calendarPreference.setIcon(R.drawable.calendar_color_icon);
    calendarPreference.setKey(calendar.getId());
    int color = ColorPalette.getVariant(calendar.getColor());
    // SRC_ATOP paints the color only over the icon's opaque pixels, so the icon keeps its shape
    // but takes the calendar's color.
    calendarPreference.getIcon().setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_ATOP));
    preferenceCategory.addPreference(calendarPreference);

    calendarPreference.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            CalendarEditPreferences f = new CalendarEditPreferences();
            ((PreferencesActivity) getActivity()).showPendingColor();
            Bundle b = new Bundle();
            b.putString("title", String.valueOf(preference.getTitle()));
            b.putString("calendar_id", String.valueOf(calendar.getId()));
            f.setArguments(b);

            // Adding to the back stack lets back return to this list, whose onResume then applies
            // any pending color or refresh left by the edit screen.
            ft.replace(R.id.main_frame, f).addToBackStack(preference.getKey()).commit();

            return true;
          }
        });

    return calendarPreference;
  }

  /**
   * Adds the "new local calendar" row to the given category; clicking it builds a dialog with a
   * name field, a color button and a time zone button, and OK passes their values to
   * insertLocalCalendar.
   */
  private Preference createNewLocalCalendarPreference(
      final PreferenceCategory preferenceCategory) {
    Preference newLocalCalendarPreference = new Preference(getActivity());
    newLocalCalendarPreference.setTitle(R.string.new_local_calendar_label);
    newLocalCalendarPreference.setKey("create_new_local_calendar");

    preferenceCategory.addPreference(newLocalCalendarPreference);

    newLocalCalendarPreference.setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {
            LayoutInflater li = getActivity().getLayoutInflater();
            final View dialogView = li.inflate(R.layout.new_local_calendar, null);
            final EditText nameText =
                (EditText) dialogView.findViewById(R.id.calendar_name_edittext);

            final ImageButton colorButton =
                (ImageButton) dialogView.findViewById(R.id.calendar_color_image);

            final AlertDialog dialog =
                new MaterialAlertDialogBuilder(getActivity())
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                            String calendarName = nameText.getText().toString();

                            // Stays -1 when no color was picked, because the tag is only set by
                            // onColorSelected; otherwise it holds the converted stored color.
                            int calendarColor = -1;
                            if (colorButton.getTag() != null)
                              calendarColor = (int) colorButton.getTag();

                            // The tag is set to the device zone when the dialog opens and replaced
                            // by onTimeZoneSet, so it holds the last zone chosen.
                            String timezone = null;
                            if (timezoneButton.getTag() != null)
                              timezone = (String) timezoneButton.getTag();

                            // The insert runs asynchronously; success is reported through
                            // onInsertComplete and then onCalendarInserted.
                            insertLocalCalendar(getActivity(), calendarName, calendarColor, timezone);
                          }
                        })
                    .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                          }
                        })
                    .setView(dialogView)
                    .create();

            nameText.addTextChangedListener(
                new TextWatcher() {
                  @Override
                  public void onTextChanged(CharSequence s, int start, int before, int count) {
                  }

                  @Override
                  public void beforeTextChanged(
                      CharSequence s, int start, int count, int after) {
                  }

                  @Override
                  public void afterTextChanged(Editable s) {
                    // Keeps OK enabled only while the name is non-empty: typing "Work" enables it,
                    // deleting back to "" disables it again.
                    if (TextUtils.isEmpty(s.toString())) {
                      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                  }
                });

            // Timezone
            timezoneButton = (TextView) dialogView.findViewById(R.id.timezone_button);

            // Defaults to the device's current zone; the formatted name is shown while the raw
            // zone id goes into the tag that OK reads.
            String timezone = Time.getCurrentTimezone();

            timezoneFormatter = new TimeZoneFormatter(getActivity());
            CharSequence rawOffsetString = timezoneFormatter.formatDisplayName(getActivity(), timezone,
                System.currentTimeMillis(), false);

            timezoneButton.setTag(timezone);
            timezoneButton.setText(rawOffsetString);

            timezoneButton.setOnClickListener(
                new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                    // Open up a TimeZone picker dialog.
                    showTimeZonePicker();
                  }
                });

            // Color picker
            boolean isTablet = AppUtils.getBooleanResource(getActivity(), R.bool.tablet_config);

            // The listener is replaced each time because the previous one captured the color
            // button of an earlier dialog.
            if (colorPickerDialog == null) {
              colorPickerDialog = ColorPickerDialog.newInstance(-1L, isTablet);
            }
            colorPickerDialog.setOnColorSelectedListener(
                new ColorPickerDialog.OnColorSelectedListener() {

                  @Override
                  public void onColorSelected(int color) {
                    colorButton.setColorFilter(color, Mode.SRC_ATOP);

                    // The button is tinted with the picked color, but the tag keeps the value from
                    // toStoredColor, which is what is written to CALENDAR_COLOR.
                    color = colorPickerDialog.toStoredColor(color);
                    colorButton.setTag(color);
                  }
                });
            colorPickerDialog.setContext(getActivity());

            colorButton.setOnClickListener(
                new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {

                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    // Running pending transactions first makes isAdded reflect a show or dismiss
                    // still queued, so quick repeated taps do not show the same dialog fragment
                    // twice.
                    fm.executePendingTransactions();

                    if (!colorPickerDialog.isAdded()) {
                      colorPickerDialog.show(fm, "ColorPickerDialog");
                    }
                  }
                });

            // The positive button exists only once the dialog is shown, so it is disabled here for
            // the initially empty name rather than before show.
            dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                  @Override
                  public void onShow(DialogInterface arg0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                  }
                });

            dialog.setTitle(R.string.new_local_calendar_title);

            dialog.show();

            return true;
          }
        });

    return newLocalCalendarPreference;
  }

  /**
   * Removes each tracked category from the screen; the list itself is not cleared here, since
   * populateCalendars replaces it with a new one.
   */
  private void removeCategories() {
    if (categoryList != null && categoryList.size() > 0) {
      int numCtgs = categoryList.size();

      for (int i = 0; i < numCtgs; i++) {
        PreferenceCategory ctg = (PreferenceCategory) categoryList.get(i);
        getPreferenceScreen().removePreference(ctg);
      }
    }
  }

  /**
   * Marks the request as coming from a sync adapter for the LOCAL account, since the Calendar
   * provider accepts inserting calendars only from a sync adapter for the account named in the
   * query parameters.
   */
  public static Uri toLocalSyncUri(Uri uri) {
    return uri
        .buildUpon()
        .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(Calendars.ACCOUNT_NAME, "LOCAL")
        .appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL")
        .build();
  }

  /**
   * Handles the fixed entries registered in onCreatePreferences, mapping each key to its
   * sub-screen and replacing the main frame with it.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    PreferenceFragmentCompat fragment = null;
    String key = preference.getKey();

    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

    if (key.equals("general")) {
      fragment = new GeneralPreferencesFragment();
    } else if (key.equals("new_event")) {
      fragment = new EventPreferencesFragment();
    } else if (key.equals("view")) {
      fragment = new GeneralViewPreferencesFragment();
    } else if (key.equals("month_and_custom_week")) {
      fragment = new MonthAndCustomWeekViewPreferencesFragment();
    } else if (key.equals("day_and_week_view")) {
      fragment = new DayWeekPreferencesFragment();
    } else if (key.equals("quick_add")) {
      fragment = new QuickAddPreferenceFragment();
    } else if (key.equals("notification")) {
      fragment = new NotificationPreferencesFragment();
    } else if (key.equals("quick_responses")) {
      fragment = new QuickResponsePrefsFragment();
    } else {
      fragment = null;
    }

    // The back stack entry is named by the key so back returns to this root list.
    ft.replace(R.id.main_frame, fragment).addToBackStack(preference.getKey()).commit();

    return true;
  }

  /**
   * Restores the title, then applies state left on PreferencesActivity by the edit screen: a
   * pending color tints the row whose key is pendingKey (a calendar id), and a pending refresh
   * rebuilds the calendar categories.
   */
  @Override
  public void onResume() {
    super.onResume();
    PreferencesActivity activity = (PreferencesActivity) getActivity();
    if (activity != null) {
      ActionBar actionBar = activity.getSupportActionBar();
      actionBar.setTitle(R.string.menu_preferences);
      if (activity.isPendingColorChange()) {
        int color = activity.pendingColor;
        String key = activity.pendingKey;
        Preference p = findPreference(key);
        if (p != null) {
          // The icon is set again if missing so the color filter has a drawable to apply to.
          if (p.getIcon() == null) {
            p.setIcon(R.drawable.calendar_color_icon);
          }
          p.getIcon().setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_ATOP));
        }
      }
      if (activity.isPendingRefresh()) {
        // The flag is cleared before reloading so later resumes do not repeat the rebuild.
        activity.setPendingRefresh(false);
        removeCategories();
        loadCalendars();
      }
    }
  }

  /**
   * Inflates the fixed entries, routes their clicks to onPreferenceClick, then starts the calendar
   * query; calendar categories are appended after these entries when results arrive.
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    super.setPreferencesFromResource(R.xml.preferences_root, rootKey);

    Preference generalPref = findPreference("general");
    generalPref.setOnPreferenceClickListener(this);

    Preference newEventPref = findPreference("new_event");
    newEventPref.setOnPreferenceClickListener(this);

    Preference viewPref = findPreference("view");
    viewPref.setOnPreferenceClickListener(this);

    Preference monthAndCustomWeekPref = findPreference("month_and_custom_week");
    monthAndCustomWeekPref.setOnPreferenceClickListener(this);

    Preference dayAndWeekPref = findPreference("day_and_week_view");
    dayAndWeekPref.setOnPreferenceClickListener(this);

    Preference quickAddPref = findPreference("quick_add");
    quickAddPref.setOnPreferenceClickListener(this);

    Preference notificationPref = findPreference("notification");
    notificationPref.setOnPreferenceClickListener(this);

    Preference quickResponsePref = findPreference("quick_responses");
    quickResponsePref.setOnPreferenceClickListener(this);

    loadCalendars();
  }

  /**
   * Called by the time zone picker; updates the open dialog's button label and its tag, which the
   * OK handler reads as the zone to store.
   */
  @Override
  public void onTimeZoneSet(TimeZoneInfo tzi) {
    CharSequence rawOffsetString =
        timezoneFormatter.formatDisplayName(getActivity(), tzi.mTzId, System.currentTimeMillis(),
            false);

    if (timezoneButton != null) {
      timezoneButton.setText(rawOffsetString);
      timezoneButton.setTag(tzi.mTzId);
    }
  }

  /**
   * Groups calendars by account, orders the groups with the preferences_default_account value
   * passed in, and adds one category per group followed by a category for the map's "other" entry.
   * The "new local calendar" row goes at the end of the group whose last calendar belongs to
   * LOCAL/LOCAL, or into a separate LOCAL category when no such group exists or when there are no
   * calendars.
   */
  public void populateCalendars() {

    Activity activity = getActivity();
    // The query result arrives asynchronously and the fragment may already be detached, in which
    // case nothing is built.
    if (activity == null) {
      return;
    }
    if (calendars != null) {
      categoryList = new ArrayList<>();

      HashMap groupListMap = AccountGroups.groupByAccount(calendars);
      List orderedAccountLists =
          AccountGroups.orderAccountListsPrimary(
              groupListMap,
              CalendarUtils.getPreferences(activity)
                      .getString("preferences_default_account", null));
      boolean hasLocalCalendar = false;
      if (orderedAccountLists != null) {
        int numAccounts = orderedAccountLists.size();

        // add a preference category and then the calendar preferences of each account
        for (int i = 0; i < numAccounts; i++) {
          List accountList = (List) orderedAccountLists.get(i);
          // Null groups are skipped and get no category.
          if (accountList == null) {
            continue;
          }
          PreferenceCategory categoryPref = new PreferenceCategory(getActivity());
          getPreferenceScreen().addPreference(categoryPref);
          categoryList.add(categoryPref);

          int numCalendars = accountList.size();
          for (int cId = 0; cId < numCalendars; cId++) {
            CalendarVO calendar = (CalendarVO) accountList.get(cId);

            // The first calendar of a group sets the category key and title; the key joins account
            // name, type and group index with null parts as a space, e.g. "LOCAL", "LOCAL", index
            // 0 gives "LOCALLOCAL0", so two groups with the same account still get distinct keys.
            if (cId == 0) {
              String accountName = calendar.getAccountName();
              if (accountName == null) {
                accountName = " ";
              }

              String accountType = calendar.getAccountType();
              if (accountType == null) {
                accountType = " ";
              }
              categoryPref.setKey(accountName + accountType + String.valueOf(i));

              accountName = calendar.getAccountName();
              if (accountName == null) {
                accountName = "";
              }
              categoryPref.setTitle(accountName);
            }
            createCalendarPreference(categoryPref, calendar);

            // The check runs on the last calendar so the create row lands after all of the group's
            // calendars; the comparison ignores case, so "local"/"Local" also counts as LOCAL.
            if (cId == numCalendars - 1) {
              if (calendar.getAccountName() != null
                  && calendar.getAccountType() != null
                  && calendar.getAccountType().toUpperCase().equals("LOCAL".toUpperCase())
                  && calendar.getAccountName().toUpperCase().equals("LOCAL".toUpperCase())) {
                hasLocalCalendar = true;
                createNewLocalCalendarPreference(categoryPref);
              }
            }
          }
        }
        // No LOCAL group was found, so the create row gets its own category keyed "local".
        if (!hasLocalCalendar) {

          PreferenceCategory local = new PreferenceCategory(getActivity());
          String localKey = "local";
          local.setKey(localKey);
          getPreferenceScreen().addPreference(local);
          local.setTitle("LOCAL");
          categoryList.add(local);
          createNewLocalCalendarPreference(local);
        }
      } else {
        PreferenceCategory local = new PreferenceCategory(getActivity());
        String localKey = "local";
        local.setKey(localKey);
        getPreferenceScreen().addPreference(local);
        local.setTitle("LOCAL");
        categoryList.add(local);
        createNewLocalCalendarPreference(local);
      }

      // Calendars under the "other" key get a separate category; its title is set with the first
      // calendar, so only a non-empty list gets a title.
      List other = (List) groupListMap.get("other");
      if (other != null) {
        PreferenceCategory otherPref = new PreferenceCategory(getActivity());
        getPreferenceScreen().addPreference(otherPref);

        String otherKey = "other";
        otherPref.setKey(otherKey);
        categoryList.add(otherPref);

        for (int cId = 0; cId < other.size(); cId++) {
          CalendarVO calendar = (CalendarVO) other.get(cId);

          if (cId == 0) {
            otherPref.setTitle(getResources().getString(R.string.other));
          }

          // add calendar to the preference category
          createCalendarPreference(otherPref, calendar);
        }
      }
    } else {
      // No calendars were returned, so only the LOCAL category with the create row is shown.
      categoryList = new ArrayList<>();

      PreferenceCategory local = new PreferenceCategory(getActivity());
      String localKey = "local";
      local.setKey(localKey);
      getPreferenceScreen().addPreference(local);
      local.setTitle("LOCAL");
      categoryList.add(local);
      createNewLocalCalendarPreference(local);
    }
  }

  /**
   * Writes a visible, synced calendar with owner access under the LOCAL account, using the name
   * for both display name and name; color is -1 if none was picked.
   */
  public void insertLocalCalendar(Context context, String name, int color, String timezone) {

    Uri rUri = CalendarContract.Calendars.CONTENT_URI;
    Uri uri = toLocalSyncUri(rUri);

    ContentValues values = new ContentValues();
    values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
    values.put(Calendars.NAME, name);
    values.put(Calendars.ACCOUNT_TYPE, "LOCAL");
    values.put(Calendars.ACCOUNT_NAME, "LOCAL");
    values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
    values.put(Calendars.OWNER_ACCOUNT, "LOCAL");
    values.put(Calendars.CALENDAR_COLOR, color);
    values.put(Calendars.VISIBLE, 1);
    values.put(Calendars.SYNC_EVENTS, 1);
    values.put(Calendars.CALENDAR_TIME_ZONE, timezone);

    // Token 1 is the only token onInsertComplete acts on.
    queryHandler.startInsert(1, null, uri, values);
  }

  /**
   * Without calendar access it returns silently and builds no calendar categories. Each call
   * creates a new handler whose callbacks store results and rebuild the list, or reload after an
   * insert.
   */
  public void loadCalendars() {
    if (!CalendarUtils.hasCalendarAccess(getActivity())) {
      return;
    }

    queryHandler = new CalendarQueryHandler(getActivity().getContentResolver());
    queryHandler.setListener(new CalendarQueryHandler.Callback() {

      // The list may be null for an empty result; populateCalendars handles that case with a
      // LOCAL-only category.
      @Override
      public void onCalendarsLoaded(List calendars) {
        CalendarPreferenceFragment.this.calendars = calendars;
        populateCalendars();
      }

      @Override
      public void onCalendarInserted() {
        // Old categories are removed before the reload below so the rebuilt list does not
        // duplicate them.
        removeCategories();

        NavigationDrawerHelper.requestRefresh();
        Toast.makeText(getActivity(), R.string.new_local_calendar_creation_notice, Toast.LENGTH_SHORT)
            .show();

        loadCalendars();
        PreferencesActivity activity = (PreferencesActivity) getActivity();
        if (activity != null) {
          activity.reloadSettings();
        }
      }
    });

    // Primary calendars first (flag 1 before 0), then account name descending, then access level
    // descending, so within an account an owner calendar (700) sorts before a read-only one (200).
    String order =
        new StringBuilder()
            .append("\"primary\" DESC")
            .append(", ")
            .append(Calendars.ACCOUNT_NAME)
            .append(" DESC, ")
            .append(Calendars.CALENDAR_ACCESS_LEVEL)
            .append(" DESC")
            .toString();

    // Token 0 is matched in onQueryComplete; no selection is given, so all calendars are queried.
    queryHandler.startQuery(
        0, null, Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, order);
  }

  /**
   * Dismisses any picker already shown under the same tag so at most one is open, then starts a
   * new one at the current time and the app's time zone setting, reporting the choice to
   * onTimeZoneSet.
   */
  protected void showTimeZonePicker() {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putLong("bundle_event_start_time", System.currentTimeMillis());
    bundle.putString(
        "bundle_event_time_zone", CalendarUtils.getTimeZone(activity, null));

    FragmentManager fm = getActivity().getSupportFragmentManager();

    TimeZonePickerDialog tzpd =
        (TimeZonePickerDialog) fm.findFragmentByTag("TimeZonePicker");
    if (tzpd != null) {
      tzpd.dismiss();
    }
    tzpd = new TimeZonePickerDialog();
    tzpd.setArguments(bundle);
    tzpd.setOnTimeZoneSetListener(this);
    tzpd.show(fm, "TimeZonePicker");
  }

  /**
   * AsyncQueryHandler runs the query and insert on a worker thread and delivers completions on the
   * thread that created it, here the UI thread, so callbacks may touch views; being static, it
   * reaches the fragment only through the listener.
   */
  private static class CalendarQueryHandler extends AsyncQueryHandler {

    private Callback listener;

    public CalendarQueryHandler(ContentResolver cr) {
      super(cr);
    }

    /**
     * Returns null, not an empty list, for a null or empty cursor, and closes the cursor on every
     * path.
     */
    private List buildCalendarList(Cursor cursor) {
      List listCals = new ArrayList();

      if (cursor == null || !cursor.moveToFirst()) {
        if (cursor != null) {
          cursor.close();
        }
        return null;
      }

      cursor.moveToFirst();
      do {
        CalendarVO calendar = new CalendarVO();
        CalendarCursorMapper.map(cursor, calendar);
        // Columns 8 to 10 of the projection: max reminders, access level and sync flag; synced is
        // true only for the value 1.
        calendar.maxReminders = cursor.getInt(8);
        calendar.accessLevel = cursor.getInt(9);
        int synced = cursor.getInt(10);
        calendar.synced = synced == 1;
        listCals.add(calendar);
      } while (cursor.moveToNext());

      cursor.close();

      return listCals;
    }

    public void setListener(Callback listener) {
      this.listener = listener;
    }

    /**
     * A null uri means the insert failed, so no reload or notice follows.
     */
    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
      switch (token) {
        case 1:
          {
            if (listener != null && uri != null) {
              listener.onCalendarInserted();
            }
            break;
          }
      }
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      switch (token) {
        case 0:
          {
            List calendars = buildCalendarList(cursor);

            if (listener != null) {
              listener.onCalendarsLoaded(calendars);
            }
            break;
          }
      }
    }

    /**
     * Implemented by loadCalendars to receive the query result and the insert notification.
     */
    public interface Callback {

      void onCalendarsLoaded(List calendars);

      void onCalendarInserted();
    }
  }
}
