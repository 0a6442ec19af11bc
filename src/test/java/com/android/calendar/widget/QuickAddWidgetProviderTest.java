/*
 * Runs the app's main activity through setup with no event file, then reads the quick-add widget
 * receiver's state from the package manager.
 */
package com.android.calendar.widget;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The quick-add widget is premium: with billing unpaid, after the app has started, it stays disabled. */
@RunWith(RobolectricTestRunner.class)
public class QuickAddWidgetProviderTest {

    @Test
    public void staysDisabledWhileUnpaid() throws Exception {
        Phone.setUp(null);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(CalendarPlusActivity.class).setup();

        ComponentName widget = new ComponentName(app, QuickAddWidgetProvider.class);
        PackageManager pm = app.getPackageManager();
        // DEFAULT means nothing changed the state at runtime. The manifest entry is read with
        // MATCH_DISABLED_COMPONENTS, so a disabled receiver is still returned, and its enabled
        // flag must be false.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(widget));
        assertFalse(pm.getReceiverInfo(widget, PackageManager.MATCH_DISABLED_COMPONENTS).enabled);
    }
}
