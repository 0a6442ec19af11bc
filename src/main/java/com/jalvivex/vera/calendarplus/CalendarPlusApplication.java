/*
 * Application subclass that sets up ad management and dependency injection at startup and sends
 * widget refresh broadcasts at launch and after configuration changes. On create it links an
 * AdManager and the inherited lifecycleObserver to each other, records an app launch, calls
 * AppModule.startKoin, then refreshes widgets and the configuration. On a configuration change it
 * refreshes the configuration first. Then, unless rotation is locked, it either targets each
 * widget provider explicitly or sends one implicit update broadcast, depending on the SDK check.
 */
package com.jalvivex.vera.calendarplus;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;

import com.android.calendar.CalendarUtils;
import com.jalvivex.calendar.common.application.BaseDexApplication;

import analytics.AdAnalytics;
import app.ads.AdManager;
import app.theme.SdkVersion;
import calendar.util.LogHelper;

import java.util.List;

public class CalendarPlusApplication extends BaseDexApplication {

    private AdManager settings;

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each provider from CalendarUtils.getWidgetProviders, one
     * explicit intent per component; a null or empty list sends nothing.
     */
    private void updateAppWidgets() {
        List<ComponentName> componentNames = CalendarUtils.getWidgetProviders(this);

        if (componentNames != null && componentNames.size() > 0) {
            for (int i = 0; i < componentNames.size(); i++) {
                ComponentName componentName = componentNames.get(i);
                LogHelper.logWithDefaultTag("component===" + componentName.getClassName());

                Intent intent = new Intent();
                intent = CalendarUtils.withComponent(this, intent, componentName);

                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CalendarUtils.refreshConfiguration(this);

        // With rotation locked no widget broadcast goes out, although the configuration has
        // already been refreshed above.
        if (isRotationLocked())
            return;

        // Explicit per-component broadcasts are used where the SDK check requires them; otherwise
        // a single implicit action broadcast goes to any receiver listening for it.
        if (SdkVersion.requiresExplicitBroadcast()) {
            updateAppWidgets();
        } else {
            Intent intent = new Intent();
            intent.setAction("com.android.calendar.APPWIDGET_UPDATE");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = AdManager.getOrCreateInstance(this);
        // The links are set in both directions: the manager gets the observer, then the observer
        // gets the manager.
        settings.setLifecycleObserver(lifecycleObserver);
        lifecycleObserver.setAdManager(settings);

        AdAnalytics.onAppLaunch(this);
        AppModule.startKoin(this);

        updateAppWidgets();
        CalendarUtils.refreshConfiguration(this);
    }
}
