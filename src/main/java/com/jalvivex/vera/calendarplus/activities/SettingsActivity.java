/*
 * Hosts the settings screen: on creation it asks for calendar read/write access, takes a snapshot
 * of the theme and language preferences, sets up purchases and puts a SettingsFragment into the
 * content frame. Purchase results arrive either through purchaseListener or through the
 * PurchaseManager.Listener callbacks, and either path can call completePremiumUpgrade, which
 * stores the flag, enables the quick-add widget, broadcasts and updates the fragment. When the
 * activity finishes, onPause compares the current theme and language preferences with the snapshot
 * and then either restarts the process or shows an exit ad. onInterstitialAdLoaded fills
 * interstitialPending and interstitialAd, and the exit path uses them up.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.c;

import com.android.billing.helper.util.PurchaseHelper;
import com.android.billing.helper.util.PurchaseInfo;
import com.android.billing.helper.util.PurchaseResult;
import com.android.calendar.PreferencesKey;
import com.android.calendar.Utils;
import com.android.calendar.widget.QuickAddWidgetProvider;
import com.google.android.gms.ads.InterstitialAd;
import com.jalvivex.vera.calendarplus.InterstitialCallback;
import com.jalvivex.vera.calendarplus.PurchaseManager;
import com.jalvivex.vera.calendarplus.fragments.SettingsFragment;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SettingsActivity extends AppCompatActivity implements InterstitialCallback,
        PurchaseManager.Listener, EasyPermissions.PermissionCallbacks {

    /**
     * Static, so every instance shares it and it keeps the value set by the most recent onCreate;
     * onConfigurationChanged reads it.
     */
    private static boolean isTablet;
    protected c contentFragment;
    /**
     * Set from Utils.isPremium in onCreate, overwritten by onPremiumStateChanged and set true by
     * completePremiumUpgrade; only updateFragmentPremium pushes it to the fragment.
     */
    protected boolean premiumPurchased;
    /**
     * This and defaultLanguage are the baseline read in onCreate; onPause compares them with the
     * current preferences to decide whether a restart is needed.
     */
    private boolean darkThemeEnabled = false;
    private String defaultLanguage = null;
    private SharedPreferences preferences = null;
    private boolean trialActive = false;
    private final String[] calendarPermissions = new String[]{Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR};

    /**
     * A failed result only logs a cancel event; a successful one upgrades only when the SKU
     * matches the premium string exactly, and any other SKU is ignored without notice.
     */
    PurchaseHelper.OnPurchaseFinishedListener purchaseListener = (PurchaseResult iabResult, PurchaseInfo purchase) -> {
        if (iabResult.isFailure()) {
            Utils.logEvent("premium_upgrade_canceled");
        } else if (purchase.getSku().equals("com.example.vera.free.calendarplus.premium_upgrade")) {
            completePremiumUpgrade();
        }
    };

    /**
     * Set true by onInterstitialAdLoaded and cleared as soon as the ad is shown in onPause or
     * showAdsOnExit, so each loaded ad is shown at most once.
     */
    private boolean interstitialPending = false;
    private InterstitialAd interstitialAd = null;

    @Override
    protected void onStart() {
        super.onStart();
        Utils.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.onActivityStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before anything else; the outcome comes back through
        // onRequestPermissionsResult.
        requestCalendarPermission();

        preferences = Utils.getSharedPreferences(this);
        defaultLanguage = preferences.getString("preferences_default_language", null);
        darkThemeEnabled = Utils.isDarkTheme(this);
        isTablet = Utils.getConfigBool(this, R.bool.tablet_config);
        premiumPurchased = Utils.isPremium(this);
        trialActive = Utils.isTrialActive(this);

        PurchaseManager.setup(this);
        syncCalendarSettings();

        getSupportActionBar().b(14);

        setContentView(R.layout.content_frame);

        getSupportActionBar().a(this.getResources()
                .getString(R.string.menu_preferences));

        // A new fragment on every creation, kept in contentFragment so that configuration changes,
        // premium updates and saved state can reach it.
        contentFragment = new SettingsFragment();

        getSupportFragmentManager().a().a(R.id.content_frame, contentFragment)
                .c();
    }

    private void requestCalendarPermission() {
        // Asks only when Utils reports missing permissions; 100 is the request code that is
        // returned with the result.
        if (!Utils.hasCalendarPermissions(this))
            EasyPermissions.requestPermissions(this, getString(R.string.calendar_rationale),
                    100, calendarPermissions);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ad state is recomputed on every resume, before PurchaseManager.resume runs.
        updateAdsState();
        PurchaseManager.resume(this);
    }

    protected void syncCalendarSettings() {
        Utils.applyCalendarSettings(this, Utils.getCalendarSettings(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, which sends onPause down its isFinishing branch.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.add_account) {
            // Opens the system add-account screen, limited to account types that provide the
            // "com.android.calendar" authority, in a new task with CLEAR_TOP.
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            intent
                    .putExtra(Settings.EXTRA_AUTHORITIES, new String[]{"com.android.calendar",});
            intent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        getMenuInflater().inflate(R.menu.settings_menu, menu);

        // The add-account item is hidden when either Utils check fails; the menu reference is kept
        // in the field.
        if (Utils.isAddAccountUnsupported() || !Utils.canAddAccount(this)) {
            this.menu.findItem(R.id.add_account).setVisible(false);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only on tablets, and only when the content is a SettingsFragment.
        if (isTablet
                && contentFragment instanceof SettingsFragment) {
            SettingsFragment settingsFragment = (SettingsFragment) contentFragment;
            settingsFragment.onTabletConfigurationChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contentFragment != null) {
            String tag = "mContent";
            // Saves the fragment reference in the bundle under "mContent"; skipped when no
            // fragment exists yet.
            getSupportFragmentManager().a(outState, tag, contentFragment);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super receives the result only when PurchaseManager.handleActivityResult returns true.
        if (PurchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void completePremiumUpgrade() {
        premiumPurchased = true;
        SharedPreferences.Editor editor = PreferencesKey.getPreferences(this)
                .edit();
        editor.putBoolean("add_free_item_purchased", premiumPurchased);
        // commit writes synchronously, so the flag is stored before the broadcast and the fragment
        // update that follow.
        editor.commit();

        sendPremiumBroadcast();

        updateFragmentPremium();

        Utils.logEvent("premium_upgrade_complete");
    }

    private void sendPremiumBroadcast() {
        // Does nothing, not even the toast, when Utils.isPremium returns false at this point.
        if (Utils.isPremium(this)) {
            enablePremiumWidgets();

            Intent intent = new Intent();
            intent.setAction("com.android.calendar.PREMIUM_VERSION_PURCHASED");
            sendBroadcast(intent);

            Toast.makeText(this, R.string.upgrade_message,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void enablePremiumWidgets() {
        if (Utils.isPremium(this)) {
            // Enables QuickAddWidgetProvider without killing the app, then clears
            // "premiumWidgetsDisabled"; it checks Utils.isPremium again on its own.
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, QuickAddWidgetProvider.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            SharedPreferences.Editor editor = PreferencesKey.getPreferences(this)
                    .edit();
            editor.putBoolean("premiumWidgetsDisabled", false);
            editor.commit();
        }
    }

    public void updateFragmentPremium() {
        ((SettingsFragment) contentFragment).setPremium(premiumPurchased);
    }

    @Override
    public void onPremiumStateChanged(boolean bPurchased) {
        // Updates only the field; neither the fragment nor the stored flag changes here.
        premiumPurchased = bPurchased;
    }

    @Override
    public void onPurchaseConfirmed(boolean onConfirmed) {
        if (onConfirmed) {
            completePremiumUpgrade();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isFinishing()) {
            // Example: dark theme was false at creation and the preference is now true, so a
            // restart is needed even if the language is unchanged.
            boolean restartNeeded = isDarkThemeChanged() || isLanguageChanged();
            if (restartNeeded) {
                // When an interstitial is ready and ads are allowed, showing it takes the place of
                // the restart, and no restart happens in this branch.
                if (Utils.shouldShowAds(this) && interstitialPending && interstitialAd != null) {
                    interstitialAd.show();
                    interstitialPending = false;
                } else {
                    restartApp(this);
                }
            } else {
                showAdsOnExit();
            }
        }
    }

    private boolean isDarkThemeChanged() {
        // A missing key reads as false.
        boolean currentDarkThemeSetting = preferences.getBoolean("preferences_use_dark_theme", false);
        return darkThemeEnabled != currentDarkThemeSetting;
    }

    private boolean isLanguageChanged() {
        String currentLanguage = preferences.getString("preferences_default_language", null);
        // TextUtils.equals treats two nulls as equal: a null baseline with a preference that is
        // still unset gives no restart, while null to "fr" counts as a change.
        return !TextUtils.equals(defaultLanguage, currentLanguage);
    }

    private boolean restartIfThemeChanged() {
        boolean restartNeeded = isDarkThemeChanged();
        if (restartNeeded) {
            restartApp(this);
        }
        return restartNeeded;
    }

    public static void restartApp(Context context) {
        if (context != null) {
            try {
                Context applicationContext = context;

                PackageManager pm = applicationContext.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(applicationContext.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Request code for the PendingIntent; FLAG_CANCEL_CURRENT cancels any
                        // earlier matching PendingIntent before this one is created.
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(applicationContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
                        // Schedules the launch intent 100 ms from now on the RTC clock, and then
                        // System.exit ends the process so the alarm can relaunch the app; if the
                        // PackageManager or the launch intent is null, nothing is scheduled and
                        // the process keeps running.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                }
            } catch (Exception ex) {
                // Any exception is only logged, and the app keeps running without a restart.
                Log.e("SettingsActivity", "Could not restart the app", ex);
            }
        }
    }

    private void showAdsOnExit() {
        if (Utils.shouldShowAds(this)) {
            // During a trial the exit ad takes priority; the interstitial is used only outside a
            // trial and only when one is pending.
            if (trialActive) {
                Utils.showExitAd(this);
            } else if (interstitialPending ) {
                Utils.showInterstitial(this, interstitialAd);
                interstitialPending = false;
            }
        }
    }

    private void updateAdsState() {
        // Outside a trial ads are switched off; during a trial enableAdsIfAllowed still requires
        // Utils.shouldShowAds.
        if (!trialActive) {
            Utils.setAdsEnabled(this, false);
        } else {
            enableAdsIfAllowed();
        }
    }

    private void enableAdsIfAllowed() {
        if (Utils.shouldShowAds(this) && trialActive) {
            Utils.enableAds(this);
        }
    }

    @Override
    public void onInterstitialAdLoaded(InterstitialAd interstitialAd) {
        interstitialPending = true;
        this.interstitialAd = interstitialAd;
    }

    public void restartIfNeeded() {
        // Checks only the theme; a language change does not trigger a restart here.
        restartIfThemeChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the result to EasyPermissions, with this activity as the receiver of its
        // callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void a(int requestCode, List<String> perms) {
        // Replaces contentFragment with a new SettingsFragment placed in content_frame through the
        // same fragment-manager chain that onCreate uses.
        contentFragment = new SettingsFragment();
        getSupportFragmentManager().a().a(R.id.content_frame, contentFragment)
                .c();
    }

    @Override
    public void b(int requestCode, List<String> perms) {
        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Shown only when at least one permission in perms is permanently denied.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    public void onSettingsDismissed() {

    }
}
