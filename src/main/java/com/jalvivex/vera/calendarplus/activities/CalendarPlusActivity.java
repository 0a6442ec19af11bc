package com.jalvivex.vera.calendarplus.activities;

import android.Manifest;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.view.HeaderView;

import java.util.ArrayList;

import app.calendar.dayweek.MonthViewFragment;

import app.theme.AppUtils;
import calendar.adapter.AgendaListAdapter;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The main screen: a toolbar, the navigation drawer and the content area that shows the chosen
 * calendar view.
 */
public class CalendarPlusActivity extends AppCompatActivity {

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
        Fragment fragment = null;
        switch (viewType) {
            case VIEW_TYPE_MONTH:
                fragment = new MonthViewFragment();
                break;
            case VIEW_TYPE_CUSTOM:
                // The custom view's length in days; from two weeks on it is the N-week grid.
                int days = CalendarUtils.getIntPreference(CalendarUtils.getPreferences(this), "preference_customViewType", 14);
                if (days > 7) {
                    fragment = new MonthViewFragment(days / 7);
                }
                break;
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commitNow();
            CalendarController.getInstance(this).registerEventHandler(R.id.main_frame, (CalendarController.EventHandler) fragment);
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

    /** The quick new-event dialog (title, calendar) for the span, as the agenda list builds it. */
    public AlertDialog createEventDialog(long startMillis, long endMillis, boolean allDay, String title) {
        return new AgendaListAdapter(this, com.jalvivex.R.layout.calendar_event_layout, new ArrayList(), false, 0)
                .createEventDialog(startMillis, endMillis, allDay, title);
    }
}
