/*
 * Robolectric tests of the application object: billing at start, widget update broadcasts at start
 * and on configuration changes, and reapplying the chosen language. Every test uses the one
 * application instance Robolectric builds for it. A test reads the broadcasts that instance
 * recorded through its shadow and compares them with the widget providers the package manager
 * reports.
 */
package com.jalvivex.vera.calendarplus;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;

import com.android.calendar.CalendarUtils;
import com.jalvivex.calendar.common.billing.BillingClientLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.theme.AppUtils;
import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarPlusApplicationTest {

    /**
     * Robolectric has created and started the application before each test runs, so broadcasts
     * sent at start are already in the shadow's record; the last test depends on this.
     */
    private final CalendarPlusApplication app = (CalendarPlusApplication) RuntimeEnvironment.getApplication();

    /** The start connects billing, which finds no purchase, and the app stays unpaid. */
    @Test
    public void startConnectsBillingAndFindsNoPurchase() throws Exception {
        // Null means no events file. The looper is then idled so that queued billing callbacks run
        // before the purchase list is read.
        Phone.setUp(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The check needs both a posted value and an empty one, so a purchase query that never
        // posted anything fails too.
        List<?> purchases = BillingClientLifecycle.getInstance(app).purchaseLiveData.getValue();
        assertTrue(purchases != null && purchases.isEmpty());
    }

    /** A configuration change asks each widget provider to redraw, unless rotation is locked. */
    @Test
    public void configurationChangeRedrawsEachWidgetUnlessRotationLocked() {
        // A made-up receiver that answers APPWIDGET_UPDATE is registered with the shadow package
        // manager, so the provider list is known to contain at least this entry, as the assertion
        // below checks.
        ComponentName provider = new ComponentName(app, "com.example.SomeWidgetProvider");
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = app.getPackageName();
        receiver.name = provider.getClassName();
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(provider,
                new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertTrue(CalendarUtils.getWidgetProviders(app).contains(provider));

        Configuration config = new Configuration(app.getResources().getConfiguration());
        // This count is the index where the broadcasts of the calls below begin.
        int before = shadowOf(app).getBroadcastIntents().size();
        // ACCELEROMETER_ROTATION has not been written yet, so rotation counts as locked and this
        // change must send nothing.
        app.onConfigurationChanged(config);
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());

        // Auto-rotation on (1) makes the next change send one update per provider.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        app.onConfigurationChanged(config);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        List<ComponentName> updated = new ArrayList<>();
        // The sublist from before onward holds only the second call's intents, and each one must
        // be an update aimed at a single component.
        for (Intent intent : sent.subList(before, sent.size())) {
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, intent.getAction());
            updated.add(intent.getComponent());
        }
        // List equality checks the same providers in the same order, with no extra or repeated
        // broadcasts.
        assertEquals(CalendarUtils.getWidgetProviders(app), updated);
    }

    /** The language chosen in the settings is applied again on each configuration change. */
    @Test
    public void configurationChangeAppliesChosenLanguage() {
        // commit writes synchronously, so the configuration change below already reads "de".
        AppUtils.getPreferences(app).edit().putString("preferences_default_language", "de").commit();
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** At start each widget provider the manifest declares is asked to redraw, by its name. */
    @Test
    public void startSendsEachDeclaredWidgetProviderItsUpdate() throws Exception {
        // Without GET_META_DATA, receiver.metaData would stay null and no receiver would match the
        // provider check.
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
        List<ComponentName> providers = new ArrayList<>();
        for (ActivityInfo receiver : pkg.receivers) {
            // A receiver counts as a widget provider when it carries the appwidget provider
            // meta-data key.
            if (receiver.metaData != null && receiver.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                providers.add(new ComponentName(receiver.packageName, receiver.name));
            }
        }
        // Requiring at least six providers keeps the containsAll check below from passing on an
        // empty list.
        assertTrue(providers.size() >= 6);
        List<ComponentName> updated = new ArrayList<>();
        // Start may send updates beyond the declared providers, so the test checks containment
        // rather than equality.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) {
                updated.add(sent.getComponent());
            }
        }
        assertTrue(updated.containsAll(providers));
    }
}
