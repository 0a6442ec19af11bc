/*
 * About screen that hosts an InfoFragment and completes premium purchases started from it.
 * onCreate builds the PurchaseManager and the upgrade dialog helper, sets up the action bar, and
 * fills the main frame with a new InfoFragment. The manager is resumed and destroyed along with
 * the activity. A purchase result marks the purchase in preferences, logs an event and calls the
 * fragment's onEmptyHook. When CalendarUtils.isPremium then holds, it also enables the quick-add
 * widget, clears its disabled flag and broadcasts the premium action. Loaded purchase state is
 * ignored.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.calendar.CalendarUtils;
import com.android.calendar.widget.QuickAddWidgetProvider;
import com.jalvivex.vera.calendarplus.library.R;

import billing.PurchaseManager;
import app.calendar.dayweek.InfoFragment;
import upgrade.UpgradeDialogHelper;

import app.theme.AppUtils;

public class InfoActivity extends ImmersiveActivity implements PurchaseManager.PurchaseListener {

    /**
     * Set in onCreate and saved into the instance state under mContent; handlePurchaseComplete
     * only notifies it when it is an InfoFragment.
     */
    protected Fragment fragment;
    private PurchaseManager purchaseManager = null;

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created right after the base onCreate; onResume, onDestroy and onPurchaseRequested use
        // it without a null check, so they rely on this having run.
        purchaseManager = new PurchaseManager(this, this);

        UpgradeDialogHelper.setup(this);

        // show home, home-as-up and title
        getSupportActionBar().setDisplayOptions(14);

        Resources resources = getResources();
        getSupportActionBar().setTitle(resources.getString(R.string.preferences_about_title));

        // A new InfoFragment replaces whatever is in main_frame on every onCreate, including after
        // recreation.
        fragment = new InfoFragment();

        getSupportFragmentManager()
                .beginTransaction().replace(R.id.main_frame,
                fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        purchaseManager.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The home/up button simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        purchaseManager.resume();
    }

    private void enablePremiumWidgets() {
        // Runs only when CalendarUtils.isPremium is true. It enables the QuickAddWidgetProvider
        // component without killing the app and writes premiumWidgetsDisabled as false with a
        // synchronous commit.
        if (CalendarUtils.isPremium(this)) {
            this
                    .getPackageManager()
                    .setComponentEnabledSetting(
                            new ComponentName(this,
                                    QuickAddWidgetProvider.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

            SharedPreferences prefs = CalendarUtils.getSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("premiumWidgetsDisabled", false);
            editor.commit();
        }
    }

    private void broadcastPremiumPurchase() {
        // If CalendarUtils.isPremium is false at this point, every step here is skipped, the toast
        // included, even though the purchase flag was just written.
        if (CalendarUtils.isPremium(this)) {
            enablePremiumWidgets();
            Intent intent = new Intent();
            intent.setAction("com.android.calendar.PREMIUM_VERSION_PURCHASED");
            this.sendBroadcast(intent);

            Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show();
        }
    }

    private void handlePurchaseComplete() {
        // Order: save the purchase flag, log the event, enable and broadcast premium, then call
        // the fragment's onEmptyHook.
        SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
        editor.putBoolean("add_free_item_purchased", true);
        editor.apply();

        CalendarUtils.logEvent(
                "premium_upgrade_complete", CalendarUtils.newEventParams());

        broadcastPremiumPurchase();

        if (fragment instanceof InfoFragment) {
            ((InfoFragment) fragment).onEmptyHook();
        }
    }

    @Override
    public void onPurchaseStateLoaded(boolean purchased) {
        // Ignore this callback for this Class
    }

    @Override
    public void onPurchaseResult(boolean pending) {
        // A true flag is treated as a finished purchase; false is ignored.
        if (pending) {
            handlePurchaseComplete();
        }
    }

    @Override
    public void onPurchaseRequested() {
        purchaseManager.purchase();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Puts a reference to the current fragment in the bundle under mContent, so the fragment
        // manager can restore it.
        if (fragment != null) {
            getSupportFragmentManager().putFragment(outState, "mContent", fragment);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onActivityStopped in onStop so CalendarUtils gets matching start and stop
        // calls.
        CalendarUtils.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CalendarUtils.onActivityStopped(this);
    }
}
