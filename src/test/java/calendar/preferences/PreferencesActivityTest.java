package calendar.preferences;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    private PreferencesActivity activity;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(null);
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Opens the sub-screen behind the root's entry key, as a tap does. */
    private Fragment open(String key) {
        CalendarPreferenceFragment root = (CalendarPreferenceFragment) shown();
        Preference entry = root.findPreference(key);
        entry.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    @Test
    public void everySubScreenOpens() {
        String[] keys = {"general", "view", "month_and_custom_week", "day_and_week_view", "new_event", "notification", "quick_add", "quick_responses"};
        for (String key : keys) {
            Fragment f = open(key);
            assertTrue(key, f instanceof PreferenceFragmentCompat && !(f instanceof CalendarPreferenceFragment));
            activity.getSupportFragmentManager().popBackStackImmediate();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
