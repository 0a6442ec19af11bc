/*
 * Shows the quick-add settings, initializing each control from the inherited sharedPrefs. The
 * notification switch starts QuickAddNotificationService with action "add" or "remove"; turning it
 * on without a purchase shows an upgrade dialog and rejects the change. When the screen is
 * destroyed the activity is asked to reload settings.
 */
package calendar.preferences;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.android.calendar.CalendarUtils;
import app.theme.AppUtils;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.notification.QuickAddNotificationService;

import upgrade.UpgradeDialogHelper;

public class QuickAddPreferenceFragment extends BasePreferencesFragment {
  @Override
  public void onDestroy() {
    super.onDestroy();

    PreferencesActivity activity = (PreferencesActivity) getActivity();
    if (activity != null) activity.reloadSettings();
  }

  @Override
  public void onResume() {
    super.onResume();
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null) {
      ActionBar actionBar = activity.getSupportActionBar();
      actionBar.setTitle(R.string.quick_add);
    }
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    super.setPreferencesFromResource(R.xml.quick_add_preferences, rootKey);

    super.onCreatePreferences(savedInstanceState, rootKey);

    final SwitchPreferenceCompat confirmPref =
        (SwitchPreferenceCompat) findPreference("useQuickAddConfirm");

    // The switch is set from the stored value, defaulting to off.
    confirmPref.setChecked(sharedPrefs.getBoolean(confirmPref.getKey(), false));

    ListPreference inputTypePref =
        (ListPreference) findPreference("quickAddDefaultInputType");
    // The stored value is an index into the entries; e.g. 1 selects the second entry and shows it
    // as the summary, so the value must be within the entries' range.
    int value = CalendarUtils.getIntPreference(sharedPrefs, inputTypePref.getKey(), 0);
    inputTypePref.setValueIndex(value);
    inputTypePref.setSummary(inputTypePref.getEntries()[value]);
    bindPreference(inputTypePref);

    final SwitchPreferenceCompat notificationPref =
        (SwitchPreferenceCompat) findPreference("showQuickAddMenuInNotificationBar");
    notificationPref.setChecked(sharedPrefs.getBoolean(notificationPref.getKey(), false));
    notificationPref.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {

          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            Boolean newBooleanValue = (Boolean) newValue;
            // Returning false rejects the change, so the switch stays off while the upgrade dialog
            // is shown.
            if (newBooleanValue
                && !AppUtils.isPurchased(getActivity())) {
                UpgradeDialogHelper.show(getActivity(), true,
                        R.string.want_to_upgrade);

                return false;
            }

            Intent intent = new Intent();

              // The service distinguishes showing and removing the notification menu by the intent
              // action.
              if (newBooleanValue ) {
              intent.setAction("add");
            } else {
              intent.setAction("remove");
            }

            intent.setClass(getActivity(), QuickAddNotificationService.class);
            getActivity().startService(intent);

            // Returning true lets the switch keep and store the new value.
            return true;
          }
        });
  }
}
