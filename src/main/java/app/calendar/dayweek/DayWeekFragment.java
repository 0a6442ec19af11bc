/*
 * Hosts a paged calendar of days: a ViewPager2 backed by DayViewAdapter shows one page per
 * position, with viewType days per page. In day view a page's position is the value of
 * DayViewAdapter.toJulianDay for its date; other view types start at the fixed position 5000 and
 * give the adapter a selected date instead. Selecting a page sends that page's time through
 * CalendarController and reloads events. EventLoader fetches events in the background for the
 * previous, current and next pages, and they are pushed into the adapter and the three cached
 * views. onResume restarts the loader, refreshes the time zone and reapplies a changed first day
 * of week; onPause stops the loader.
 */
package app.calendar.dayweek;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.view.DayAndWeekView;

import calendar.adapter.DayViewAdapter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import loader.EventLoader;
import app.settings.CalendarSettings;
import app.calendar2.JulianDayUtils;
import app.theme.AppUtils;

public class DayWeekFragment extends Fragment implements CalendarController.EventHandler {
    /**
     * Each run hands itself to AppUtils.getTimeZoneId, then requests events, so the zone used by
     * every Calendar built here is re-read before loading.
     */
    private final Runnable timeZoneUpdater = new Runnable() {
        @Override
        public void run() {
            timeZoneId = AppUtils.getTimeZoneId(
                    getActivity(), this);
            refreshEvents();
        }
    };
    private ViewPager2 viewPager;
    private ViewPager2.OnPageChangeCallback pageChangeListener;
    private CalendarController controller;
    private SharedPreferences prefs;
    /**
     * Days per page: 1 is day view, 7 with isWeekMode is the full week view, and loadEvents covers
     * three times this many days.
     */
    private int viewType = 1;
    private long initialTime;
    /**
     * Taken from the "isWeek" argument in onCreate, defaulting to true; it drives week-number
     * display and the full-week check.
     */
    private boolean isWeekMode = true;
    private int firstDayOfWeek;
    /**
     * Set in onPause and cleared in onResume; while set, page selections do not send the page time
     * to the controller.
     */
    private boolean paused;
    private String timeZoneId = null;
    private int lastHourHeight;
    private DayViewAdapter adapter = null;
    EventLoader eventLoader;
    private boolean pendingRefresh = false;
    private static final CalendarSettings settings = CalendarSettings.getInstance();

    /**
     * Leaves initialTime at 0 and viewType at 1, so the first page is day view at the epoch
     * instant.
     */
    public DayWeekFragment() {
    }

    /**
     * timeMillis picks the first page's date in setupAdapter, and viewType is the number of days
     * per page.
     */
    public DayWeekFragment(long timeMillis, int viewType) {
        initialTime = timeMillis;
        this.viewType = viewType;
    }

    /**
     * Touches only the three views the adapter caches; resetView skips any that is still null.
     */
    private void resetViews() {
        resetView((DayAndWeekView) adapter.getCurrentView());

        resetView((DayAndWeekView) adapter.getNextView());

        resetView((DayAndWeekView) adapter.getPreviousView());
    }

    private void resetView(DayAndWeekView view) {
        if (view != null) {
            view.handleOnResume();
            view.restartTimeUpdates();
        }
    }

    private boolean isHomeTimezone() {
        return CalendarUtils.isHomeTimezone(getActivity());
    }

    private boolean isDayView() {
        return viewType == 1;
    }


    private boolean isRtl() {
        Context context = getActivity();
        return context != null && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private boolean isFullWeekView() {
        return isWeekMode && viewType == 7;
    }

    /**
     * Only runs in the home time zone. The range spans three pages starting one page back: in week
     * view (viewType 7) it is 21 days from the current page's day number minus 7, and in day view
     * it is 3 days starting with the day before.
     */
    private void loadEvents() {
        if (!isHomeTimezone()) {
            return;
        }

        final ArrayList events = new ArrayList<>();

        // covers the previous, current and next page
        int range = viewType * 3;
        long timeForPosition = adapter.getTimeForPosition(viewPager.getCurrentItem());
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);

        Calendar time = Calendar.getInstance(timeZone);
        time.setTimeInMillis(timeForPosition);
        int startDay = JulianDayUtils.getDayNumber(time) - viewType;

        // The callback gets the list that the loader filled, and passes it to the adapter and to
        // the visible views.
        eventLoader.loadEventsInBackground(range, events, startDay, new Runnable() {
            @Override
            public void run() {
                adapter.setEvents(events);
                setEvents(events);
            }
        }, null);
    }

