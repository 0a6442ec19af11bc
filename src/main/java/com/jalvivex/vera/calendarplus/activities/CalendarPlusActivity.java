package com.jalvivex.vera.calendarplus.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.google.android.material.navigation.NavigationView;
import com.jalvivex.vera.calendarplus.fragments.DrawerHelper;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.view.DayAndWeekView;
import com.jalvivex.vera.calendarplus.view.HeaderView;

import java.util.ArrayList;
import app.calendar.dayweek.DayWeekFragment;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.calendar.dayweek.MonthViewFragment;
import app.calendar.dayweek.NavigationDrawerHelper;
import app.calendar.dayweek.YearViewFragment;
import app.calendar2.JulianDayUtils;
import app.theme.CalendarHelper;
import calendar.adapter.AgendaListAdapter;
import app.theme.AppUtils;
import calendar.adapter.AgendaListAdapter;
import pub.devrel.easypermissions.EasyPermissions;
import viewmodel.CalendarViewModel;

/**
 * The main screen: a toolbar, the navigation drawer and the content area that shows the chosen
 * calendar view.
 */
public class CalendarPlusActivity extends AppCompatActivity implements CalendarController.EventHandler,
        DayAndWeekView.LongClickListener {

    public static final int VIEW_TYPE_LIST = 1;
    public static final int VIEW_TYPE_DAY = 2;
    public static final int VIEW_TYPE_WEEK = 3;
    public static final int VIEW_TYPE_CUSTOM = 4;
    public static final int VIEW_TYPE_MONTH = 5;
    public static final int VIEW_TYPE_YEAR = 7;

    private static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private int viewType = VIEW_TYPE_MONTH;
    private CalendarController controller;
    private HeaderView headerView;
    private NavigationDrawerHelper navigationDrawerHelper;
    private DrawerHelper drawerHelper;
    /** The view types of the drawer's rows, top down. */
    private static final int[] DRAWER_ROWS = {VIEW_TYPE_DAY, VIEW_TYPE_WEEK, VIEW_TYPE_MONTH, VIEW_TYPE_CUSTOM, VIEW_TYPE_LIST};
    private ListView agendaList;
    /** The theme (CalendarUtils.getThemeIndex) the screen was made in. */
    private int themeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyPaletteNoActionBar(this);
        super.onCreate(savedInstanceState);
        CalendarUtils.setupTheme(this);
        themeIndex = CalendarUtils.getThemeIndex(this);
        setContentView(R.layout.calendar_plus_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.closed);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        headerView = new HeaderView(toolbar.getContext(), viewType, true);
        toolbar.addView(headerView);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        // The year view's entry, below the drawer's other entries.
        navigationView.getMenu().add(Menu.NONE, R.id.nav_year, Menu.CATEGORY_SECONDARY, R.string.year_view)
                .setIcon(R.drawable.outline_calendar_view_year_24);
        drawerHelper = new DrawerHelper(this);
        // Its views are found once the drawer's list has laid out its header.
        navigationView.post(() -> drawerHelper.setup(this, navigationView));
        navigationDrawerHelper = new NavigationDrawerHelper(this);
        navigationDrawerHelper.setListener(this::refresh);
        navigationDrawerHelper.init(this, navigationView);
        navigationView.setNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_year) {
                changeView(VIEW_TYPE_YEAR);
                closeDrawer();
                return true;
            }
            // The entries that NavigationDrawerHelper adds below the calendars.
            if (item.getItemId() == R.id.nav_settings || item.getItemId() == R.id.nav_about) {
                closeDrawer();
                startActivity(new Intent(this, item.getItemId() == R.id.nav_settings
                        ? PreferencesActivity.class : InfoActivity.class));
                return true;
            }
            return false;
        });

        if (!EasyPermissions.hasPermissions(this, CALENDAR_PERMISSIONS)) {
            EasyPermissions.requestPermissions(this, getString(R.string.app_name), 0, CALENDAR_PERMISSIONS);
        }
        // The handler of view switches is registered first, so it runs before the view's own.
        controller = CalendarController.getInstance(this);
        controller.registerEventHandler(0, this);
        if (savedInstanceState != null) {
            viewType = savedInstanceState.getInt("view_type", VIEW_TYPE_MONTH);
        } else {
            // The settings' start view; 0 (the system default) keeps the month.
            int startView = CalendarUtils.getIntPreference(CalendarUtils.getPreferences(this), "preferences_app_start_view", 0);
            if (startView != 0) {
                viewType = startView;
            }
            // A widget opens the app at a time.
            long selectedTime = getIntent().getLongExtra("selectedTime", 0);
            if (selectedTime != 0) {
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(selectedTime);
                controller.sendEvent(this, 1024L, time, time, -1, 0);
            }
        }
        changeView(viewType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the settings with another theme chosen, the screen is made again in it.
        if (CalendarUtils.getThemeIndex(this) != themeIndex) {
            recreate();
        }
        navigationDrawerHelper.refresh();
        // Back from the editor, the agenda list shows the calendar's rows again.
        if (viewType == VIEW_TYPE_LIST) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        headerView.stopRefresh();
        controller.deregisterEventHandler(0);
        controller.deregisterEventHandler(R.id.main_frame);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("view_type", viewType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        navigationDrawerHelper.queryCalendars();
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Shows the calendar view of the given type (one of the VIEW_TYPE values) in the content area. */
    public void changeView(int viewType) {
        this.viewType = viewType;
        setTitle(R.string.app_name);
        if (agendaList != null) {
            ((ViewGroup) findViewById(R.id.main_frame)).removeView(agendaList);
            agendaList = null;
        }
        headerView.setMainView(viewType);
        headerView.setTime(CalendarController.getInstance(this).getTime());
        for (int row = 0; row < DRAWER_ROWS.length; row++) {
            if (DRAWER_ROWS[row] == viewType) {
                drawerHelper.setSelectedIndex(row);
            }
        }
        drawerHelper.setTime(CalendarController.getInstance(this).getTime());
        Fragment fragment = null;
        switch (viewType) {
            case VIEW_TYPE_LIST:
                showAgenda();
                break;
            case VIEW_TYPE_MONTH:
                // A new month view starts at the controller's time, not at one an earlier view saved.
                new ViewModelProvider(this).get(CalendarViewModel.class).setTimeMillis(controller.getTime());
                fragment = new MonthViewFragment();
                break;
            case VIEW_TYPE_CUSTOM:
                // The custom view's length in days; from two weeks on it is the N-week grid.
                int days = CalendarUtils.getIntPreference(CalendarUtils.getPreferences(this), "preference_customViewType", 14);
                if (days > 7) {
                    new ViewModelProvider(this).get(CalendarViewModel.class).setTimeMillis(controller.getTime());
                    fragment = new MonthViewFragment(days / 7);
                } else {
                    fragment = new DayWeekFragment(controller.getTime(), days);
                }
                break;
            case VIEW_TYPE_DAY:
            case VIEW_TYPE_WEEK:
                showDayWeekView(viewType);
                break;
            case VIEW_TYPE_YEAR:
                fragment = new YearViewFragment();
                Calendar time = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtils.getTimeZone(this, null)));
                time.setTimeInMillis(controller.getTime());
                Bundle args = new Bundle();
                args.putInt("year", time.get(Calendar.YEAR));
                fragment.setArguments(args);
                break;
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commitNow();
            controller.registerEventHandler(R.id.main_frame, (CalendarController.EventHandler) fragment);
        }
    }

    @Override
    public long getSupportedEventTypes() {
        return 32L | 1024L;
    }

    /**
     * A go-to event that names another view type switches to that view, at the event's time; a
     * title update shows the view's new time in the header.
     */
    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        if (event.eventType == 32L && event.viewType > 0 && event.viewType != viewType) {
            changeView(event.viewType);
        } else if (event.eventType == 1024L) {
            headerView.setTime(controller.getTime());
            drawerHelper.setTime(controller.getTime());
        }
    }

    /**
     * The agenda list: the shown day's events, one row each with its menu, in the adapter that the
     * day dialogs list events with.
     */
    private void showAgenda() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(controller.getTime());
        JulianDayUtils.normalizeDay(day);
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DATE, 1);
        List events = CalendarHelper.queryInstancesByDay(this, day.getTimeInMillis(), next.getTimeInMillis() - 1,
                AppUtils.isHideDeclined(this));
        agendaList = new ListView(this);
        agendaList.setAdapter(new AgendaListAdapter(this, com.jalvivex.R.layout.calendar_event_layout,
                events != null ? events : new ArrayList(),
                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL,
                JulianDayUtils.getDayNumber(day)));
        ((ViewGroup) findViewById(R.id.main_frame)).addView(agendaList);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /** Reloads the shown view, for instance after its events changed. */
    public void refresh() {
        changeView(viewType);
    }

    public int getViewType() {
        return viewType;
    }

    public void onEventCreated() {
        refresh();
    }

    /** The quick new-event dialog (title, calendar) for the span, as the agenda list builds it. */
    public AlertDialog createEventDialog(long startMillis, long endMillis, boolean allDay, String title) {
        return new AgendaListAdapter(this, com.jalvivex.R.layout.calendar_event_layout, new ArrayList(), false, 0)
                .createEventDialog(startMillis, endMillis, allDay, title);
    }

    /**
     * The day (1 day a page) or week (7 days a page) view, at the controller's date. The one shown
     * switches its page size and reloads; it takes the controller's events in main_frame's name.
     */
    private void showDayWeekView(int viewType) {
        int numDays = viewType == VIEW_TYPE_DAY ? 1 : 7;
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (shown instanceof DayWeekFragment && shown.getView() != null) {
            DayWeekFragment dayWeek = (DayWeekFragment) shown;
            if (dayWeek.getViewType() != numDays) {
                dayWeek.setViewType(numDays);
            }
            dayWeek.reloadEvents();
            return;
        }
        DayWeekFragment fragment = new DayWeekFragment(controller.getTime(), numDays);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commitNow();
        controller.registerEventHandler(R.id.main_frame, fragment);
    }

    /** A long press on the day or week grid: a new event for that hour (controller type 1). */
    @Override
    public void onLongClick(long startMillis, long endMillis, boolean allDay) {
        controller.sendCreateEvent(this, 1L, -1L, startMillis, endMillis, 0, 0, allDay ? 16L : 0L, 0L);
    }
}
