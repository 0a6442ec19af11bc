/*
 * Tests the main calendar activity's navigation drawer. Tapping a row switches the shown view and
 * lets the drawer close. The rows' subtitles are derived from the controller's date, the
 * first-day-of-week preference and the custom view length. Each test builds a fresh activity
 * through start(), and rows are read by asking the list's adapter for a new view rather than from
 * laid-out children.
 */
package com.jalvivex.vera.calendarplus.fragments;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerHelperTest {

    /**
     * Idles the main looper after setup so work posted during creation has run before the test
     * looks at any view.
     */
    private CalendarPlusActivity start() throws Exception {
        Phone.setUp(null);
        CalendarPlusActivity activity = Robolectric.buildActivity(CalendarPlusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Passing null as the convert view makes the adapter inflate a new row, so its text reflects
     * the adapter's current data.
     */
    private static String row(ListView list, int position, int id) {
        View view = list.getAdapter().getView(position, null, list);
        // Turns every Unicode space separator into a plain space, such as a no-break or thin space
        // that date formatting may put around the dash, so assertions can use ordinary spaces.
        return ((TextView) view.findViewById(id)).getText().toString().replaceAll("\\p{Zs}", " ");
    }

    /** Tapping a view row in the drawer closes it and shows that view (here the agenda). */
    @Test
    public void rowTapSwitchesView() throws Exception {
        CalendarPlusActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Agenda", row(list, 4, R.id.row_title));
        // Uses the fifth attached child as the clicked view, which matches position 4 only while
        // the list shows its first row at the top.
        list.performItemClick(list.getChildAt(4), 4, 4);
        for (int frame = 0; frame < 60; frame++) { // the frames in which the drawer slides shut
            // Advances the drawer's settle animation by one step. Sixty steps of 16 ms give it
            // close to a second to finish shutting.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        assertEquals(CalendarPlusActivity.VIEW_TYPE_LIST, activity.getViewType());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The rows' subtitles: the week from the chosen first day, and the custom view's length and range. */
    @Test
    public void subtitlesFollowFirstDayAndCustomLength() throws Exception {
        // Committed before the activity is created, so creation already reads Monday as the first
        // day and the custom-view values that appear below as "3 days".
        CalendarUtils.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("firstDayOfWeek", Calendar.MONDAY)
                .putInt("preference_customViewTypeIndex", 1).putInt("preference_customViewType", 3).commit();
        CalendarPlusActivity activity = start();
        // 16 December 2026 is a Wednesday. With Monday first, its week runs 14 to 20 December, and
        // a three-day range starting on it ends on the 18th.
        Calendar day = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 12, 0);
        com.android.calendar.CalendarController.getInstance(activity).sendEvent(this, 32L, day, day, -1L, 0);
        // Switching views and then idling makes the drawer refresh its rows for the new date.
        activity.changeView(CalendarPlusActivity.VIEW_TYPE_MONTH);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("December 14 – 20", row(list, 1, R.id.sub_title));
        assertEquals("December", row(list, 2, R.id.sub_title));
        assertEquals("3 days", row(list, 3, R.id.row_title));
        assertEquals("December 16 – 18", row(list, 3, R.id.sub_title));
    }
}
