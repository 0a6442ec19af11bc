package calendar.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.preferences.IntegerListPreference;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.Arrays;

public class BasePreferencesFragment extends PreferenceFragmentCompat {

  protected boolean isTablet;
  protected SharedPreferences sharedPrefs;

  /**
   * Boxes each int of the array resource into the list in order. An empty array gives an empty
   * list.
   */
  public static ArrayList toIntList(Resources resources, int id) {
    int[] intArray = resources.getIntArray(id);

    int size = intArray.length;
    ArrayList list = new ArrayList(size);
    for (int i = 0; i < size; ++i) {
      list.add(intArray[i]);
    }
    return list;
  }

  /**
   * The result is a separate ArrayList, so it can be resized even though Arrays.asList alone is
   * fixed-size.
   */
  public static ArrayList toStringList(Resources resources, int id) {
    String[] stringArray = resources.getStringArray(id);
    return new ArrayList(Arrays.asList(stringArray));
  }

  protected void onPreferenceBound(Preference pref) {

  }

  protected String getEditCustomNotificationTitle() {
    return getString(R.string.edit_custom_notification);
  }

  /**
   * This listener is static and shared by every bound preference. It always returns true, so the
   * change is always accepted.
   */
  protected static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
      String stringValue = String.valueOf(o);

      if (preference instanceof ListPreference) {
        ListPreference listPref = (ListPreference) preference;
        int prefIndex = listPref.findIndexOfValue(stringValue);
        // A negative index means the value is not among the list's values, and the summary is then
        // cleared.
        if (prefIndex >= 0) {
          preference.setSummary(listPref.getEntries()[prefIndex]);
        } else {
          preference.setSummary(null);
        }
      } else {
        preference.setSummary(stringValue);
      }
      return true;
    }
  };

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    setHasOptionsMenu(true);

    sharedPrefs = CalendarUtils.getSharedPreferences(getActivity());
    isTablet = getResources().getBoolean(R.bool.tablet_config);
    PreferenceManager manager = getPreferenceManager();
    manager.setSharedPreferencesName("com.jalvivex.vera.calendarplus.preferences");
    manager.setSharedPreferencesMode(0);
  }

  /**
   * Runs the listener once with the stored value so the summary matches saved state before any
   * user change.
   */
  protected void bindPreference(Preference preference) {
    preference.setOnPreferenceChangeListener(summaryUpdater);
    // Trigger the listener immediately with the preference's
    // current value.
    if (preference instanceof IntegerListPreference) {
      // Integer list preferences store ints, so they are read with getInt. The fallback is the
      // preference's current value parsed as an int.
      summaryUpdater.onPreferenceChange(preference,
          CalendarUtils.getSharedPreferences(preference.getContext()).getInt(preference.getKey(),
              Integer.parseInt(((ListPreference) preference).getValue())));
    } else {
      // Other preferences are read as strings, and a missing key shows an empty summary.
      summaryUpdater.onPreferenceChange(preference,
          CalendarUtils.getSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
    // Subclasses see the preference only after its summary has been set.
    onPreferenceBound(preference);
  }

}
