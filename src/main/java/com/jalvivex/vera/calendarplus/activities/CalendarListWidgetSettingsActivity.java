/*
 * Settings screen for the calendar list widget that adds billing, calendar selection and
 * full-screen handling to the shared base activity. A PurchaseManager is created before the base
 * onCreate and is resumed and destroyed along with the activity. Its callbacks record the purchase
 * state, save a completed purchase in preferences and refresh the base UI through
 * applyPurchaseState. Calendar visibility is edited in a dialog fragment tagged
 * visibleCalendarFragment, and any copy restored after recreation is dismissed in onCreate.
 * Upgrade dialogs appear only while hasPurchased returns false.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.calendar.CalendarUtils;
import com.android.calendar.widget.CalendarAppWidgetProvider;
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase;
import com.jalvivex.vera.calendarplus.library.R;

import billing.PurchaseManager;
import calendars.CalendarSelectFragment;
import upgrade.UpgradeDialogHelper;
import app.theme.AppUtils;
import app.theme.SdkVersion;

public class CalendarListWidgetSettingsActivity extends CalendarListWidgetSettingsActivityBase
        implements PurchaseManager.PurchaseListener {

    /**
     * Null until onCreate; every use checks for null, so calls made before then report not
     * purchased or do nothing.
     */
    private PurchaseManager purchaseManager = null;
    private CalendarSelectFragment calendarFragment = null;

    @Override
    protected boolean hasPurchased() {
        // Consults only the billing manager; unlike isPremiumVersion it never checks
        // CalendarUtils.isPremium.
        if (purchaseManager != null) {
            return purchaseManager.isPurchased();
        }

        return false;
    }

    @Override
    public Intent createWidgetUpdateIntent() {
        Intent intent = new Intent();
        intent.setClass(this, CalendarAppWidgetProvider.class);
        return intent;
    }

    @Override
    protected boolean isPremiumVersion() {
        return CalendarUtils.isPremium(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.applyPaletteNoActionBar(this);
        // Created before super.onCreate, so the billing manager is already set while the base
        // onCreate runs.
        purchaseManager = new PurchaseManager(this, this);

        super.onCreate(savedInstanceState);

        // A selector dialog restored after recreation is dismissed, so the selector only appears
        // through showCalendarSelector, which sets its selection and listener.
        if (savedInstanceState != null) {
            DialogFragment fragment = (DialogFragment)
                    getSupportFragmentManager().findFragmentByTag("visibleCalendarFragment");
            if (fragment != null) fragment.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (purchaseManager != null) purchaseManager.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (purchaseManager != null) purchaseManager.resume();
    }

    @Override
    protected void startUpgrade() {
        if (purchaseManager != null) {
            purchaseManager.purchase();
        }
    }

    @Override
    protected void showCalendarSelector() {
        // Reuses a fragment already registered under the tag before building a new one; either way
        // its selection is refreshed from the spinner's visibleCalendars and its listener set to
        // this activity.
        calendarFragment = (CalendarSelectFragment)
                getSupportFragmentManager().findFragmentByTag("visibleCalendarFragment");

        if (calendarFragment == null) {
            calendarFragment = new CalendarSelectFragment(
                    R.layout.select_calendar_adapter_layout, true);
        }

        calendarFragment.setSelection(viewSettingsSpinner.visibleCalendars);

        calendarFragment.setOnSelectListener(this);
        calendarFragment.show(getSupportFragmentManager(),
                "visibleCalendarFragment");
    }

    @Override
    protected void applyFullScreenMode() {
        // Full-screen layout applies only when the preference is on; if the key is unset, the
        // default comes from isFullScreenByDefault.
        if (!prefs.getBoolean("preferences_use_full_screen", SdkVersion.isFullScreenByDefault()))
            return;

        super.applyFullScreenMode();
    }

    /**
     * Saves the purchase flag with apply, so the write is asynchronous, shows the upgrade message
     * and switches the base UI to the purchased state.
     */
    protected void onPurchaseCompleted() {
        SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
        editor.putBoolean("add_free_item_purchased", true);
        editor.apply();

        Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show();

        applyPurchaseState(true);
    }

    @Override
    public void onPurchaseRequested() {
        if (purchaseManager != null) {
            purchaseManager.purchase();
        }
    }

    @Override
    public void onPurchaseStateLoaded(boolean purchased) {
        // Stores the loaded state in the inherited purchased field before refreshing the UI with
        // it.
        this.purchased = purchased;
        applyPurchaseState(purchased);
    }

    @Override
    public void onPurchaseResult(boolean pending) {
        // A true flag is handled as a completed purchase; false leaves everything unchanged.
        if (pending) {
            onPurchaseCompleted();
        }
    }

    @Override
    public void showUpgradeDialog(boolean enable, int feature) {
        if (!hasPurchased()) {
            UpgradeDialogHelper.show(
                    CalendarListWidgetSettingsActivity.this, enable, feature);
        }
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
    }
}
