/*
 * Shows the open-source licences: a LicenseFragment is placed in R.id.main_frame, and the action
 * bar gets the licence title and a home button that closes the screen.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.jalvivex.vera.calendarplus.library.R;

import app.calendar.dayweek.LicenseFragment;

/**
 * The open-source licences, opened from the About screen: hosts LicenseFragment.
 */
public class OpenSourceLicenseActivity extends ImmersiveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayOptions(14);
        getSupportActionBar().setTitle(R.string.opensource_license);
        // Only on a first start: after recreation the fragment manager restores the fragment
        // itself, and replacing it again would lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_frame, new LicenseFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes this screen, going back to the one that opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
