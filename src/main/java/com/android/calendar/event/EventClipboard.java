package com.android.calendar.event;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Writes events to the phone's calendar provider for the screens that create them (quick add,
 * the agenda's new-event dialog, paste). One per application.
 */
public class EventClipboard {

    private static EventClipboard instance;

    private Context context;

    /** The one clipboard, working through the application of the given context. */
    public static synchronized EventClipboard getInstance(Context context) {
        if (instance == null) {
            instance = new EventClipboard();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Inserts a new event with the given provider values; returns its uri. */
    public Uri insertEvent(ContentValues values) {
        return context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }
}
