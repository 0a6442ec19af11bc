/*
 * Adds preference checks to the shared immersive base: frame insets are applied only when
 * full-screen is enabled, and the app bar colour follows the seamless-header setting.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.calendar.CalendarUtils;
import com.jalvivex.calendar.common.activities.ImmersiveActivityCommon;

import com.google.android.material.elevation.SurfaceColors;

import app.theme.SdkVersion;

public class ImmersiveActivity extends ImmersiveActivityCommon {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void applyFrameInsets() {
        SharedPreferences prefs = CalendarUtils.getSharedPreferences(this);

        // An unset key takes its default from SdkVersion.isFullScreenByDefault, so behaviour
        // depends on the platform until the user changes the preference.
        if (!prefs.getBoolean("preferences_use_full_screen",
                SdkVersion.isFullScreenByDefault()))
            return;

        super.applyFrameInsets();
    }

    @Override
    protected void applyDefaultAppBarColor() {
        SharedPreferences prefs = CalendarUtils.getSharedPreferences(this);

        // A seamless header, which is on by default, uses the Material elevation-2 surface colour;
        // otherwise the app bar takes the colour from CalendarUtils.
        setAppBarColor(
                prefs.getBoolean("preferences_use_seamless_header_style", true) ?
                        SurfaceColors.SURFACE_2.getColor(this) :
                        CalendarUtils.getAppBarColor(this));
    }
}
