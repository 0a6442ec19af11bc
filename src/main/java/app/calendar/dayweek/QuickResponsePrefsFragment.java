/*
 * Builds a settings screen with one preference per stored quick response, sorted alphabetically,
 * each keyed by its index. Tapping a preference opens an edit dialog prefilled with its text. On
 * OK, the text is written under that preference's key, the summary is updated, and the whole
 * responses array is stored again. The responses and preferences arrays are parallel by index and
 * are only valid after onCreatePreferences has run.
 */
package app.calendar.dayweek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.android.calendar.CalendarUtils;
import ui.dialog.MaterialAlertDialogBuilder;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.Arrays;

public class QuickResponsePrefsFragment extends PreferenceFragmentCompat {
  /**
   * Index i here and in preferences refer to the same response.
   */
  String[] responses;
  Preference[] preferences;

  /**
   * This is the OK handler: it saves the text under the preference's own key (its index as a
   * string) and then syncs the shared array. The dialog and which arguments are not used.
   */
  private void saveResponse(EditText et, Preference preference, DialogInterface dialog, int which) {
    String response = et.getText().toString();
    getPreferenceManager().getSharedPreferences().edit().putString(preference.getKey(), response)
        .apply();
    preference.setSummary(response);
    updatePreference(preference, response);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Finds the edited entry by compareTo returning 0. It writes only when the text changed, so
   * confirming unchanged text stores nothing new.
   */
  private void updatePreference(Preference preference, String response) {
    for (int i = 0; i < preferences.length; i++) {
      if (preferences[i].compareTo(preference) == 0) {
        if (!responses[i].equals(response)) {
          responses[i] = response;
          preferences[i].setSummary(response);
          // Stores the array in its current index order; onCreatePreferences sorts it again on the
          // next load.
          CalendarUtils.setSharedPreference(getActivity(), "preferences_quick_responses", responses);
        }
      }
    }
  }

  private void showEditDialog(Preference preference) {
    LayoutInflater inflater =
        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.quick_response_edit, null, false);

    final EditText etv = (EditText) view.findViewById(R.id.contents);
    // Prefills the field with the summary, which holds the current response text.
    etv.setText(preference.getSummary());
    Dialog dialog = new MaterialAlertDialogBuilder(getActivity()).setView(view)
        .setPositiveButton(android.R.string.ok,
            (dialog1, which) -> saveResponse(etv, preference, dialog1, which))
        .setNegativeButton(android.R.string.cancel, null).create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Make keyboard appear
        etv.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!etv.hasFocus()) {
              etv.requestFocus();

              etv.setSelection(etv.getText().length());
              InputMethodManager imm =
                  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.showSoftInput(etv, InputMethodManager.SHOW_IMPLICIT);
            }
          }
        }, 350);
      }
    });

    dialog.show();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    final AppCompatActivity activity = (AppCompatActivity) this.getActivity();
    PreferenceScreen rootPrefs = getPreferenceManager().createPreferenceScreen(activity);
    // set the app bar title
    ActionBar ab = activity.getSupportActionBar();
    // The host must be an AppCompatActivity with a support action bar, because both the cast and
    // this call rely on it.
    ab.setTitle(R.string.quick_response_settings);

    // Build the preferences list from the stored quick responses
    responses = CalendarUtils.getQuickResponses(getActivity());

    // When there are no stored responses, the screen stays empty and preferences stays null.
    if (responses != null) {
      preferences = new Preference[responses.length];
      // Sorting before the loop makes the keys follow alphabetical order: {"Late", "Busy"} gives
      // key "0" to Busy and key "1" to Late, the same order as the dialog.
      Arrays.sort(responses);

      int i = 0;
      for (String response : responses) {
        Preference pref = new Preference(activity);
        pref.setSummary(response);
        pref.setKey(String.valueOf(i));

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            showEditDialog(preference);
            return true;
          }
        });
        preferences[i++] = pref;
        rootPrefs.addPreference(pref);
      }
    }
    setPreferenceScreen(rootPrefs);
  }
}
