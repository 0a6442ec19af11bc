/*
 * Tracks which activity is in front and passes app-wide start events to one listener. The
 * constructor registers the instance twice: with the application for per-activity callbacks, and
 * with the process lifecycle for ON_START of the whole app. The current activity is set on start
 * and resume, and cleared only when that same activity is destroyed. The ads flag is static, so
 * every instance and caller reads the same value.
 */
package com.jalvivex.calendar.common.monetization;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.jalvivex.calendar.common.application.BaseDexApplication;

import app.ads.AdManager;

public class AppLifeCycleObserver implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

	/**
	 * Static, so it is shared by all instances; it is only stored and read here.
	 */
	private static boolean adsEnabled = false;
	private final BaseDexApplication application;
	private Activity currentActivity;
	private OnStartListener startListener;

	public AppLifeCycleObserver(BaseDexApplication application) {
		this.application = application;
		this.application.registerActivityLifecycleCallbacks(this);
		// Registering with ProcessLifecycleOwner makes onStart fire when the app as a whole comes
		// to the foreground, not once per activity.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	public static boolean getAdsEnabled() {
		return adsEnabled;
	}

	public static void setAdsEnabled(boolean enabled) {
		adsEnabled = enabled;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setStartListener(OnStartListener startListener) {
		this.startListener = startListener;
	}

	/** The ad manager hears each start of the app. */
	public void setAdManager(AdManager adManager) {
		// An AdManager is stored as the single OnStartListener, so it replaces any listener set
		// earlier through setStartListener, and the reverse.
		setStartListener(adManager);
	}

	/**
	 * LifecycleObserver methods
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart() {
		// No listener may be set yet, so the event is dropped rather than queued.
		if (startListener != null)
			startListener.onStart2();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Set on both start and resume, so switching between activities moves the reference to the
		// newest one.
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Cleared only when the current activity is destroyed, so callers must handle
		// null.
		if (activity == currentActivity)
			currentActivity = null;
	}

	public interface AppOpenListener {
	}

	public interface OnStartListener {
		void onStart2();
	}
}
