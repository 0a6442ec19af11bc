/*
 * Shows a QuickResponseDialog for the event id carried in the launching intent's "eventId" extra,
 * read lazily with -1 when absent. onCreate removes any dialog fragment the system restored and
 * finishes when there is no intent or no id. onStart then shows a new dialog at most once per
 * activity instance. Both paths set the dismissed flag so that onStart adds nothing.
 */
package com.jalvivex.vera.calendarplus.activities;

import app.calendar.dayweek.QuickResponseDialog;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.calendar.CalendarUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class QuickResponseActivity extends AppCompatActivity {
    public static final int $stable = 0;
    /**
     * Resolved on first getValue, so the intent is read only after the activity has one; -1 means
     * the extra was missing.
     */
    public final Lazy<Long> eventId;
    /**
     * Set when the activity is finishing, a restored dialog was removed or the dialog was already
     * shown, so that onStart adds no new dialog.
     */
    public boolean dismissed;

    public QuickResponseActivity() {
        eventId = LazyKt.lazy(() -> getIntent().getLongExtra("eventId", -1L));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets the window content extend behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (bundle != null) {
            // A dialog restored by the system is removed and not shown again
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("QuickResponseFrag");
            if (fragment != null) {
                this.dismissed = true;
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        }
        CalendarUtils.setupActionBar(this, getDelegate());
        // The null intent is checked first so the lazy eventId is never evaluated against a
        // missing intent.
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
        // Both arguments must be non-null; a null throws before the superclass sees them.
        Intrinsics.checkNotNullParameter(outState, "outState");
        Intrinsics.checkNotNullParameter(outPersistentState, "outPersistentState");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Because dismissed is set after showing, a later onStart, such as on return from the
        // background, does not stack a second dialog under the same tag.
        if (!this.dismissed && ((Number) this.eventId.getValue()).longValue() != -1) {
            long longValue = ((Number) this.eventId.getValue()).longValue();
            QuickResponseDialog quickResponseFragment = new QuickResponseDialog(longValue);
            quickResponseFragment.show(getSupportFragmentManager(), "QuickResponseFrag");
            this.dismissed = true;
        }
    }
}
