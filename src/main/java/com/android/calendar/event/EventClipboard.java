package com.android.calendar.event;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import clipboard.ClipboardEvent;
import ui.dialog.MaterialAlertDialogBuilder;

/**
 * The app's event clipboard: copy or cut an event, then paste it on another day (keeping its time
 * of day and length); a cut event is deleted once pasted. Copy-to copies it into another
 * calendar at once.
 */
public class EventClipboard {

    private static EventClipboard instance;

    private final Context context;
    private ClipboardEvent clip;
    private boolean cut;
    private Calendar copyTime;
    private Context uiContext;

    private EventClipboard(Context context) {
        this.context = context;
    }

    /** One clipboard for the application; dialogs it shows use the latest caller's context. */
    public static synchronized EventClipboard getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new EventClipboard(context.getApplicationContext());
        }
        instance.uiContext = context;
        return instance;
    }

    public boolean hasClipboardEvent() {
        return clip != null;
    }

    public void copy(ClipboardEvent event) {
        clip = event;
        cut = false;
        Toast.makeText(context, R.string.event_copied, Toast.LENGTH_SHORT).show();
    }

    public void cut(ClipboardEvent event) {
        clip = event;
        cut = true;
        Toast.makeText(context, R.string.event_cut, Toast.LENGTH_SHORT).show();
    }

    /** The day the next paste goes to. */
    public void setCopyTime(Calendar time) {
        copyTime = time;
    }

    /**
     * Inserts a copy of the clipboard's event on the day of date (the set copy time when date is
     * null), at the same time of day and with the same length. A cut event is then deleted and
     * the clipboard emptied.
     */
    public void paste(Calendar date) {
        if (clip == null) {
            return;
        }
        Calendar day = date != null ? date : copyTime;
        long length = clip.end - clip.begin;
        long begin;
        if (clip.allDay) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            begin = utc.getTimeInMillis();
        } else {
            Calendar original = Calendar.getInstance(day.getTimeZone());
            original.setTimeInMillis(clip.begin);
            Calendar start = (Calendar) day.clone();
            start.set(Calendar.HOUR_OF_DAY, original.get(Calendar.HOUR_OF_DAY));
            start.set(Calendar.MINUTE, original.get(Calendar.MINUTE));
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            begin = start.getTimeInMillis();
        }
        insertEvent(toValues(clip, clip.calendarId, begin, begin + length));
        Toast.makeText(context, R.string.event_pasted, Toast.LENGTH_SHORT).show();
        if (cut) {
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, clip.eventId), null, null);
            clip = null;
            cut = false;
        }
    }

    /** Asks for another writable calendar, inserts a copy of the event there, then runs done. */
    public void copyTo(final ClipboardEvent event, final Runnable done) {
        final List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ? AND " + CalendarContract.Calendars._ID + " != ?",
                new String[]{Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR), String.valueOf(event.calendarId)},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        new MaterialAlertDialogBuilder(uiContext)
                .setTitle(R.string.copy_to_label)
                .setItems(names.toArray(new CharSequence[0]), (dialog, which) -> {
                    insertEvent(toValues(event, ids.get(which), event.begin, event.end));
                    done.run();
                })
                .show();
    }

    /** Inserts an event row into the phone's calendar. */
    public Uri insertEvent(ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private static ContentValues toValues(ClipboardEvent clip, String calendarId, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, clip.title);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, clip.allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, clip.allDay ? "UTC"
                : clip.timezone != null ? clip.timezone : TimeZone.getDefault().getID());
        if (clip.location != null) {
            values.put(CalendarContract.Events.EVENT_LOCATION, clip.location);
        }
        return values;
    }
}
