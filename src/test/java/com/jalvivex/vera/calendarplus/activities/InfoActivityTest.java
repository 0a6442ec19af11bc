/*
 * Drives InfoActivity's About list by clicking rows and reading what each click starts or shows,
 * idling the main looper after each step. start() builds the activity and caches its list, which
 * tap() then uses, so each test must call start() first. The tests cover the row labels and the
 * version label, the mail, policy and licence intents, and the changelog dialog with its upgrade
 * and share buttons. They also check that a purchase result depends on what the billing LiveData
 * holds.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.android.calendar.widget.QuickAddWidgetProvider;
import com.jalvivex.calendar.common.billing.BillingClientLifecycle;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Set by start() and read by tap(); it stays null until start() has run.
     */
    private ListView list;

    private InfoActivity start() throws Exception {
        Phone.setUp(null);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Lets work posted during setup run before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(android.R.id.list);
        return activity;
    }

    private Intent tap(InfoActivity activity, int position) {
        // Builds a fresh row view from the adapter for the click, because the list need not have
        // laid out its children; the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The intent that the click started, or null when it started none, as when a row opens a
        // dialog instead.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The About rows (no consent row: consent is not required), the version; feedback mails, licences open. */
    @Test
    public void aboutRowsVersionFeedbackAndLicences() throws Exception {
        InfoActivity activity = start();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        // The row order fixes the positions that the taps below use: 0 is feedback, 2 is what's
        // new, 3 is the privacy policy and 4 is the licences.
        assertEquals(List.of("Send feedback", "Visit our page", "What's new", "Privacy policy", "Open-source licences"), rows);
        assertEquals("Build version:2.70", ((TextView) activity.findViewById(R.id.versionLabel)).getText().toString());
        assertEquals("mailto:support@mailbox.example", tap(activity, 0).getDataString());
        assertEquals("https://www.iubenda.com/privacy-policy/1234567", tap(activity, 3).getDataString());

        Intent licences = tap(activity, 4);
        assertEquals(OpenSourceLicenseActivity.class.getName(), licences.getComponent().getClassName());
        OpenSourceLicenseActivity page = Robolectric.buildActivity(OpenSourceLicenseActivity.class, licences).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView's last loaded data is Base64 text; flag 0 is Base64.DEFAULT, and the decoded
        // bytes are read as UTF-8 HTML.
        String html = new String(Base64.decode(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadData().data, 0), "UTF-8");
        assertTrue(html.contains("Apache License, Version 2.0"));
    }

    /** The changelog shows the shipped releases; unpaid, its button offers the upgrade; share sends the recommendation. */
    @Test
    public void changelogOffersUpgradeAndShares() throws Exception {
        InfoActivity activity = start();
        tap(activity, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text.startsWith("2.70\n\u2022 Calendar Plus with its home-screen widgets."));
        Button upgrade = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Upgrade", upgrade.getText().toString());

        // The neutral button shares: the started intent is a chooser whose EXTRA_INTENT holds the
        // send intent with the recommendation text.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I use Calendar Plus for my calendar. Try it:\nhttp://play.google.com/store/apps/details?id="
                + activity.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        // A second changelog dialog is opened so its positive button can be pressed; while unpaid,
        // that shows the upgrade offer, which is checked by its message.
        tap(activity, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.want_to_upgrade),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
    }

    /** Unpaid, a purchase completes nothing; once the store reports one, the premium widget is enabled and announced. */
    @Test
    public void purchaseUnlocksOnlyWhenTheStoreReportsIt() throws Exception {
        InfoActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName widget = new ComponentName(app, QuickAddWidgetProvider.class);
        // With the purchase LiveData still empty, a successful result alone must neither broadcast
        // the purchase action nor enable the QuickAddWidgetProvider component.
        activity.onPurchaseRequested();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onPurchaseResult(true);
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.calendar.PREMIUM_VERSION_PURCHASED".equals(i.getAction())));
        assertTrue(app.getPackageManager().getComponentEnabledSetting(widget) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        // Once the LiveData holds one Purchase, built from empty JSON and an empty signature, the
        // same call must broadcast the action and enable the widget.
        BillingClientLifecycle.getInstance(app).purchaseLiveData.setValue(Collections.singletonList(new Purchase("{}", "")));
        activity.onPurchaseResult(true);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.calendar.PREMIUM_VERSION_PURCHASED".equals(i.getAction())));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(widget));
        // Empties the purchase list again so that the purchase set here does not carry over to
        // whatever reads this instance next.
        BillingClientLifecycle.getInstance(app).purchaseLiveData.setValue(Collections.emptyList());
    }
}
