/*
 * Shows a dialog listing one day's event instances for a widget. onCreate reads the widget id and
 * selected time. onResume queries the calendar provider's instances-by-day URI for that Julian day
 * in the background, restricted to visible or chosen calendars and optionally excluding declined
 * events. EventQueryHandler receives the cursor, turns its rows into EventRecords and opens the
 * dialog. Tapping an event opens its info screen; closing the dialog, or an empty result, finishes
 * the activity.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import agenda.AgendaAdapter;

import app.calendar.event.EventRecord;
import app.calendar2.JulianDayUtils;
import app.theme.AppUtils;
import app.theme.CalendarHelper;

import calendar.adapter.WidgetAgendaAdapter;

import com.android.calendar.CalendarUtils;
import com.android.calendar.EventInfoActivity;
import com.jalvivex.calendar.common.service.AsyncQueryHandlerBase;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ui.dialog.MaterialAlertDialogBuilder;

public class PopupEventListActivity extends AppCompatActivity {

    AppCompatDelegate appCompatDelegate;

    private List eventList = null;
    private EventQueryHandler queryHandler;
    private Cursor eventCursor;
    private Calendar selectedDay = null;
    private AlertDialog eventDialog;
    private int widgetId;

    /**
     * For example, hideDeclined true with calendars "3,5" gives "calendar_id in (3,5) and
     * selfAttendeeStatus !=2". With false and null it gives "visible = 1". The calendar ids are
     * pasted into the clause as stored.
     */
    private static String buildEventSelection(boolean hideDeclined, String calendars) {
        StringBuilder where = new StringBuilder();

        if (hideDeclined) {
            if (calendars == null) {
                where.append("visible = 1 and ");
            } else {
                where.append("calendar_id in (" + calendars + ") and ");
            }
            where.append(CalendarContract.Instances.SELF_ATTENDEE_STATUS);
            where.append(" !=");
            where.append(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);


        } else {
            if (calendars == null) {
                where.append("visible = 1");
            } else {
                where.append("calendar_id in (" + calendars + ")");
            }
        }

        return where.toString();
    }

    private List cursorToEvents(Cursor cursor) {
        // Returns null for a missing or empty cursor; otherwise it returns one EventRecord per
        // row, in cursor order.
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }

        List eventList = new ArrayList();
        cursor.moveToFirst();
        do {
            EventRecord event = new EventRecord();
            CalendarHelper.readInstanceFields(event, this, cursor);
            eventList.add(event);
        } while (cursor.moveToNext());

        return eventList;
    }

    private void showEventDialog(long millis, final int julianDay, List eventList) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        // Start and end are the same instant, so the title names the single day with weekday and
        // year.
        builder.setTitle(DateUtils.formatDateRange(this, millis, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_RELATIVE));

        final AgendaAdapter adapter =
                createEventAdapter(this, com.jalvivex.R.layout.calendar_event_layout,
                        eventList, false, julianDay);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {

                // The tapped row's instance supplies the id and time range for the info screen.
                EventRecord eventRecord = (EventRecord) adapter.getItem(position);
                long eventId = eventRecord.getEventId();
                long begin = eventRecord.getBegin();
                long end = eventRecord.getEnd();

                Intent intent = createEventIntent(eventId, begin, end);
                startActivity(intent);
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        eventDialog = builder.create();

        // Hand the dialog to the adapter.
        if (adapter != null) {
            adapter.attachDialog(eventDialog);
        }

        eventDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        eventDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every way of closing the dialog ends the activity. onDestroy removes this
                // listener before dismissing the dialog itself.
                finish();
            }
        });

        eventDialog.setCanceledOnTouchOutside(true);

        // From API 28 the dialog window type is changed to an attached application dialog,
        // starting from a copy of its current attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = eventDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
        }

        // Showing a dialog for an activity that is finishing can fail with a bad window token, so
        // it is skipped then.
        if (!this.isFinishing()) {
            eventDialog.show();
        }
    }

    private void showEventsForDay(Calendar cal, List eventList) {
        // The day number passed on is the one the adapter receives as its Julian day.
        int julianDay = JulianDayUtils.getDayNumber(cal);
        showEventDialog(cal.getTimeInMillis(), julianDay, eventList);
    }

    /**
     * Creates the event list adapter for the given Julian day.
     *
     * @param julianDay The Julian day.
     * @return A new list adapter.
     */
    public AgendaAdapter createEventAdapter(Context context, int layoutResource,
                                               List events, boolean allDayEventsOnTop, final int julianDay) {

        WidgetAgendaAdapter adapter = new WidgetAgendaAdapter(context, layoutResource, events,
                allDayEventsOnTop, julianDay, widgetId);

        SharedPreferences prefs = CalendarUtils.getPreferences(this);
        // Preference keys are per widget; widget id 12 reads "appwidget12_use_24hour", with the
        // system 24-hour setting as its default.
        boolean show24Hour = prefs.getBoolean(String.format("appwidget%d_use_24hour", widgetId),
                AppUtils.is24HourFormat(context));
        // The highlight option defaults to 1 when unset for this widget.
        int colorScheme = prefs.getInt(String.format("appwidget%d_event_color_highlight_option",
                        widgetId),
                1);

        adapter.setShowAllDay(show24Hour);
        adapter.setColorScheme(colorScheme);

        return adapter;
    }

    public Intent createEventIntent(long eventId, long begin, long end) {
        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Intent intent = new Intent(Intent.ACTION_VIEW, eventUri);

        // Phones open EventInfoActivity, which gets the id through the event URI. Tablets open
        // PopupEventInfoActivity, which reads the id from the "id" extra.
        if (!this.getResources().getBoolean(R.bool.tablet_config)) {
            intent.setClass(this, EventInfoActivity.class);
            intent.putExtra("beginTime", begin);
            intent.putExtra("endTime", end);
        } else {

            intent.setClass(this, PopupEventInfoActivity.class);
            intent.putExtra("id", eventId);
            intent.putExtra("beginTime", begin);
            intent.putExtra("endTime", end);


        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyPaletteDialogTheme(this);

        Intent intent = getIntent();
        // -1 when the launcher gave no widget id.
        widgetId = intent.getIntExtra("appWidgetId", -1);

        CalendarUtils.setupTheme(this);

        // Setup action bar
        CalendarUtils.setupActionBar(this, appCompatDelegate = getDelegate());

        queryHandler = new EventQueryHandler(this);

        long date = getIntent().getLongExtra("selectedTime", 0);
        // The selected day uses the app's time zone. A missing selectedTime gives 0, the epoch.
        selectedDay = Calendar
                .getInstance(TimeZone.getTimeZone(CalendarUtils.getTimeZone(this, null)));
        selectedDay.setTimeInMillis(date);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (eventCursor != null) {
            // The cursor kept by the query handler is closed here.
            eventCursor.close();
        }

        if (eventDialog != null) {
            if (eventDialog.isShowing()) {
                // The listener is removed first, so dismissing here does not call finish again
                // while the activity is being destroyed.
                eventDialog.setOnDismissListener(null);
                eventDialog.dismiss();
                eventDialog = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new query is started only when no cursor is held yet; otherwise the existing one is
        // requeried.
        if (eventCursor == null) {

            Uri.Builder builder = Uri.parse(CalendarContract.CONTENT_URI + "/instances/whenbyday").buildUpon();

            String tz = CalendarUtils.getTimeZone(this, null);
            long selectedDate = getIntent().getLongExtra("selectedTime", 0);
            // Read again from the intent, so it matches the widgetId field set in onCreate.
            int widgetId = getIntent().getIntExtra("appWidgetId", -1);

            Calendar selectedDay = Calendar.getInstance(TimeZone.getTimeZone(tz));
            selectedDay.setTimeInMillis(selectedDate);
            long julianDay = JulianDayUtils.getDayNumber(selectedDay);
            // The same day number is appended as both start and end day, so the query covers
            // exactly one day.
            ContentUris.appendId(builder, julianDay);
            ContentUris.appendId(builder, julianDay);
            SharedPreferences prefs = CalendarUtils.getPreferences(this);

            boolean hideDeclined = prefs.getBoolean(String.format("appwidget%d_hide_declined_events",
                    widgetId), false);
            String calendars = prefs.getString(String.format("appwidget%d_calendars_to_display",
                    widgetId), null);
            // An empty calendar list is treated like no list, which falls back to visible
            // calendars.
            if (calendars != null && calendars.isEmpty()) calendars = null;

            String selection = buildEventSelection(hideDeclined, calendars);
            queryHandler.startQuery(0, null, builder.build(), CalendarHelper.getEventColumns(), selection, null,
                    "begin ASC, end DESC, title ASC");

        } else if (!eventCursor.requery()) {
            // A failed requery closes and drops the cursor, so the next onResume starts a fresh
            // query.
            eventCursor.close();
            eventCursor = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle persistentState) {
        super.onSaveInstanceState(outState, persistentState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (eventCursor != null)
            eventCursor.deactivate();

        CalendarUtils.trackSession("activity_session");
        CalendarUtils.endSession(this);
    }

    private class EventQueryHandler
            extends AsyncQueryHandlerBase {

        public EventQueryHandler(Context context) {
            super(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // A null cursor leaves the activity open with no dialog.
            if (cursor == null) {
                return;
            }

            // No instances that day: the cursor is closed and the activity finishes without
            // showing a dialog.
            if (cursor.getCount() == 0) {
                cursor.close();
                finish();
            } else if (!isFinishing()) {
                // The cursor is kept open so onResume can requery it and onDestroy can close it.
                eventCursor = cursor;
                eventList = cursorToEvents(eventCursor);
                try {
                    showEventsForDay(selectedDay, eventList);

                } catch (Exception e) {
                    // Any failure while building or showing the dialog finishes the activity.
                    finish();
                }
            } else {
                // The activity is already finishing, so the result is only closed.
                cursor.close();
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {

        }
    }
}