    /**
     * If the activity is gone, only the adapter gets the events. The hour text size is scaled by
     * scaledDensity, so a setting of 12 at density 2.0 gives 24 px. Each view gets the time of its
     * own position: the current one, one after, and one before.
     */
    private void setEvents(ArrayList events) {
        if (adapter != null)
            adapter.setEvents(events);

        Context context = getActivity();
        if (context == null) {
            return;
        }
        float displayDensity = context.getResources().getDisplayMetrics().scaledDensity;
        float textSize = settings.hourTextSize * displayDensity;

        int currentPosition = viewPager.getCurrentItem();

        DayAndWeekView current = (DayAndWeekView) adapter.getCurrentView();
        if (current != null) {
            current.setHourTextSize(textSize);
            current.setDisplayTime(adapter.getTimeForPosition(currentPosition));
            current.setUpEvents(events);
        }

        DayAndWeekView next = (DayAndWeekView) adapter.getNextView();
        if (next != null) {
            next.setHourTextSize(textSize);
            next.setDisplayTime(adapter.getTimeForPosition(currentPosition + 1));
            next.setUpEvents(events);
        }

        DayAndWeekView previous = (DayAndWeekView) adapter.getPreviousView();
        if (previous != null) {
            previous.setHourTextSize(textSize);
            previous.setDisplayTime(adapter.getTimeForPosition(currentPosition - 1));
            previous.setUpEvents(events);
        }
    }

    @Override
    public void handleEvent(CalendarController.EventInfo eventInfo) {
        // Events are dropped while disableAdapterUpdates has set force refresh; onResume clears
        // it.
        if ((adapter != null) && adapter.isForceRefresh())
            return;
        // Type 32 scrolls, with flag bit 1 meaning animate and bit 8 meaning ignore the time of
        // day; type 128 reloads events.
        if (eventInfo.eventType == 32L) {
            boolean animate = (eventInfo.flags & 1L) != 0;
            boolean ignoreTime = (eventInfo.flags & 8L) != 0;
            scrollToTime(eventInfo.selectedTime, animate, ignoreTime);
        } else if (eventInfo.eventType == 128L) {
            reloadEvents();
        }
    }

    @Override
    public long getSupportedEventTypes() {
        // 160 is 32 + 128, the two event types that handleEvent acts on.
        return 160L;
    }

    public void refreshEvents() {
        loadEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // onResume starts the thread again, so loading only runs between onResume and onPause.
        eventLoader.stopBackgroundThread();
    }

    private void applyFirstDayOfWeek(int firstDayOfWeek) {

        DayAndWeekView current = (DayAndWeekView) adapter.getCurrentView();
        if (current != null) {
            current.setFirstDayOfWeek(firstDayOfWeek);
        }

        DayAndWeekView next = (DayAndWeekView) adapter.getNextView();
        if (next != null) {
            next.setFirstDayOfWeek(firstDayOfWeek);
        }

        DayAndWeekView previous = (DayAndWeekView) adapter.getPreviousView();
        if (previous != null) {
            previous.setFirstDayOfWeek(firstDayOfWeek);
        }
    }

    /**
     * Sends event type 1024 with the current page's time as both start and end, with id -1, so
     * listeners follow the shown date.
     */
    private void reloadCurrentTime() {
        long eventTime = adapter.getTimeForPosition(viewPager.getCurrentItem());
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        time.setTimeInMillis(eventTime);
        long id = -1;
        controller.sendEvent(this, 1024L, time, time, null, id, 0, 0, null, null);
    }

