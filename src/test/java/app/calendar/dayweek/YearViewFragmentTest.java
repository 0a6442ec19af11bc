/*
 * Robolectric tests of the year view reached from the main screen's drawer. startYearView launches
 * CalendarPlusActivity with a selectedTime extra, fires the drawer's year item and returns the
 * fragment in the main frame. That fragment holds a ViewPager2 of year pages backed by a
 * YearAdapter. Helpers read the year of the current page and find the laid-out page of a given
 * year among the pager's RecyclerView children. The tests check that a month tap, a go-to event
 * sent through CalendarController and paging each keep the controller's time, the activity's view
 * type and the top date button in step.
 */
package app.calendar.dayweek;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.calendar.CalendarController;
import com.google.android.material.navigation.NavigationView;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import mitavio.yearview.R$id;
import mitavio.yearview.YearAdapter;
import mitavio.yearview.YearView;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YearViewFragmentTest {

    /**
     * Kept as fields so the helpers and tests share the activity that startYearView built.
     */
    private ActivityController<CalendarPlusActivity> activityController;
    private CalendarPlusActivity activity;

    @Before
    public void setUp() throws Exception {
        // Sets Phone up with no event file before each test.
        Phone.setUp(null);
    }

    /**
     * clear zeroes the time of day and milliseconds, so two calls with the same date give equal
     * getTimeInMillis values, which the month-tap test compares; month is zero-based, like the
     * Calendar constants.
     */
    private static Calendar date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /** Opens the main screen as a widget does, at the given time, then the drawer's year entry. */
    private YearViewFragment startYearView(long time) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarPlusActivity.class)
                .putExtra("selectedTime", time);
        // visible() attaches the window so layout runs and the views get real sizes, which page
        // and the width check rely on.
        activityController = Robolectric.buildActivity(CalendarPlusActivity.class, intent).setup().visible();
        activity = activityController.get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Fires the year entry as if it were tapped; the idle lets the fragment swap finish before
        // the view type and the fragment are read.
        drawer.getMenu().performIdentifierAction(R.id.nav_year, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CalendarPlusActivity.VIEW_TYPE_YEAR, activity.getViewType());
        return (YearViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private ViewPager2 pager(YearViewFragment fragment) {
        // The pager's id comes from the year-view library's R$id, not from the app's R.
        return fragment.getView().findViewById(R$id.viewPager);
    }

    private int shownYear(YearViewFragment fragment) {
        ViewPager2 pager = pager(fragment);
        // Maps the current page index to its year through the adapter.
        return ((YearAdapter) pager.getAdapter()).getYear(pager.getCurrentItem());
    }

    /** The laid-out page of year. */
    private View page(YearViewFragment fragment, int year) {
        // Child 0 of a ViewPager2 is the RecyclerView that holds its pages; only pages laid out
        // are its children, so a year off screen gives null.
        RecyclerView recycler = (RecyclerView) pager(fragment).getChildAt(0);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View page = recycler.getChildAt(i);
            if (((YearView) page.findViewById(R$id.yearView)).getYear() == year) return page;
        }
        return null;
    }

    /** The drawer's entry opens the year view at the shown year, and a tapped month opens the month view at it. */
    @Test
    public void tappedMonthOpensTheMonthView() {
        YearViewFragment fragment = startYearView(date(2030, Calendar.MARCH, 17).getTimeInMillis());
        assertEquals(2030, shownYear(fragment));
        View page = page(fragment, 2030);
        assertNotNull(page);
        // The view with id three is April, as the click below confirms; a positive width shows it
        // was laid out.
        View april = page.findViewById(R$id.three);
        assertTrue(april.getWidth() > 0);

        // The tap sets the controller to the first day of that month at midnight and switches the
        // activity to the month view.
        april.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(date(2030, Calendar.APRIL, 1).getTimeInMillis(),
                CalendarController.getInstance(activity).getTime());
        assertEquals(CalendarPlusActivity.VIEW_TYPE_MONTH, activity.getViewType());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof MonthViewFragment);
        // In the month view the top date button shows the month and the year.
        assertEquals("April 2030", ((TextView) activity.findViewById(R.id.top_button_date)).getText().toString());
    }

    /** A go-to event moves the pager to that year; paging reports 1 January of the new year. */
    @Test
    public void goToYearAndPaging() {
        YearViewFragment fragment = startYearView(date(2026, Calendar.JUNE, 1).getTimeInMillis());
        CalendarController controller = CalendarController.getInstance(activity);
        // The test itself is the event's source, and the target date travels as a Calendar; the
        // pager must land on the target's year while the activity stays in the year view.
        controller.sendEvent(this, 32L, date(2041, Calendar.JULY, 4), null, -1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2041, shownYear(fragment));
        assertEquals(CalendarPlusActivity.VIEW_TYPE_YEAR, activity.getViewType());

        // Steps back one page from the go-to target; passing false for smooth scroll makes the
        // change immediate, so a single idle is enough.
        pager(fragment).setCurrentItem(pager(fragment).getCurrentItem() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(controller.getTime());
        assertEquals(2040, time.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, time.get(Calendar.MONTH));
        assertEquals(1, time.get(Calendar.DAY_OF_MONTH));
        // In the year view the top date button shows the year alone.
        assertEquals("2040", ((TextView) activity.findViewById(R.id.top_button_date)).getText().toString());
    }

    /** The pages run from 1970 to 2100; going to a year before them shows the first page. */
    @Test
    public void pagesRunFrom1970To2100() {
        YearViewFragment fragment = startYearView(date(2100, Calendar.DECEMBER, 31).getTimeInMillis());
        // A page's index is its year minus the first page's year, so the last year sits at index
        // 130 of 131 pages.
        assertEquals(130, pager(fragment).getCurrentItem());
        assertEquals(131, pager(fragment).getAdapter().getItemCount());
        // A year before the first page ends on page 0 rather than failing.
        CalendarController.getInstance(activity).sendEvent(this, 32L, date(1969, Calendar.MAY, 1), null, -1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1970, shownYear(fragment));
    }
}
