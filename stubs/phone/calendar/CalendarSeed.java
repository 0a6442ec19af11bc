// Stand-in for the calendars and events a phone's calendar provider would already hold; loads them into CalendarProviderStub.
package phone.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a plain text file, one calendar or event a line, fields separated by '|', and inserts
 * them through the ContentResolver (so into whatever provider holds "com.android.calendar").
 *   # a comment (blank lines are skipped too)
 *   calendar|NAME|#RRGGBB|ACCOUNT
 *   event|CALENDAR NAME|TITLE|START|END|RRULE (optional)|LOCATION (optional)
 * START and END are "yyyy-MM-dd HH:mm" in the default time zone, or "yyyy-MM-dd" for an all-day
 * event, whose END is its last day (inclusive). A calendar line must come before its events.
 * Calendars are LOCAL-type, owned by ACCOUNT, visible and synced. A recurring event is stored
 * with DURATION and no DTEND. Example: event|Work|Stand-up|2024-05-06 09:00|2024-05-06 09:15|FREQ=WEEKLY;BYDAY=MO,WE|Room 1
 */
public final class CalendarSeed {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private CalendarSeed() {
    }

    public static void load(Context ctx, File file) throws IOException {
        ContentResolver resolver = ctx.getContentResolver();
        Map<String, Long> calendarIds = new HashMap<>();
        Map<String, Long> eventIds = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                if (f[0].equals("calendar") && f.length >= 4) {
                    Uri uri = resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendarValues(f));
                    calendarIds.put(f[1], ContentUris.parseId(uri));
                } else if (f[0].equals("event") && f.length >= 5) {
                    Long calendarId = calendarIds.get(f[1]);
                    if (calendarId == null) {
                        throw new IOException(file + ":" + number + ": no calendar named " + f[1]);
                    }
                    eventIds.put(f[2], ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI,
                            eventValues(calendarId, f))));
                } else if (f[0].equals("guest") && f.length >= 4) {
                    // guest|event title|name|e-mail: a guest of the last event with that title.
                    Long eventId = eventIds.get(f[1]);
                    if (eventId == null) {
                        throw new IOException(file + ":" + number + ": no event titled " + f[1]);
                    }
                    ContentValues guest = new ContentValues();
                    guest.put(CalendarContract.Attendees.EVENT_ID, eventId);
                    guest.put(CalendarContract.Attendees.ATTENDEE_NAME, f[2]);
                    guest.put(CalendarContract.Attendees.ATTENDEE_EMAIL, f[3]);
                    resolver.insert(CalendarContract.Attendees.CONTENT_URI, guest);
                } else {
                    throw new IOException(file + ":" + number + ": cannot read line: " + line);
                }
            }
        }
    }

    private static ContentValues calendarValues(String[] f) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, f[1]);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, f[1]);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.parseColor(f[2]));
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, f[3]);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, f[3]);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, ZoneId.systemDefault().getId());
        return values;
    }

    private static ContentValues eventValues(long calendarId, String[] f) {
        boolean allDay = !f[3].contains(" ");
        long start;
        long end;
        if (allDay) {
            start = LocalDate.parse(f[3]).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            end = LocalDate.parse(f[4]).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } else {
            ZoneId zone = ZoneId.systemDefault();
            start = LocalDateTime.parse(f[3], DATE_TIME).atZone(zone).toInstant().toEpochMilli();
            end = LocalDateTime.parse(f[4], DATE_TIME).atZone(zone).toInstant().toEpochMilli();
        }
        String rrule = f.length > 5 && !f[5].isEmpty() ? f[5] : null;

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, f[2]);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : ZoneId.systemDefault().getId());
        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        if (rrule == null) {
            values.put(CalendarContract.Events.DTEND, end);
        } else {
            values.put(CalendarContract.Events.RRULE, rrule);
            values.put(CalendarContract.Events.DURATION, allDay
                    ? "P" + (end - start) / 86_400_000L + "D"
                    : "P" + (end - start) / 1000L + "S");
        }
        if (f.length > 6 && !f[6].isEmpty()) {
            values.put(CalendarContract.Events.EVENT_LOCATION, f[6]);
        }
        return values;
    }
}
