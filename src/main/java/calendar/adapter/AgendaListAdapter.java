/*
 * Adapts agenda rows for a list. Each row built by the base adapter gets a color bar tinted from
 * its event and a button that opens a popup menu for that event. showContextMenu records the
 * chosen event and the time zone, and onMenuItemClick reads both to edit, delete, duplicate, copy,
 * copy to, cut or paste that event, or to start a new event on the adapter's day. A new event's
 * title is typed into the dialog from createEventDialog, whose OK path ends in createEvent;
 * createEvent inserts the event through the event clipboard and asks the hosting activity to
 * refresh. Because selectedEvent is shared state, menu actions depend on showContextMenu having
 * run first.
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
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import agenda.AgendaAdapter;
import app.calendar.event.EventRecord;
import app.calendar2.ColorPalette;
import app.calendar2.JulianDayUtils;
import app.recurrence2.CalendarCursorMapper;
import app.settings.CalendarSettings;
import app.theme.AppUtils;
import app.theme.CalendarHelper;
import clipboard.ClipboardEvent;
import display.Displayable;
import eventtime.EventTimeRange;
import ui.dialog.MaterialAlertDialogBuilder;
import state.SyncSettings;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.android.calendar.DeleteEventHelper;
import com.android.calendar.event.EditEventActivity;
import com.android.calendar.event.EventClipboard;
import com.android.calendar.event.LongPressAddView;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class AgendaListAdapter
    extends AgendaAdapter
    implements PopupMenu.OnMenuItemClickListener {
  private static final CalendarSettings settings = CalendarSettings.getInstance();

  /**
   * Calendar reused by createEvent for every new event. It is created on first use in the resolved
   * zone and then overwritten with each new start time.
   */
  private Calendar selectedDate;

  /**
   * Handed to the time zone lookup as its callback. When it runs, it redraws every row through
   * notifyDataSetChanged.
   */
  private final Runnable refreshRunnable =
      new Runnable() {
        @Override
        public void run() {
          notifyDataSetChanged();
        }
      };
  /**
   * Event whose menu was opened most recently. It stays null until showContextMenu runs, and
   * onMenuItemClick and startDuplicateEvent read it.
   */
  private EventRecord selectedEvent = null;

  /**
   * Zone ID that is read afresh each time a menu opens, or filled lazily by createEvent. It turns
   * day numbers and millis into Calendars.
   */
  protected String timeZone = null;

  public AgendaListAdapter(
      Context context,
      int resourceId,
      List eventRecords,
      boolean isRtl,
      int julianDay) {
    super(context, resourceId, eventRecords, isRtl, julianDay);
  }

  /**
   * Closes the base adapter's dialog only while it is showing; the delayed task checks again when
   * it runs. On the delayed path the task is posted on menuButton, so when menuButton is null
   * nothing is closed at all.
   */
  private void dismissContextMenu() {
    // On Samsung devices with API 23 or later the dialog is dismissed after a short delay
    String manufacturer = Build.MANUFACTURER;

    if (manufacturer != null && manufacturer.equalsIgnoreCase("samsung") &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (menuButton != null) {
        menuButton.postDelayed(
            new Runnable() {
              @Override
              public void run() {
                if (getDialog() != null && getDialog().isShowing()) {
                  getDialog().dismiss();
                }
              }
            },
            500);
      }
    } else {
      if (getDialog() != null && getDialog().isShowing()) {
        getDialog().dismiss();
      }
    }
  }

  private void showCreateEventDialog(long begin, long end, boolean allDay, String title) {
    // The flag stays true for as long as the quick-create dialog is up. The dismiss listener below
    // clears it for OK, Cancel, Edit and outside touches alike.
    SyncSettings.getInstance().dialogShowing = true;
    dismissContextMenu();

    AlertDialog dialog = createEventDialog(begin, end, allDay, title);

    // AlertDialog buttons exist only once the dialog is shown, so the disable below has to follow
    // show. The text watcher from createEventDialog turns the button back on when the title is
    // non-empty.
    dialog.show();

    // Initially disable the Ok button, since the user hasn't entered any text.
    //
    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

    okButton.setEnabled(false);
    dialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            SyncSettings.getInstance().dialogShowing = false;
          }
        });
  }

  @Override
  public View getItemView(final int position, View convertView, ViewGroup parent) {
    final View v = super.getItemView(position, convertView, parent);

    if (v != null) {
      // menuButton is a single shared field, so after each bind it points at the most recently
      // bound row's button, which is the one dismissContextMenu posts to.
      menuButton = (ImageButton) v.findViewById(R.id.context_menu);
      // Set up click listener
      if (menuButton != null) {
        menuButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // position is captured per bind, so the menu opens for this row's index into
                // events.
                showContextMenu(view, position);
              }
            });
      }
      // Tints the bar only when the index falls inside events. For example, position 5 with five
      // events leaves the bar as the base adapter set it.
      if (colorBar != null && events != null && events.size() > position) {
        currentEvent = (Displayable) events.get(position);
        colorBar.setBackgroundColor(getEventColor(currentEvent));
      }
    }
    return v;
  }

  @Override
  protected int getEventColor(Displayable displayable) {
    // Uses a palette variant of the stored event color, not the raw value.
    return ColorPalette.getVariant(displayable.getColor());
  }

  @Override
  protected String getDefaultTimeZone() {
    // The lookup receives refreshRunnable so that it can redraw the list later.
    return CalendarUtils.getTimeZone(getContext(), refreshRunnable);
  }

  @Override
  protected String getNoTitleLabel() {
    return getContext().getString(R.string.no_title_label);
  }

  @Override
  public void refreshActivity() {
    // Only a CalendarPlusActivity host gets refreshed; any other context is left untouched.
    if (context instanceof CalendarPlusActivity) {
      ((CalendarPlusActivity) context).refresh();
    }
  }

  @Override
  protected boolean shouldUseCompactDate() {
    // The 24-hour time format selects the compact date style.
    return AppUtils.is24HourFormat(context);
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    final int itemId = item.getItemId();
    // When no menu has been opened yet, the click is reported as not handled.
    if (selectedEvent == null) {

      return false;
    }
    final long eventId = selectedEvent.getEventId();
    long startMillis = selectedEvent.getBegin();
    final long endMillis = selectedEvent.getEnd();
    final boolean allDay = selectedEvent.isAllday();
    final int eventColor = selectedEvent.getColor();

    HashMap args = CalendarUtils.newEventParams();
    if (itemId == R.id.action_edit) {
      CalendarUtils.logEvent("context_edit_event", args);
      startEditEvent(startMillis, endMillis, eventId, allDay, eventColor);
      return true;
    } else if (itemId == R.id.action_delete) {
      CalendarUtils.logEvent("context_delete_event", args);
      showDeleteDialog(startMillis, endMillis, eventId);
      return true;
    } else if (itemId == R.id.action_create_event) {
      CalendarUtils.logEvent("context_new_event", args);

      // The new event starts from the adapter's julianDay, converted in the zone captured when the
      // menu opened. It does not use the selected event's time.
      long selectedTime = JulianDayUtils.toCalendar(julianDay, timeZone).getTimeInMillis();
      createEventAt(selectedTime);
      return true;
    } else if (itemId == R.id.action_duplicate) {
      CalendarUtils.logEvent("context_copy_event", args);
      startDuplicateEvent(startMillis, endMillis, eventId, allDay, eventColor);
      return true;
    } else {
      // The remaining actions work on a clipboard snapshot of the selected event. The snapshot is
      // built before the id is matched, so it is made even for ids that match nothing below.
      final ClipboardEvent e = ClipboardEvent.from(selectedEvent);

      if (itemId == R.id.action_copy) {
        EventClipboard.getInstance(context).copy(e);
        return true;
      } else if (itemId == R.id.action_copyto) {
        EventClipboard.getInstance(context).copyTo(e, this::refreshActivity);
        return true;
      } else if (itemId == R.id.action_cut) {
        EventClipboard.getInstance(context).cut(e);
        return true;
      } else if (itemId == R.id.action_paste) {
        // The paste target is the adapter's day when julianDay is non-zero. Otherwise, or when
        // that conversion yields null, the target is the selected event's start in the menu's
        // zone. setCopyTime receives the same Calendar before paste does.
        Calendar paste = null;
        if (julianDay != 0) {
          paste = JulianDayUtils.toCalendar(julianDay, timeZone);
        }
        if (paste == null) {
          paste = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
          paste.setTimeInMillis(startMillis);
        }
        EventClipboard.getInstance(context).setCopyTime(paste);
        EventClipboard.getInstance(context).paste(paste);
        refreshActivity();

        return true;
      }
    }

    // Ids that match nothing are still reported as handled.
    return true;
  }

  /**
   * Builds the quick-create dialog but does not show it. OK inserts the event directly into the
   * calendar picked in the add view. Edit hands the typed title to the full editor through a
   * controller request. Cancel hides the keyboard.
   */
  public AlertDialog createEventDialog(
      final long beginTime, final long endTime, final boolean allDay, String title) {
    // Get dialog object
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

    // Set title
    builder.setTitle(context.getResources().getString(R.string.new_event_dialog_label));

    // Setup custom view for dialog
    final LongPressAddView addView = new LongPressAddView(context);

    builder.setView(addView);

    final EditText content = (EditText) addView.findViewById(R.id.content);
    TextView date = (TextView) addView.findViewById(R.id.date);

    builder.setPositiveButton(
        android.R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The calendar is read before the dismiss. A null id means no event is created,
            // although the dialog still closes.
            String calendarId = addView.getSelectedCalendarId();
            dialog.dismiss();
            if (calendarId != null) {
              createEvent(
                  beginTime,
                  endTime,
                  allDay,
                  content.getText().toString(),
                  calendarId);
            }
          }
        });

    // Setup cancel button
    builder.setNegativeButton(
        android.R.string.cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Removing focus keeps the field from claiming the keyboard again.
            content.setFocusable(false);
            content.setFocusableInTouchMode(false);

            // The token is read before the dismiss below, so the hide that runs one second later
            // still targets this dialog's window.
            final IBinder windowToken = content.getWindowToken();
            content.postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    final InputMethodManager imm =
                        (InputMethodManager)
                            context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(windowToken, 0);
                  }
                },
                1000);

            dialog.dismiss();
          }
        });

    // Setup edit button
    builder.setNeutralButtonText(
        context.getResources().getString(R.string.edit_event_label),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Unlike OK, this path passes a null calendarId on unchanged.
            String calendarId = addView.getSelectedCalendarId();
            // 16 marks an all-day event
            long allDayFlag = 0;
            if (allDay) {
              allDayFlag = 16;
            }

            // Event type 1 creates a new event
            CalendarController.getInstance(context)
                .sendEventRequest(
                    this,
                    1L,
                    -1L,
                    beginTime,
                    endTime,
                    -1,
                    -1,
                    allDayFlag,
                    -1L,
                    content.getText().toString(),
                    calendarId,
                    null);
          }
        });

    final AlertDialog alertDialog = builder.create();

    // Let the add view keep a reference to the dialog
    addView.setDialog(alertDialog);

    // An explicit title wins. Otherwise an all-day event shows only the begin date with its
    // weekday, and a timed event shows the begin–end range with times in 12- or 24-hour form,
    // following the device setting.
    if (!TextUtils.isEmpty(title)) {
      date.setText(title);
    } else {
      String time;
      if (allDay) {
        time =
            CalendarUtils.formatDateRange(context, beginTime, beginTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
      } else {
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        if (AppUtils.is24HourFormat(context)) {
          flags |= DateUtils.FORMAT_24HOUR;
        } else {
          flags |= DateUtils.FORMAT_12HOUR;
        }
        time =
            CalendarUtils.formatDateRange(
                context, beginTime, endTime, flags);
      }
      date.setText(time);
    }

    alertDialog.setCanceledOnTouchOutside(true);

    content.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void afterTextChanged(Editable s) {
            // For example, typing "a" enables OK, and deleting it back to empty disables OK again.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().length() > 0);
          }

          @Override
          public void beforeTextChanged(
              CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(
              CharSequence s, int start, int before, int count) {}
        });

    alertDialog.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            // Posted to the field's queue so the keyboard request runs after the shown dialog has
            // handled its current work.
            content.post(
                new Runnable() {
                  @Override
                  public void run() {

                    InputMethodManager imm =
                        (InputMethodManager)
                            context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(content, InputMethodManager.SHOW_IMPLICIT);
                  }
                });
          }
        });
    return alertDialog;
  }

  protected void createEventAt(long millis) {
    // EventTimeRange turns the millis into a start, an end and an all-day value in the adapter's
    // zone. The null title makes the dialog show the formatted time instead.
    EventTimeRange info = new EventTimeRange();
    info.load(context, millis, timeZone);

    showCreateEventDialog(info.getStart(), info.getEnd(), info.isAllDay(), null);
  }

  protected void showDeleteDialog(long startMillis, long endMillis, long eventId) {
    // context must be an Activity, or this cast throws ClassCastException. refreshActivity is the
    // callback passed to delete, and closing the delete dialog also closes the base adapter's
    // dialog.
    DeleteEventHelper deleteDialog = new DeleteEventHelper(context, (Activity) context, false);
    deleteDialog.delete(startMillis, endMillis, eventId, -1, this::refreshActivity);
    deleteDialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            if (getDialog() != null && getDialog().isShowing()) {
              getDialog().dismiss();
            }
          }
        });
  }

  protected void startDuplicateEvent(
      long startMillis, long endMillis, long eventId, boolean allDay, int eventColor) {
    // Opens the built-in editor on the existing event URI with duplicate set. calendarId is
    // preselected only when the source calendar grants at least contributor access. This reads
    // selectedEvent, so a menu must have been opened first.
    Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

    Intent intent = new Intent(Intent.ACTION_EDIT, eventUri);
    intent.setClass(context, EditEventActivity.class);
    intent.putExtra("beginTime", startMillis);
    intent.putExtra("endTime", endMillis);
    intent.putExtra("allDay", allDay);

    intent.putExtra("editMode", true);
    intent.putExtra("event_color", eventColor);
    intent.putExtra("duplicate", true);
    if (selectedEvent.getCalendarAccessLevel() >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
      intent.putExtra("calendarId", selectedEvent.getCalendarId());
    }

    // The menu is dismissed before the editor activity starts.
    dismissContextMenu();
    context.startActivity(intent);
  }

  protected void startEditEvent(
      long startMillis, long endMillis, long eventId, boolean allDay, int eventColor) {
    // The preference picks the editor. When it is on, ACTION_EDIT goes out with no class, so the
    // system picks an app that handles it, and infoUri and event_id are added. Otherwise
    // EditEventActivity opens. Either way the context menu is dismissed afterwards.
    SharedPreferences prefs = CalendarUtils.getSharedPreferences(context);
    Boolean useExternalEditor = prefs.getBoolean("preferences_enable_external_editor", false);

    if (useExternalEditor) {
      Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
      Intent intent = new Intent(Intent.ACTION_EDIT, eventUri);
      intent.putExtra("beginTime", startMillis);
      intent.putExtra("endTime", endMillis);
      intent.putExtra("allDay", allDay);
      intent.putExtra("editMode", true);
      intent.putExtra("infoUri", eventUri);
      intent.putExtra("event_id", eventId);
      intent.putExtra("event_color", eventColor);
      context.startActivity(intent);
    } else {
      Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
      Intent intent = new Intent(Intent.ACTION_EDIT, eventUri);
      intent.setClass(context, EditEventActivity.class);
      intent.putExtra("beginTime", startMillis);
      intent.putExtra("endTime", endMillis);
      intent.putExtra("allDay", allDay);
      intent.putExtra("editMode", true);
      intent.putExtra("event_color", eventColor);

      context.startActivity(intent);
    }

    dismissContextMenu();
  }

  public void createEvent(
      long startMillis,
      long endMillis,
      boolean allDay,
      String title,
      String calendarId) {
    EventRecord event = new EventRecord();
    // The zone is resolved here when no menu has set it yet.
    if (timeZone == null) {
      timeZone = CalendarUtils.getTimeZone(context, refreshRunnable);
    }
    if (selectedDate == null) {
      selectedDate = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    }
    selectedDate.setTimeZone(TimeZone.getTimeZone(timeZone));
    selectedDate.setTimeInMillis(startMillis);
    if (allDay) {
      // An all-day start is moved to the start of its day before it is read back into startMillis.
      selectedDate = JulianDayUtils.normalizeDay(selectedDate);
    }
    startMillis = selectedDate.getTimeInMillis();
    event.setBegin(startMillis);
    if (allDay) {
      Calendar nextDay = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
      nextDay.setTimeInMillis(startMillis);
      // The all-day end is one calendar day after the normalized start. A lenient Calendar rolls
      // an overflowing day-of-month over, so 31 January gives 1 February. Timed events keep the
      // given end.
      nextDay.set(Calendar.DAY_OF_MONTH, nextDay.get(Calendar.DAY_OF_MONTH) + 1);
      endMillis = nextDay.getTimeInMillis();
      event.setEnd(endMillis);
    } else {
      event.setEnd(endMillis);
    }
    event.setTitle(title);

    if (allDay) {
      // Only all-day events get the flag; timed events leave it unset.
      event.setAllDay(1);
    }

    event.setEventType(CalendarCursorMapper.defaultEventType);
    event.setCalendarId(calendarId);
    event.setTimezone(timeZone);
    // The record becomes ContentValues and is inserted through the event clipboard, followed by a
    // host refresh and a toast.
    ContentValues values = CalendarHelper.toContentValues(event);
    EventClipboard.getInstance(context).insertEvent(values);
    refreshActivity();

    Toast.makeText(context, R.string.creating_event, Toast.LENGTH_SHORT).show();
  }

  public void showContextMenu(View v, int position) {
    // The zone is refreshed with no callback on every opening, and the later menu actions use it.
    timeZone = CalendarUtils.getTimeZone(context, null);
    PopupMenu popup = new PopupMenu(context, v);
    popup.setOnMenuItemClickListener(this);

    popup.inflate(R.menu.agenda);
    Menu menu = popup.getMenu();
    selectedEvent = (EventRecord) events.get(position);
    final int calendarAccessLevel = selectedEvent.getCalendarAccessLevel();
    // Edit and delete need at least contributor access to the calendar. Copy and cut also need the
    // calendar's owner account to equal the organizer, ignoring case; a missing owner account
    // compares as empty.
    final boolean userCanEdit = calendarAccessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
    String ownerAccount = selectedEvent.getOwnerAccount();
    if (ownerAccount == null) {
      ownerAccount = "";
    }
    // A null organizer never matches, so copy and cut stay disabled.
    final boolean isOrganizer = ownerAccount.equalsIgnoreCase(selectedEvent.getOrganizer());
    final boolean canModify = userCanEdit && isOrganizer;
    // Paste availability depends only on the clipboard, not on this event's permissions.
    final boolean canPaste = EventClipboard.getInstance(context).hasClipboardEvent();

    // Edit and delete are removed from the menu outright, while copy, cut and paste stay visible
    // but are greyed out when not allowed.
    if (!userCanEdit) {
      menu.removeItem(R.id.action_delete);
      menu.removeItem(R.id.action_edit);
    }
    if (!canModify) {
      menu.findItem(R.id.action_copy).setEnabled(false);
      menu.findItem(R.id.action_cut).setEnabled(false);
    }
    if (!canPaste) {
      menu.findItem(R.id.action_paste).setEnabled(false);
    }

    popup.show();
  }
}
