package com.android.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalvivex.vera.calendarplus.library.R;

/**
 * One event instance's details as the calendar provider holds them: title, time, place, calendar,
 * description and guests. Shown as a dialog (PopupEventInfoActivity) or inside an activity
 * (EventInfoActivity).
 */
public class EventInfoFragment extends DialogFragment {

    private static final String[] EVENT_PROJECTION = {
            Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION,
            Events.CALENDAR_DISPLAY_NAME, Events.DESCRIPTION, Events.DURATION};

    private static final String[] ATTENDEES_PROJECTION = {
            Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL};

    private long eventId;
    private long startMillis;
    private long endMillis;
    private boolean isDialog;

    public EventInfoFragment() {
    }

    /**
     * startMillis and endMillis are the instance's times (-1: the event's own); isDialog: shown as
     * a dialog that finishes its activity when closed. The user's answer to the invitation and
     * the window style are not used: the details are the same in every window.
     */
    public EventInfoFragment(Context context, long eventId, long startMillis, long endMillis,
                             int attendeeResponse, boolean isDialog, int windowStyle) {
        Bundle args = new Bundle();
        args.putLong("eventId", eventId);
        args.putLong("startMillis", startMillis);
        args.putLong("endMillis", endMillis);
        args.putBoolean("isDialog", isDialog);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        eventId = args.getLong("eventId");
        startMillis = args.getLong("startMillis");
        endMillis = args.getLong("endMillis");
        isDialog = args.getBoolean("isDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_info, container, false);
        ContentResolver resolver = requireContext().getContentResolver();
        TextView title = view.findViewById(R.id.title);
        try (Cursor event = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                EVENT_PROJECTION, null, null, null)) {
            if (event == null || !event.moveToFirst()) {
                title.setText(R.string.event_info_not_found);
                return view;
            }
            // An untitled event shows the app's no-title label, as the month and the agenda do.
            title.setText(TextUtils.isEmpty(event.getString(0)) ? getString(R.string.no_title_label) : event.getString(0));
            boolean allDay = event.getInt(3) != 0;
            long begin = startMillis != -1 ? startMillis : event.getLong(1);
            long end = endMillis != -1 ? endMillis
                    : event.isNull(2) ? begin + parseDuration(event.getString(7)) : event.getLong(2);
            ((TextView) view.findViewById(R.id.when_datetime)).setText(formatWhen(begin, end, allDay));
            setTextOrHide(view.findViewById(R.id.where), event.getString(4));
            setTextOrHide(view.findViewById(R.id.calendar_name),
                    getString(R.string.event_info_calendar, event.getString(5)));
            setTextOrHide(view.findViewById(R.id.description), event.getString(6));
        }
        StringBuilder guests = new StringBuilder();
        try (Cursor attendees = resolver.query(Attendees.CONTENT_URI, ATTENDEES_PROJECTION,
                Attendees.EVENT_ID + "=?", new String[]{Long.toString(eventId)}, null)) {
            while (attendees != null && attendees.moveToNext()) {
                String name = attendees.getString(0);
                String email = attendees.getString(1);
                guests.append('\n').append(TextUtils.isEmpty(name) ? email
                        : TextUtils.isEmpty(email) ? name : name + " <" + email + ">");
            }
        }
        setTextOrHide(view.findViewById(R.id.guests),
                guests.length() == 0 ? null : getString(R.string.event_info_guests) + guests);
        return view;
    }

    /** All-day events are stored in UTC and shown as dates; others in the app's time zone. */
    private String formatWhen(long begin, long end, boolean allDay) {
        Context context = requireContext();
        if (allDay) {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_UTC;
            // The stored end is the start of the day after the last one.
            return DateUtils.formatDateRange(context, begin, Math.max(begin, end - DateUtils.DAY_IN_MILLIS) + 1, flags);
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME;
        return CalendarUtils.formatDateRange(context, begin, end, flags);
    }

    /** Length in milliseconds of an RFC 2445 duration such as "P3600S", "PT1H" or "P1D". */
    private static long parseDuration(String duration) {
        if (duration == null) {
            return 0;
        }
        long millis = 0;
        long n = 0;
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) {
                n = n * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'W': millis += n * DateUtils.WEEK_IN_MILLIS; break;
                case 'D': millis += n * DateUtils.DAY_IN_MILLIS; break;
                case 'H': millis += n * DateUtils.HOUR_IN_MILLIS; break;
                case 'M': millis += n * DateUtils.MINUTE_IN_MILLIS; break;
                case 'S': millis += n * DateUtils.SECOND_IN_MILLIS; break;
                default: break;
            }
            n = 0;
        }
        return duration.startsWith("-") ? -millis : millis;
    }

    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // The pop-up's activity shows nothing else, so closing the dialog closes it too.
        if (isDialog && activity != null && !activity.isChangingConfigurations()) {
            activity.finish();
        }
    }
}
