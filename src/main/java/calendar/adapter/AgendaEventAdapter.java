/*
 * Shows agenda rows with a per-row overflow button, and turns that button's popup menu into edit,
 * delete, duplicate, clipboard and quick-create actions on the tapped event. getItemView wires
 * each row's button to showContextMenu. showContextMenu records the row in selectedEvent and the
 * zone in timeZoneId, then trims the menu to what the calendar access level, ownership and
 * clipboard allow. onMenuItemClick reads that shared state, so a menu must have been opened before
 * any click is handled. The quick-create path runs showEventDialog, then buildNewEventDialog, then
 * createEvent, which saves through EventActions.
 */
package calendar.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import base.BaseAgendaAdapter;
import app.calendar2.ColorPalette;
import app.calendar2.JulianDayUtils;
import app.recurrence2.CalendarCursorMapper;
import app.settings.CalendarSettings;
import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.android.calendar.DeleteEventDialog;
import com.android.calendar.event.EditEventActivity;
import com.android.calendar.event.EventActions;
import com.android.calendar.event.LongPressAddView;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarEvent;
import dialog.DialogBuilder;
import model.Displayable;
import sync.SyncSettings;
import agenda.AgendaItem;
import range.DefaultEventRange;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class AgendaEventAdapter extends BaseAgendaAdapter implements PopupMenu.OnMenuItemClickListener {
    /**
     * Shared static settings; its use24Hour flag drives both compact row dates and the time format
     * in the new-event dialog.
     */
    private static CalendarSettings settings = CalendarSettings.getInstance();
    /**
     * Handed to CalendarUtils.getTimeZone in getDefaultTimeZone, so the helper can redraw every
     * row through notifyDataSetChanged when it runs the task.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };
    /**
     * Row whose context menu was opened last, set by showContextMenu. While it is still null,
     * onMenuItemClick ignores clicks and returns false.
     */
    private AgendaItem selectedEvent = null;
    /**
     * Refreshed each time a menu opens; createEvent resolves it on its own if it is still null.
     */
    private String timeZoneId = null;
    /**
     * When non-null, popups deliver clicks here instead of to this adapter's onMenuItemClick, so
     * none of the actions below run.
     */
    private PopupMenu.OnMenuItemClickListener menuListener;

    public AgendaEventAdapter(Context context, int resource, List<?> objects, boolean header, int emptyViewResId) {
        super(context, resource, objects, header, emptyViewResId);

        menuListener = null;
    }

    /**
     * Marks SyncSettings.dialogOpen for the dialog's lifetime and closes the popup first. The
     * Create button starts disabled until buildNewEventDialog's text watcher sees a non-empty
     * title.
     */
    private void showEventDialog(final long begin, final long end, final boolean allDay, String title) {
        SyncSettings.getInstance().dialogOpen = true;
        dismissPopup();

        AlertDialog dialog = buildNewEventDialog(begin, end, allDay, title);
        dialog.show();

        // The button is looked up after show(), because an AlertDialog creates its buttons only
        // once it is shown.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        // Clears the flag whether the dialog closes by a button, a back press or an outside touch.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SyncSettings.getInstance().dialogOpen = false;
            }
        });
    }

    @Override
    public View getItemView(final int position, View convertView, ViewGroup parent) {
        View view = super.getItemView(position, convertView, parent);
        if (view != null) {
            // Stored in a field on every bind, so dismissPopup posts its delayed work on the most
            // recently bound row's button.
            contextButton = view.findViewById(R.id.context_menu);
            if (contextButton != null) {
                // A new listener is set on each bind, so a recycled view always reports its
                // current position rather than a stale one.
                contextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onContextButtonClick(v, position);
                    }
                });
            }
        }

        return view;
    }

    @Override
    public int getEventColor(Displayable ev) {
        return ColorPalette.getVariant(ev.getColor());
    }

    @Override
    public String getDefaultTimeZone() {
        return CalendarUtils.getTimeZone(getContext(), refreshTask);
    }

    @Override
    public String getNoTitleLabel() {
        return getContext().getString(R.string.no_title_label);
    }

    @Override
    public void refreshActivity() {
    }

    @Override
    protected boolean shouldUseCompactDate() {
        return settings.use24Hour;
    }

    /**
     * Closes getDialog() if it is showing. On devices matching the manufacturer check with API
     * level 23 or higher, the close is posted 500 ms later through contextButton. If contextButton
     * is null in that branch, nothing is dismissed.
     */
    public void dismissPopup() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.equalsIgnoreCase("samsung")
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            // On these devices the dialog is dismissed with a delay
            if (contextButton != null) {
                contextButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getDialog() != null && getDialog().isShowing()) {
                            getDialog().dismiss();
                        }
                    }
                }, 500);
            }
        } else {
            if (getDialog() != null && getDialog().isShowing()) {
                getDialog().dismiss();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int itemId = item.getItemId();
        // A click that arrives before any menu was opened is rejected. Every other id returns
        // true, even one that matches no branch.
        if (selectedEvent == null) {
            return false;
        }

        long eventId = selectedEvent.eventId;
        long beginTime = selectedEvent.beginTime;
        long endTime = selectedEvent.endTime;
        boolean allDay = selectedEvent.allDay;
        int color = selectedEvent.color;
        HashMap<String, String> params = CalendarUtils.createTrackingParams();
        // The external-editor preference picks the target. When it is true, an implicit
        // ACTION_EDIT goes to any handler of the event URI. Otherwise an explicit intent opens
        // EditEventActivity with editMode set.
        if (itemId == R.id.action_edit) {
            dismissPopup();
            CalendarUtils.trackEvent("context_edit_event", params);

            SharedPreferences prefs = CalendarUtils.getPreferences(context);
            boolean useExternalEditor =
                    prefs.getBoolean("preferences_enable_external_editor", false);
            if (useExternalEditor) {
                Uri eventUri;
                Intent intent1;
                eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
                intent1 = new Intent(Intent.ACTION_EDIT, eventUri);
                intent1.putExtra("beginTime", beginTime);
                intent1.putExtra("endTime", endTime);
                intent1.putExtra("allDay", allDay);
                intent1.setData(eventUri);
                intent1.putExtra("event_color", color);

                context.startActivity(intent1);
            } else {
                Uri eventUri;
                Intent intent1;
                eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
                intent1 = new Intent(Intent.ACTION_EDIT, eventUri);
                intent1.setClass(context, EditEventActivity.class);
                intent1.putExtra("beginTime", beginTime);
                intent1.putExtra("endTime", endTime);
                intent1.putExtra("allDay", allDay);
                intent1.putExtra("editMode", true);
                intent1.putExtra("event_color", color);

                context.startActivity(intent1);
            }
        } else if (itemId == R.id.action_delete) {
            dismissPopup();
            CalendarUtils.trackEvent("context_delete_event", params);

            // The cast requires the adapter's context to be an Activity; any other context throws
            // ClassCastException here.
            DeleteEventDialog deleteEventDialog = new DeleteEventDialog(context, (Activity) context, false);
            deleteEventDialog.show(beginTime, endTime, eventId, -1, null);
            // Closing the delete dialog, whether or not the event was deleted, also closes any
            // dialog still showing from getDialog().
            deleteEventDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getDialog() != null && getDialog().isShowing()) {
                        getDialog().dismiss();
                    }
                }
            });
        } else if (itemId == R.id.action_create_event) {
            // The new event starts on the day julianDay names when it is nonzero and
            // JulianDayUtils resolves it. Otherwise it starts at the selected event's begin time
            // in timeZoneId. DefaultEventRange then derives the begin, end and all-day values. The
            // title is passed as null, so the dialog builds its own date label.
            CalendarUtils.trackEvent("context_new_event", params);

            Calendar calendar = null;
            if (julianDay != 0) {
                calendar = JulianDayUtils.toCalendar(julianDay, timeZoneId);
            }

            if (calendar == null) {
                calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                calendar.setTimeInMillis(beginTime);
            }

            beginTime = calendar.getTimeInMillis();
            DefaultEventRange eventRange = new DefaultEventRange();
            eventRange.setStart(context, beginTime, timeZoneId);
            showEventDialog(eventRange.getBeginMillis(), eventRange.getEndMillis(), eventRange.isAllDayEvent(), null);
        } else if (itemId == R.id.action_duplicate) {
            // Opens the built-in editor like the edit path, with the duplicate flag added. This
            // path ignores the external-editor preference.
            CalendarUtils.trackEvent("context_copy_event", params);

            Uri eventUri;
            Intent intent1;

            eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
            intent1 = new Intent(Intent.ACTION_EDIT, eventUri);
            intent1.setClass(context, EditEventActivity.class);
            intent1.putExtra("beginTime", beginTime);
            intent1.putExtra("endTime", endTime);
            intent1.putExtra("allDay", allDay);
            intent1.putExtra("editMode", true);
            intent1.putExtra("event_color", color);
            intent1.putExtra("duplicate", true);

            // The calendar is preset only when access is 500 or above. Below 500 the editor
            // chooses the calendar.
            if (selectedEvent.accessFlags >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                intent1.putExtra("calendarId", selectedEvent.calendarId);
            }

            // The popup is closed just before launching the editor, unlike the clipboard branches
            // below, which leave it alone.
            dismissPopup();
            context.startActivity(intent1);
        } else if (itemId == R.id.action_copy) {
            // Each clipboard action receives the whole AgendaItem, not only its id.
            EventActions.getInstance(context).copy(selectedEvent);
        } else if (itemId == R.id.action_copyto) {
            EventActions.getInstance(context).copyTo(selectedEvent);
        } else if (itemId == R.id.action_cut) {
            EventActions.getInstance(context).cut(selectedEvent);
        } else if (itemId == R.id.action_paste) {
            // The paste target day is resolved exactly as in the create branch. The same Calendar
            // is then given to both setCalendar and paste.
            Calendar calendar = null;
            if (julianDay != 0) {
                calendar = JulianDayUtils.toCalendar(julianDay, timeZoneId);
            }

            if (calendar == null) {
                calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                calendar.setTimeInMillis(beginTime);
            }

            EventActions.getInstance(context).setCalendar(calendar);
            EventActions.getInstance(context).paste(calendar);
        }

        return true;
    }

    /**
     * Returns an {@link AlertDialog} with new event information filled out
     *
     * @param begin   the selected begin time of the event
     * @param end     the selected end time of the event
     * @param allDay  whether the selected event is an allDay event
     * @param dateStr the date string
     * @return an {@link AlertDialog} with new event information filled out
     */
    public AlertDialog buildNewEventDialog(
            final long begin, final long end, final boolean allDay, String dateStr) {

        DialogBuilder builder = new DialogBuilder(context);
        builder.setTitle(context.getResources().getString(R.string.new_event_dialog_label));
        final LongPressAddView addView = new LongPressAddView(context);
        builder.setView(addView);

        // The reference to contentEdit is necessary to display the keyboard
        final EditText contentEdit = addView.findViewById(R.id.content);
        final TextView dateView = addView.findViewById(R.id.date);

        // If no calendar is selected in the add view, the dialog still closes but no event is
        // created.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String calendarId = addView.getSelectedCalendarId();

                dialog.dismiss();
                if (calendarId != null) {
                    createEvent(begin, end, allDay, contentEdit.getText().toString(), calendarId);
                }
            }

        });

        // Focus is dropped first so the field cannot reopen the keyboard. The window token is
        // captured now because the delayed hide runs 1000 ms later, after dismiss() has detached
        // the view.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                contentEdit.setFocusable(false);
                contentEdit.setFocusableInTouchMode(false);

                // Hide the keyboard
                final IBinder windowToken = contentEdit.getWindowToken();
                contentEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager mgr = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(windowToken, 0);
                    }
                }, 1000);
                dialog.dismiss();
            }
        });

        // Hands the typed title, the chosen calendar and the times to CalendarController to open
        // the full editor. allDay is sent as 16 in the extra-long argument, and 0 otherwise.
        builder.setNeutralButtonText(context.getResources().getString(R.string.edit_event_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String calendarId = addView.getSelectedCalendarId();
                        long extraLong = allDay ? 16L : 0L;
                        CalendarController.getInstance(context).createEvent(this,
                                1L, -1L, begin, end, -1, -1,
                                extraLong, -1L, contentEdit.getText().toString(), calendarId);
                    }
                });

        // Created before setDialog and before the text watcher, which both need the dialog
        // instance.
        final AlertDialog dialog = builder.create();
        addView.setDialog(dialog);

        // A non-empty dateStr wins. An all-day event shows only the begin date with its weekday. A
        // timed event shows the begin–end range with times, in 24- or 12-hour form from settings.
        if (!TextUtils.isEmpty(dateStr)) {
            dateView.setText(dateStr);
        } else if (allDay) {
            dateView.setText(CalendarUtils.formatDateRange(context, begin, begin, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY));
        } else {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY;
            if (settings.use24Hour) {
                flags |= DateUtils.FORMAT_24HOUR;
            } else {
                flags |= DateUtils.FORMAT_12HOUR;
            }
            dateView.setText(CalendarUtils.formatDateRange(context, begin, end, flags));
        }

        dialog.setCanceledOnTouchOutside(true);

        // Enable the Create button if a title is entered, disable otherwise
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Button createButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                String text = s.toString();
                createButton.setEnabled(text.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Posting to contentEdit delays the keyboard request until the view is attached and can
        // take input focus.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                contentEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager mgr = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(contentEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Requests to create a new event with a given pre-defined title
     *
     * @param begin      start time of the event
     * @param end        end time of the event
     * @param allDay     a boolean representing if the event is all day or not
     * @param eventTitle title of the event to create
     */
    public void createEvent(long begin, long end, boolean allDay, String eventTitle, String calendarId) {

        CalendarEvent calendarEvent = new CalendarEvent();
        // Covers calls made before any context menu has set the zone.
        if (timeZoneId == null) {
            timeZoneId = CalendarUtils.getTimeZone(context, null);
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        calendar.setTimeInMillis(begin);
        begin = calendar.getTimeInMillis();

        calendarEvent.setBegin(begin);

        // The all-day end is one calendar day after begin in timeZoneId, and the end argument is
        // ignored. Calendar is lenient, so day 31 plus one rolls over, for example from 31 January
        // to 1 February.
        if (allDay) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            calendar.setTimeInMillis(begin);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
            calendarEvent.setEnd(calendar.getTimeInMillis());
        } else {
            calendarEvent.setEnd(end);
        }

        calendarEvent.setTitle(eventTitle);
        if (allDay) {
            calendarEvent.setAllday(1);
        }

        final SharedPreferences prefs = CalendarUtils.getPreferences(context);
        // Both preferences default to 0 when unset.
        int availability = CalendarUtils.getIntPreference(prefs, "preferences_default_availability", 0);
        int accessLevel = CalendarUtils.getIntPreference(prefs, "preferences_default_privacy", 0);
        calendarEvent.availability = availability;
        calendarEvent.accessLevel = accessLevel;

        // A nonzero privacy preference is shifted up by one before saving, so preference 1 is
        // stored as access level 2. A value of 0 is stored unchanged.
        if (accessLevel > 0) {
            calendarEvent.accessLevel = accessLevel + 1;
        }

        calendarEvent.setStatus(CalendarCursorMapper.statusConfirmed);
        calendarEvent.setCalendarId(calendarId);
        calendarEvent.setTimezone(timeZoneId);

        ContentValues values = CalendarCursorMapper.toContentValues(calendarEvent);

        // The toast appears straight after the values are handed to saveEvent, so it does not
        // confirm that the save finished.
        EventActions.getInstance(context).saveEvent(values);

        Toast.makeText(context, R.string.creating_event, Toast.LENGTH_SHORT).show();
    }

    public void onContextButtonClick(View view, int position) {
        showContextMenu(view, position);
    }

    public void showContextMenu(View view, int position) {
        // Falls back to the device's current zone when CalendarUtils returns null.
        timeZoneId = CalendarUtils.getTimeZone(getContext(), null);
        if (timeZoneId == null) {
            timeZoneId = Time.getCurrentTimezone();
        }
        // Requires the entry at position to be an AgendaItem; any other item type throws
        // ClassCastException.
        selectedEvent = (AgendaItem) items.get(position);

        // build popup menu
        int calendarAccessLevel = selectedEvent.accessFlags;

        PopupMenu popup = new PopupMenu(context, view);
        if (menuListener == null) {
            popup.setOnMenuItemClickListener(this);
        } else {
            popup.setOnMenuItemClickListener(menuListener);
        }

        popup.inflate(R.menu.agenda);
        Menu menu = popup.getMenu();
        selectedEvent = (AgendaItem) items.get(position);

        // Editing requires at least contributor access (500). Copy and cut also need ownerAccount
        // to match accountName ignoring case. For example, access 700 with owner "Work" and
        // account "work" allows both. A null owner becomes "", which never equals a null
        // accountName.
        boolean canModifyCalendar = calendarAccessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
        String accountOwner = selectedEvent.ownerAccount != null ? selectedEvent.ownerAccount : "";
        boolean canModifyEvent = false;
        if (canModifyCalendar && accountOwner.equalsIgnoreCase(selectedEvent.accountName)) {
            canModifyEvent = true;
        }

        boolean canPaste = EventActions.getInstance(context).canPaste();

        // disable menu items when needed
        if (!canModifyCalendar) {
            menu.removeItem(R.id.action_delete);
            menu.removeItem(R.id.action_edit);
        }

        if (!canModifyEvent) {
            menu.findItem(R.id.action_copy).setEnabled(false);
            menu.findItem(R.id.action_cut).setEnabled(false);
        }

        if (!canPaste) {
            menu.findItem(R.id.action_paste).setEnabled(false);
        }

        // show the menu
        popup.show();
    }
}
