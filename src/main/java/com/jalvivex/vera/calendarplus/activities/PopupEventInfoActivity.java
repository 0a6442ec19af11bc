/*
 * Hosts an EventInfoFragment dialog for a single event instance, whose id, begin and end come from
 * the launching intent's extras. On first creation onCreate reads those extras; after recreation
 * it re-shows the fragment found under its tag and marks it shown. onStart then shows a new
 * fragment only if none was shown yet. onStop ends session tracking.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.theme.AppUtils;

import com.android.calendar.CalendarUtils;
import com.android.calendar.EventInfoFragment;

public class PopupEventInfoActivity extends AppCompatActivity {

    /**
     * Holds the delegate passed to setupActionBar; it is set only on first creation.
     */
    androidx.appcompat.app.AppCompatDelegate appCompatDelegate;

    private long eventId;
    private long beginTime;
    private long endTime;

    /**
     * Guards onStart, so one fragment is shown per activity instance.
     */
    private boolean eventInfoShown = false;

    private void showEventInfo() {
        // The fragment is shown under the tag that onCreate looks up after recreation.
        EventInfoFragment eventInfo = new EventInfoFragment(this, eventId,
                beginTime, endTime, 0, true, 1);

        eventInfo.show(this.getSupportFragmentManager(), "EventInfoFragment");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyPaletteDialogTheme(this);

        // On recreation the extras are not read again; the restored fragment already carries its
        // event.
        if (savedInstanceState != null) {
            Fragment eventInfoFragment = this.getSupportFragmentManager().findFragmentByTag("EventInfoFragment");
            if (eventInfoFragment != null) {
                FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
                trans.show(eventInfoFragment);
                trans.commit();
                eventInfoShown = true;
            }
        } else {

            CalendarUtils.setupTheme(this);

            // Setup action bar
            CalendarUtils.setupActionBar(this, appCompatDelegate = getDelegate());

            Intent intent = getIntent();
            // Each missing extra leaves -1.
            eventId = intent.getLongExtra("id", -1);
            beginTime = intent.getLongExtra("beginTime", -1);
            endTime = intent.getLongExtra("endTime", -1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle persistentState) {
        super.onSaveInstanceState(outState, persistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skipped once the fragment has been shown or was found after recreation.
        if (!eventInfoShown) {
            showEventInfo();
            eventInfoShown = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Session tracking ends each time the activity stops, not only when it is destroyed.
        CalendarUtils.trackSession("activity_session");
        CalendarUtils.endSession(this);
    }
}
