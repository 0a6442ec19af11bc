package com.jalvivex.vera.calendarplus.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * Version of ListPreference that stores int values. Simply uses int.toString() and
 * Integer.parseInt() to convert back and forth between string and int.
 */
public class IntegerListPreference extends ListPreference {
    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntegerListPreference(Context context) {
        super(context);
    }

    /**
     * A non-numeric newValue makes Integer.parseInt throw NumberFormatException, which is not
     * caught here.
     */
    @Override
    protected String getPersistedString(String newValue) {
        final int intValue;
        if (newValue != null) {
            intValue = getPersistedInt(Integer.parseInt(newValue));
        } else {
            // Without a value, only a stored int can be returned.
            if (getPersistedInt(0) != getPersistedInt(1)) {
                throw new IllegalArgumentException("Cannot get an int without" +
                        " a default return value");
            }
            intValue = getPersistedInt(0);
        }
        return Integer.toString(intValue);
    }

    /**
     * value must be a decimal integer string. Null or non-numeric text throws
     * NumberFormatException before persistInt runs.
     */
    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }
}
