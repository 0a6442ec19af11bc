package com.jalvivex.vera.calendarplus.activities;

import C4.QuickResponseFragment;
import C4.ProviderFunction;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import f4.EdgeToEdgeHelper;

import m1.WindowHelper;

import n0.BackStackRecord;
import n0.FragmentManager;

import v5.h_2;

import J5.Intrinsics;

/**
 * Shows the quick response dialog for one event, or finishes at once when there is no intent or
 * the event id is -1.
 */
public final class QuickResponseActivity extends AppCompatActivity {
    public static final int $stable = 0;
    public final h_2 eventId;
    /**
     * Set when the activity is finishing or a restored dialog was removed, so that onStart adds no
     * new dialog.
     */
    public boolean dismissed;

    public QuickResponseActivity() {
        ProviderFunction provider = new ProviderFunction(25, this);
        eventId = new h_2(provider);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EdgeToEdgeHelper.enableEdgeToEdge(this);
        if (bundle != null) {
            // A dialog restored by the system is removed and not shown again
            Fragment fragment = x().C("QuickResponseFrag");
            if (fragment != null) {
                this.dismissed = true;
                FragmentManager fragmentManager = x();
                BackStackRecord transaction = new BackStackRecord(fragmentManager);
                transaction.h(fragment);
                transaction.e(false);
            }
        }
        WindowHelper.setUp(this, A());
        if (getIntent() == null) {
            this.dismissed = true;
            finish();
        } else if (((Number) this.eventId.getValue()).longValue() == -1) {
            this.dismissed = true;
            finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Intrinsics.e("outState", outState);
        Intrinsics.e("outPersistentState", outPersistentState);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // onStart also runs when the activity comes back from the background, so both conditions
        // are checked again here.
        if (!this.dismissed && ((Number) this.eventId.getValue()).longValue() != -1) {
            long longValue = ((Number) this.eventId.getValue()).longValue();
            QuickResponseFragment quickResponseFragment = new QuickResponseFragment(0);
            quickResponseFragment.eventId = longValue;
            quickResponseFragment.x0(x(), "QuickResponseFrag");
        }
    }
}
