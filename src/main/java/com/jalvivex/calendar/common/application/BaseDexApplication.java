/*
 * Application base that runs the context initializer as soon as a base context is attached. In
 * onCreate it builds the lifecycle observer and the billing singleton through overridable factory
 * methods, so subclasses can replace either one.
 */
package com.jalvivex.calendar.common.application;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import androidx.multidex.MultiDexApplication;

import com.jalvivex.calendar.common.billing.BillingClientLifecycle;
import com.jalvivex.calendar.common.monetization.AppLifeCycleObserver;

import startup.ContextInitializer;

public class BaseDexApplication extends MultiDexApplication {

    protected AppLifeCycleObserver lifecycleObserver;
    protected BillingClientLifecycle billingLifecycle;

    /**
     * Returns the process-wide singleton, so this application is only used if no instance exists
     * yet.
     */
    protected BillingClientLifecycle createBillingLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextInitializer.attach(this);
    }

    protected AppLifeCycleObserver createLifecycleObserver() {
        // Assigns the field as well as returning the object; onCreate stores the same object
        // again.
        lifecycleObserver = new AppLifeCycleObserver(this);
        return lifecycleObserver;
    }

    /**
     * Reads the accelerometer-rotation system setting, defaulting to 0 when it is absent; any
     * value other than 1 counts as locked, so 0 or a missing setting both return true.
     */
    protected boolean isRotationLocked() {
        return android.provider.Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        lifecycleObserver = createLifecycleObserver();

        billingLifecycle = createBillingLifecycle();
    }
}
