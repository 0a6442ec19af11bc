/*
 * Builds a mailto intent addressed to an event's guests. Two provider queries run in order: the
 * event row gives the subject and the owner account, then the attendee rows give the addresses.
 * The owner must be read first because the attendee loop compares each address against it. When no
 * address is left, no intent is built and the caller gets null.
 */
package com.android.calendar.alerts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies to an event's guests.
 */
public class AlertReceiver {

    /**
     * An e-mail to the event's guests (every attendee but the calendar's owner), with the event's
     * title as subject and body as text; null when the event has no guest with an address.
     */
    public static Intent createEmailIntent(Context context, long eventId, String body) {
        String title = null;
        String owner = null;
        try (Cursor event = context.getContentResolver().query(
                ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                new String[]{Events.TITLE, Events.OWNER_ACCOUNT}, null, null, null)) {
            // A missing event leaves title and owner null, but the guests are still looked up;
            // with a null owner, equalsIgnoreCase never matches, so no address is dropped as the
            // owner's.
            if (event != null && event.moveToFirst()) {
                title = event.getString(0);
                owner = event.getString(1);
            }
        }
        List<String> addresses = new ArrayList<>();
        try (Cursor guests = context.getContentResolver().query(Attendees.CONTENT_URI,
                new String[]{Attendees.ATTENDEE_EMAIL}, Attendees.EVENT_ID + "=?",
                new String[]{Long.toString(eventId)}, null)) {
            while (guests != null && guests.moveToNext()) {
                String email = guests.getString(0);
                // The owner comparison ignores letter case, so an attendee address that differs
                // from the owner account only in case is left out.
                if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(owner)) {
                    addresses.add(email);
                }
            }
        }
        if (addresses.isEmpty()) {
            return null;
        }
        // Only mail apps that handle ACTION_SENDTO match the bare mailto: URI; the recipients
        // travel in EXTRA_EMAIL, not in the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[0]));
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        // NEW_TASK lets a caller whose context is not an activity start the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
