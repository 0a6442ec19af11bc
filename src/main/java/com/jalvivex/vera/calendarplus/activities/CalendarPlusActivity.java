package com.jalvivex.vera.calendarplus.activities;

import android.Manifest;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.Calendar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.calendar.CalendarController;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.view.DayAndWeekView;
import com.jalvivex.vera.calendarplus.view.HeaderView;

import app.calendar.dayweek.DayWeekFragment;
import app.theme.AppUtils;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The main screen: a toolbar, the navigation drawer and the content area that shows the chosen
 * calendar view.
 */
public class CalendarPlusActivity extends AppCompatActivity implements DayAndWeekView.LongClickListener {

    public static final int VIEW_TYPE_LIST = 1;
    public static final int VIEW_TYPE_DAY = 2;
    public static final int VIEW_TYPE_WEEK = 3;
    public static final int VIEW_TYPE_CUSTOM = 4;
    public static final int VIEW_TYPE_MONTH = 5;

    private static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private int viewType = VIEW_TYPE_MONTH;
    private HeaderView headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyPaletteNoActionBar(this);
        super.onCreate(savedInstanceState);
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

        if (!EasyPermissions.hasPermissions(this, CALENDAR_PERMISSIONS)) {
            EasyPermissions.requestPermissions(this, getString(R.string.app_name), 0, CALENDAR_PERMISSIONS);
        }
        if (savedInstanceState != null) {
            viewType = savedInstanceState.getInt("view_type", VIEW_TYPE_MONTH);
        }
        changeView(viewType);
    }

    @Override
    protected void onDestroy() {
        headerView.stopRefresh();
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
        headerView.setMainView(viewType);
        headerView.setTime(CalendarController.getInstance(this).getTime());
        if (viewType == VIEW_TYPE_DAY || viewType == VIEW_TYPE_WEEK) {
            showDayWeekView(viewType);
        }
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

    /**
     * The day (1 day a page) or week (7 days a page) view, at the controller's date. The one shown
     * switches its page size and reloads; it takes the controller's events in main_frame's name.
     */
    private void showDayWeekView(int viewType) {
        int numDays = viewType == VIEW_TYPE_DAY ? 1 : 7;
        CalendarController controller = CalendarController.getInstance(this);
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

    /** A long press on the day or week grid: a new event for that hour. */
    @Override
    public void onLongClick(long startMillis, long endMillis, boolean allDay) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startMillis);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endMillis);
        CalendarController.getInstance(this).sendEvent(this, 1L, start, end, null, -1L, 0, allDay ? 16 : 0, null, null);
    }
}
