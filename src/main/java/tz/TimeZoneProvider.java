package tz;

import android.content.Context;

import java.util.TimeZone;

import app.theme.AppUtils;

/** The app's time zone: its own setting, else the phone's. */
public class TimeZoneProvider {
    private final Context context;

    public TimeZoneProvider(Context context) {
        this.context = context;
    }

    public String getTimezone() {
        String timezone = AppUtils.getAccountName(context);
        return timezone == null ? TimeZone.getDefault().getID() : timezone;
    }
}
