/*
 * Gives a framework PreferenceActivity AppCompat behaviour by forwarding content-view, menu, title
 * and lifecycle calls to a lazily created AppCompatDelegate. Each override hands its call to the
 * delegate, so layouts and menus go through AppCompat instead of the platform activity. The order
 * of lifecycle calls matters: the view factory is installed and the delegate created before the
 * superclass onCreate. For post-create, post-resume, stop and destroy, the superclass runs first.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * A {@link PreferenceActivity} that proxies to an {@link AppCompatDelegate}
 * so it can use AppCompat features.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created on demand by getDelegate and kept for the activity's lifetime; every use goes
     * through getDelegate, so it is never read while still null.
     */
    private AppCompatDelegate delegate;

    /**
     * Lazy getter; the null callback means the delegate is created without an AppCompatCallback.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(v, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory must run before super.onCreate, because the layout inflater factory
        // can only be set once and before any view is inflated; otherwise AppCompat widgets would
        // not replace platform ones.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Mirrors title changes to the delegate so the AppCompat action bar shows the same title
        // as the window.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content views skip the platform implementation and go into the delegate's decor, which
        // holds the AppCompat action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View v) {
        getDelegate().setContentView(v);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(v, params);
    }
}
