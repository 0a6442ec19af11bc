package com.jalvivex.calendar.common.preferences;

import android.content.Context;

import androidx.preference.SwitchPreferenceCompat;

/** A switch row of the settings. */
public class Material3SwitchCompat extends SwitchPreferenceCompat {

    public Material3SwitchCompat(Context context) {
        super(context);
    }
}
