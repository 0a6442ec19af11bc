/*
 * Configuration screen for the day-and-week widget that adds billing, calendar selection,
 * interstitial ads and widget updates to the shared base activity. The PurchaseManager is created
 * after the base onCreate and is resumed, along with an interstitial load, on each resume. Premium
 * status combines the billing manager with CalendarUtils.isPremium. It decides whether settings
 * that use premium features can be saved and whether the upgrade button shows. Chosen calendar ids
 * go into settings.calendarIds and are applied at once. updateWidget sends an explicit broadcast
 * carrying this widget's id to the 4-to-4 provider.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.calendar.CalendarUtils;
import com.android.calendar.widget.DayAndWeekWidgetProvider4to4;
import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.widget.activities.DayAndWeekWidgetSettingsActivityBase;

import app.ads.AdManager;
import app.ads.AdUtils;
import billing.PurchaseManager;
import calendars.CalendarSelectFragment;
import upgrade.UpgradeDialogHelper;
import app.theme.AppUtils;
import app.theme.SdkVersion;

public class DayAndWeekWidgetSettingsActivityImpl
        extends DayAndWeekWidgetSettingsActivityBase
        implements CalendarSelectFragment.OnSelectListener, PurchaseManager.PurchaseListener {

    private CalendarSelectFragment calendarFragment = null;
    /**
     * Null until after super.onCreate; each use checks for null, so until then isPremium falls
     * back to CalendarUtils.isPremium alone.
     */
    private PurchaseManager purchaseManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        purchaseManager = new PurchaseManager(this, this);

        // A selector dialog restored after recreation is dismissed, so one only appears through
        // showCalendarSelection with a fresh selection and listener.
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
    public void onResume() {
        super.onResume();

        if (purchaseManager != null) purchaseManager.resume();

        // Loads an interstitial every time the screen resumes, passing whatever AdManager instance
        // peekInstance returns.
        AdUtils.loadInterstitial(this, AdManager.peekInstance());
    }

    @Override
    protected String getDefaultLabel() {
        // Computed once and cached in defaultLabel: entry 0 of the visibility string array for the
        // current resources.
        if (defaultLabel == null) {
            Resources resources = getResources();
            defaultLabel = resources.getStringArray(R.array.visibility)[0];
        }

        return defaultLabel;
    }

    protected void showInterstitialAd() {
        // Shows an interstitial only when an AdManager instance already exists; this method never
        // creates one.
        if (AdManager.peekInstance() != null)
            AdManager.peekInstance().showInterstitial(this);
    }

    @Override
    protected boolean isPremium() {
        // Premium if the billing manager reports a purchase; otherwise the answer is whatever
        // CalendarUtils.isPremium returns.
        if (purchaseManager != null && purchaseManager.isPurchased()) {
            return true;
        }
        return CalendarUtils.isPremium(this);
    }

    @Override
    protected boolean canSaveSettings() {
        // Saving is refused only when premium features are used without premium: premium=false
        // with required=true gives false, and any other pair gives true.
        boolean premium = isPremium();
        boolean required = usesPremiumFeatures();
        return premium || !required;
    }

    @Override
    protected void setupInsets() {
        // Inset handling is skipped unless full-screen is enabled; if the preference is unset, the
        // SDK check supplies the default.
        if (!preferences.getBoolean("preferences_use_full_screen", SdkVersion.isFullScreenByDefault()))
            return;
        super.setupInsets();
    }

    @Override
    protected void showCalendarSelection() {
        // Does nothing without calendar permission.
        if (AppUtils.hasCalendarPermission(this)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            calendarFragment = (CalendarSelectFragment)
                    fragmentManager.findFragmentByTag("visibleCalendarFragment");

            if (calendarFragment == null) {
                calendarFragment = new CalendarSelectFragment(
                        R.layout.select_calendar_adapter_layout, true);
            }

            // Flushes pending transactions so that isAdded reflects a dialog shown moments ago,
            // which stops the same fragment from being shown twice.
            fragmentManager.executePendingTransactions();

            if (calendarFragment != null && !calendarFragment.isAdded()) {
                // The selection comes from settings.calendarIds, and the listener is attached
                // right after show within the same call.
                calendarFragment.setSelection(settings.calendarIds);
                calendarFragment.show(fragmentManager,
                        "visibleCalendarFragment");
                calendarFragment.setOnSelectListener(this);
            }
        }
    }

    @Override
    protected void onCalendarsButtonClicked() {
        // The selector opens only when requestCalendarPermission returns false; on true nothing
        // more happens here.
        if (!requestCalendarPermission()) {
            showCalendarSelection();
        }
    }

    @Override
    protected void startWidgetResize() {
        // Hands this widget's id to WidgetSizeTrackActivity and finishes, so this settings screen
        // does not stay in the back stack.
        Intent intent = new Intent(this, WidgetSizeTrackActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity(intent);
        finish();
    }

    @Override
    protected void launchUpgrade() {
        if (purchaseManager != null) {
            purchaseManager.purchase();
        }
    }

    @Override
    public void onPurchaseStateLoaded(boolean purchased) {
        // Upgrade button visibility here depends on the billing state alone, not on
        // CalendarUtils.isPremium.
        setUpgradeButtonHidden(purchased);
    }

    @Override
    public void onPurchaseResult(boolean pending) {
        if (pending) {
            onPurchaseCompleted();
        }
    }

    /**
     * Saves the purchase flag asynchronously with apply, shows the upgrade message and hides the
     * upgrade button.
     */
    protected void onPurchaseCompleted() {
        SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
        editor.putBoolean("add_free_item_purchased", true);
        editor.apply();

        Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show();

        setUpgradeButtonHidden(true);
    }

    @Override
    public void onPurchaseRequested() {
        if (purchaseManager != null) {
            purchaseManager.purchase();
        }
    }

    @Override
    protected void showUpgradeMessage(boolean enable, int feature) {
        UpgradeDialogHelper.show(
                DayAndWeekWidgetSettingsActivityImpl.this, enable, feature);
    }

    @Override
    protected void onPresetChanged() {
        // After a preset change, the upgrade button's visibility is recomputed from isPremium,
        // which includes CalendarUtils.isPremium.
        setUpgradeButtonHidden(isPremium());
    }

    @Override
    protected void updateWidget() {
        // The intent names the provider class, so only that receiver gets it, and carries
        // appWidgetId so the provider can tell which widget it concerns.
        Intent updateWidget = new Intent();
        updateWidget.setAction("com.jalvivex.vera.calendarplus.widgets.APPWIDGET_UPDATE");
        updateWidget.setClass(this, DayAndWeekWidgetProvider4to4.class);
        updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        sendBroadcast(updateWidget);
    }

    @Override
    public void onSelectionChanged(String viewName) {
        // The selected value is stored as given into calendarIds and applied to the current
        // settings at once.
        settings.calendarIds = viewName;
        applyCurrentSettings();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
