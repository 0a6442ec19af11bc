package com.jalvivex.vera.calendarplus.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import app.theme.AppUtils;
import calendar.preferences.CalendarPreferenceFragment;

/**
 * The settings screen: hosts the settings root (CalendarPreferenceFragment) and the sub-screens it
 * opens in R.id.main_frame, and keeps what they report back for the root and for the caller.
 */
public class PreferencesActivity extends AppCompatActivity {

    /** The colour last chosen for the calendar whose preference key is pendingKey. */
    public int pendingColor;
    public String pendingKey;
    private boolean pendingColorChange;
    private boolean pendingRefresh;
    private boolean dataChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyPaletteNoActionBar(this);
        super.onCreate(savedInstanceState);
        CalendarUtils.setupTheme(this);
        setContentView(R.layout.preferences_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_frame, new CalendarPreferenceFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
        return true;
    }

    /** Called before a calendar's screen opens: no colour change is pending for it yet. */
    public void showPendingColor() {
        pendingColorChange = false;
    }

    public boolean isPendingColorChange() {
        return pendingColorChange;
    }

    /** A calendar's colour changed: the root recolours that calendar's row when it shows again. */
    public void setCalendarColor(String key, int color) {
        pendingKey = key;
        pendingColor = color;
        pendingColorChange = true;
        setDataChanged(true);
    }

    /** A calendar was changed: the root reloads its list of calendars when it shows again. */
    public void notifyCalendarChanged() {
        setPendingRefresh(true);
        setDataChanged(true);
    }

    public boolean isPendingRefresh() {
        return pendingRefresh;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    /** Tells the caller, through the result, that the calendars or the settings changed. */
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        setResult(dataChanged ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
    }

    /**
     * A settings screen closed or changed what the views read: applies the chosen language again
     * and tells the caller to reload.
     */
    public void reloadSettings() {
        CalendarUtils.refreshConfiguration(this);
        setDataChanged(true);
    }

    /** The header colour chosen in the general settings, shown on this screen's toolbar at once. */
    public void setHeaderColor(int color) {
        findViewById(R.id.app_bar).setBackgroundColor(color);
        setDataChanged(true);
    }
}
