/*
 * Checks the app bar colour of ImmersiveActivity under both header styles. It builds the activity
 * twice, first with default preferences and then after the seamless header is turned off and
 * header theme 3 is picked, and reads the colour from the app bar's ColorDrawable background.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.graphics.drawable.ColorDrawable;

import com.android.calendar.CalendarUtils;
import com.google.android.material.elevation.SurfaceColors;
import com.jalvivex.calendar.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Phone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveActivityTest {

    /** The full-screen pages' app bar: the surface colour, or with the seamless header off the header colour chosen in the settings. */
    @Test
    public void appBarFollowsSeamlessHeaderSetting() throws Exception {
        Phone.setUp(null);
        ImmersiveActivity seamless = Robolectric.buildActivity(ImmersiveActivity.class).setup().get();
        assertEquals(SurfaceColors.SURFACE_2.getColor(seamless), appBarColor(seamless));

        // The preferences are written with commit, which returns only once the write is done,
        // before the second activity is built.
        CalendarUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preferences_use_seamless_header_style", false).putInt("headerA_theme", 3).commit();
        ImmersiveActivity plain = Robolectric.buildActivity(ImmersiveActivity.class).setup().get();
        assertEquals(CalendarUtils.HEADER_COLORS[3], appBarColor(plain));
    }

    private static int appBarColor(ImmersiveActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.appbar).getBackground()).getColor();
    }
}