    /**
     * Does nothing before the pager exists or while there is no current view. A date outside the
     * current view's visible range rebuilds paging around it and reloads events; a date inside it
     * is handed to the view's own goTo.
     */
    private void scrollToTime(Calendar day, boolean smoothScroll, boolean ignoreTime) {
        if (viewPager != null) {
            DayAndWeekView dayWeekView = ((DayAndWeekView) adapter.getCurrentView());
            if (dayWeekView != null) {
                if (dayWeekView.compareToVisibleTimeRange(day) != 0) {
                    long eventTime = day.getTimeInMillis();
                    Calendar time = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                    time.setTimeInMillis(eventTime);

                    int julianDay;
                    if (isDayView()) {
                        julianDay = DayViewAdapter.toJulianDay(time);
                    } else {
                        // Non-day views start again from the fixed position and show the target
                        // through the selected date, not through the position.
                        julianDay = 5000;
                        Calendar selectedDate = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                        selectedDate.setTimeInMillis(time.getTimeInMillis());

                        adapter.setSelectedDate(selectedDate);
                    }

                    adapter.setInitialPosition(julianDay);
                    viewPager.setCurrentItem(julianDay, smoothScroll);
                    adapter.notifyDataSetChanged();

                    loadEvents();
                } else
                    dayWeekView.goTo(day, smoothScroll, ignoreTime);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (lastHourHeight != settings.hourTextSize) {
            lastHourHeight = settings.hourTextSize;
        }

        paused = false;

        // Started before timeZoneUpdater runs, because that run already asks the loader for
        // events.
        eventLoader.startBackgroundThread();

        timeZoneUpdater.run();

        // Undoes disableAdapterUpdates so handleEvent acts on controller events again.
        adapter.setForceRefresh(false);

        boolean refreshed = false;

        // Only the full week view reacts to the first day of week; the preference defaults to 1
        // when missing.
        if (isFullWeekView()) {
            int newFirstDayOfWeek = prefs.getInt("firstDayOfWeek", 1);
            if (firstDayOfWeek != newFirstDayOfWeek) {
                firstDayOfWeek = newFirstDayOfWeek;
                adapter.setWeekStart(firstDayOfWeek);
                applyFirstDayOfWeek(firstDayOfWeek);

                long timeForPosition = adapter.getTimeForPosition(viewPager.getCurrentItem());
                Calendar time = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                time.setTimeInMillis(timeForPosition);
                // This sends the same time event that reloadCurrentTime would send, so refreshed
                // skips the second send below.
                controller.sendEvent(this, 1024L, time, time, null, -1, 0, 0, null, null);
                setViewsTime(viewPager.getCurrentItem());
                adapter.notifyDataSetChanged();
                refreshed = true;
            }
        }

        resetViews();

        if (!refreshed)
            reloadCurrentTime();

        // Runs a second load after the one in timeZoneUpdater, now that the views are reset and
        // their times set.
        loadEvents();
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        // Read before setNumDays so that it is the date of the page under the old layout, which
        // then becomes the selected date.
        long timeForPosition = adapter.getTimeForPosition(viewPager.getCurrentItem());
        adapter.setNumDays(this.viewType);
        Calendar selectedDate = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        selectedDate.setTimeInMillis(timeForPosition);
        adapter.setSelectedDate(selectedDate);
        // Day view pages are indexed by day, so the day view opens on the page of that date.
        int position = isDayView() ? DayViewAdapter.toJulianDay(selectedDate) : 5000;
        adapter.setInitialPosition(position);
        // Detaching and reattaching the adapter makes ViewPager2 drop the pages bound for the old
        // view type and rebuild them. It also resets the current item, so the page is set after.
        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Before onCreateView there is no pager or adapter to load into, so the call is ignored.
     */
    public void reloadEvents() {
        if (viewPager != null) {
            loadEvents();
        }
    }

    /**
     * Needs viewPager, timeZoneId and firstDayOfWeek to be set, which onCreateView does before
     * calling it. The adapter is attached before setCurrentItem so that the position exists.
     */
    protected void setupAdapter() {
        adapter = new DayViewAdapter(getActivity(), viewPager);
        adapter.setWeekStart(firstDayOfWeek);
        adapter.setNumDays(viewType);
        adapter.setShowWeekNumbers(isWeekMode);
        adapter.setRtl(isRtl());
        adapter.setTimeZone(timeZoneId);
        viewPager.setAdapter(adapter);

        Calendar selectedDate = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        selectedDate.setTimeInMillis(initialTime);

        int julianDay;
        // A day view opens on the page whose position is that day's number; other views open at
        // 5000 with the date passed to the adapter.
        if (isDayView()) {
            julianDay = DayViewAdapter.toJulianDay(selectedDate);
        } else {
            julianDay = 5000;
            Calendar weekDate = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            weekDate.setTimeInMillis(selectedDate.getTimeInMillis());

            adapter.setSelectedDate(weekDate);
        }

        adapter.setInitialPosition(julianDay);
        viewPager.setCurrentItem(julianDay, false);
    }

    /**
     * The time of the page now shown, as mapped by the adapter from the pager position.
     */
    public long getCurrentTimeMillis() {
        return adapter.getTimeForPosition(viewPager.getCurrentItem());
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Each view gets the time of its own position: the given one, one after, and one before, as
     * setEvents does.
     */
    private void setViewsTime(int position) {
        DayAndWeekView current = (DayAndWeekView) adapter.getCurrentView();
        if (current != null) {
            current.setDisplayTime(adapter.getTimeForPosition(position));
        }

        DayAndWeekView next = (DayAndWeekView) adapter.getNextView();
        if (next != null) {
            next.setDisplayTime(adapter.getTimeForPosition(position + 1));
        }

        DayAndWeekView previous = (DayAndWeekView) adapter.getPreviousView();
        if (previous != null) {
            previous.setDisplayTime(adapter.getTimeForPosition(position - 1));
        }
    }

    /**
     * Makes handleEvent ignore controller events until the next onResume.
     */
    public void disableAdapterUpdates() {
        if (adapter != null)
            adapter.setForceRefresh(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sends the shown page's time again after a configuration change.
        reloadCurrentTime();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Obtained here, before any callback or onResume sends events through it.
        controller = CalendarController.getInstance(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on lastHourHeight follows the hour text size setting, updated again in
        // onResume.
        lastHourHeight = settings.hourTextSize;

        Bundle bundle = getArguments();
        if (bundle != null) {
            isWeekMode = bundle.getBoolean("isWeek", true);
        }

        FragmentActivity context = getActivity();
        // Created once per fragment instance; onPause and onResume stop and start its background
        // thread.
        eventLoader = new EventLoader(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity context = getActivity();
        // Without an activity there are no preferences or time zone to read, so the default view
        // is returned and the pager is never set up.
        if (context == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        prefs = CalendarUtils.getSharedPreferences(context);
        timeZoneId = AppUtils.getTimeZoneId(context, timeZoneUpdater);
        firstDayOfWeek = prefs.getInt("firstDayOfWeek", 1);

        View view = inflater.inflate(R.layout.day_and_week_viewpager, container, false);

        viewPager = view.findViewById(R.id.viewPager);
        // Keeps one page on each side of the current page, matching the next and previous views
        // that the adapter caches.
        viewPager.setOffscreenPageLimit(1);
        setupAdapter();

        pageChangeListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                DayAndWeekView current = (DayAndWeekView) adapter.getCurrentView();
                if (current != null) {
                    current.handleScroll();
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                long timeForPosition = adapter.getTimeForPosition(position);

                // The page time is not sent while paused or detached, but the view callback and
                // event loading below still run.
                if (getActivity() != null && !paused) {
                    Calendar time = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                    time.setTimeInMillis(timeForPosition);
                    controller.sendEvent(this, 1024L, time, time, null, -1, 0, 0, null, null);
                }

                DayAndWeekView current = (DayAndWeekView) adapter.getCurrentView();
                if (current != null) {
                    current.handlePageSelected();
                }
                loadEvents();
            }
        };

        viewPager.registerOnPageChangeCallback(pageChangeListener);

        return view;
    }
}
