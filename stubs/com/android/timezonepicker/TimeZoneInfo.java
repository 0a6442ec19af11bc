// Stand-in for TimeZoneInfo of the Android time-zone picker library (com.android.timezonepicker), which no registry serves.
package com.android.timezonepicker;

/** A time zone the picker offers. */
public class TimeZoneInfo {

    public String mTzId;

    public TimeZoneInfo(String tzId) {
        mTzId = tzId;
    }
}
