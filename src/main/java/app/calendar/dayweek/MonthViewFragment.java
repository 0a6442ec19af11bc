/*
 * Displays either a month grid (numWeeks of 6) or a run of numWeeks weeks as pages of a
 * ViewPager2, and fills the pages with event instances read from the calendar provider. Each load
 * goes through scheduleLoad, which posts loaderRunnable after 100 ms to restart the CursorLoader.
 * onCreateLoader then builds an Instances URI around selectedDay, and onCursorLoaded passes the
 * rows to MonthViewAdapter unless a newer URI has been built in the meantime. selectedDay,
 * timeZoneId, firstDayOfWeek and paused are shared by the pager callback, the controller events
 * and the loader code. onCreateView must run before onResume, setNumWeeks or any load, because it
 * sets controller, preferences, the adapter and the pager. Taps on days become dialogs or
 * controller requests, chosen by preferences.
 */
package app.calendar.dayweek;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import app.calendar.event.EventRecord;
import app.calendar2.DateHelper;
import app.calendar2.JulianDayUtils;
import app.settings.CalendarSettings;
import app.theme.CalendarHelper;
import app.theme.ThemeColors;
import calendar.adapter.AgendaListAdapter;
import calendar.adapter.MonthViewAdapter;
import com.android.calendar.CalendarController;
import com.android.calendar.CalendarController.EventHandler;
import com.android.calendar.CalendarController.EventInfo;
import com.android.calendar.CalendarUtils;
import com.android.calendar.event.EventClipboard;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.view.WeekView;
import viewmodel.CalendarViewModel;
import state.SyncSettings;
import theming.ThemeHelper;
import weeknumber.WeekNumberSettings;
import ui.dialog.MaterialAlertDialogBuilder;
import eventtime.EventTimeRange;
import agenda.AgendaAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class MonthViewFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        EventHandler, WeekView.EventHandler {

    /**
     * Shared settings instance. onResume fills its colors still at Integer.MIN_VALUE from
     * resources, so later fragments see the filled values.
     */
    private static CalendarSettings styles = CalendarSettings.getInstance();
    private ViewPager2 viewPager;
    private MonthViewAdapter adapter;
    private int firstDayOfWeek;
    /**
     * True between onPause and onResume. While it is set, handleEvent, the page-change title
     * update and loaderRunnable do nothing.
     */
    private boolean paused;
    private String[] dayNames;
    private ViewGroup dayNamesRow;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    // loader
    private Uri queryUri;
    /**
     * Set only when onActivityCreated runs with storage permission. loaderRunnable restarts the
     * loader only when this is non-null, so without it no events are loaded.
     */
    private CursorLoader cursorLoader;

    // objects needed for this class to work.
    private CalendarViewModel viewModel;
    protected CalendarController controller = null;

    private AtomicInteger loaderIdGenerator = new AtomicInteger();
    /**
     * Each fragment has its own generator, so every instance gets the generator's first value; the
     * id keys the loader in this fragment's LoaderManager.
     */
    final int loaderId = loaderIdGenerator.incrementAndGet();
    /**
     * 6 selects month view. Any other count shows that many weeks per page.
     */
    private int numWeeks = 6;
    /**
     * Color for the day-name labels, recomputed on each updateDayNames call.
     */
    private int dayNameColor = -1;
    /**
     * Day-name labels past this count are hidden. It stays 7 in this class, so all seven labels
     * are shown.
     */
    private int numVisibleDays = 7;
    protected Calendar selectedDay;
    /**
     * Set when a tap hands the day to the controller. handleEvent ignores events until onResume
     * clears it.
     */
    private boolean launchingEvent;
    private SharedPreferences preferences;
    protected String timeZoneId;
    private boolean tablet;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that constructed the
     * fragment.
     */
    private Handler handler;

    /**
     * Month view by default, since numWeeks keeps its initial 6. selectedDay starts at the current
     * time and is replaced in onCreateView.
     */
    public MonthViewFragment() {
        viewModel = null;
        controller = null;
        adapter = null;
        selectedDay = Calendar.getInstance();
        launchingEvent = false;
        preferences = null;
        timeZoneId = null;
        handler = new Handler();
    }

    /**
     * Takes the number of weeks per page: 6 gives month view, and any other value gives week view.
     */
    public MonthViewFragment(int weeks) {
        viewModel = null;
        controller = null;
        adapter = null;
        selectedDay = Calendar.getInstance();
        launchingEvent = false;
        preferences = null;
        timeZoneId = null;
        numWeeks = weeks;
        handler = new Handler();
    }

    /////////////// MONTH and YEAR VIEW BEGINS ////////////////
    private Uri buildInstanceUri() {
        // Build Uri for events
        Map<String, Long> range = getQueryRange();
        long queryStart;
        long queryEnd;
        queryStart = range.get("begin");
        queryEnd = range.get("end");

        // Instances queries take begin and end in milliseconds as two path segments, begin/end.
        return Uri.withAppendedPath(CalendarContract.Instances.CONTENT_URI,
                Long.toString(queryStart) + "/" + queryEnd);
    }

    /**
     * Moves the selected time by offset pages. Month view calls addMonthsToFirstDay with offset
     * months; week view calls addWeeks with offset × numWeeks weeks, so offset -1 with numWeeks 2
     * goes back 2 weeks.
     */
    private long getWeekTimeMillis(int offset) {
        long res;
        if (isMonthView()) {
            res = DateHelper.addMonthsToFirstDay(getSelectedTimeMillis(),
                    offset, timeZoneId);
        } else {
            res = DateHelper.addWeeks(getSelectedTimeMillis(), (offset * numWeeks), timeZoneId);
        }

        return res;
    }

    /**
     * Builds a range reaching from one page before the selected one to past one page after it.
     * begin is the start of the week holding the time one page back; end is computed from the
     * start of the week one page ahead.
     */
    private Map<String, Long> getQueryRange() {
        Calendar localCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));

        long queryStart;
        long queryEnd;

        long timeToUse = getWeekTimeMillis(-1);

        long firstDayOfMonth;
        if (isMonthView()) {
            firstDayOfMonth = DateHelper.startOfWeek(timeToUse, this.firstDayOfWeek, timeZoneId);
        } else {
            firstDayOfMonth = DateHelper.startOfWeekLocal(timeToUse, this.firstDayOfWeek, timeZoneId);
        }

        // start the query from the first day of the week
        queryStart = firstDayOfMonth;

        if (isMonthView()) {
            long weekTimeMillisEnd = getWeekTimeMillis(1);
            weekTimeMillisEnd = DateHelper.startOfWeek(weekTimeMillisEnd,
                    this.firstDayOfWeek, timeZoneId);

            // the end of 6th week
            localCal.setTimeInMillis(weekTimeMillisEnd);
            // Adds 42 days, six full weeks, to the day of month. Calendar is lenient by default,
            // so day 28 + 42 = 70 rolls into a later month instead of failing.
            int day = localCal.get(Calendar.DAY_OF_MONTH) + 6 * 7;
            // One second is subtracted so the range ends just before the next week begins. For
            // example, second 0 becomes -1 and rolls back to second 59 of the previous minute.
            int second = localCal.get(Calendar.SECOND) - 1;
            localCal.set(Calendar.DAY_OF_MONTH, day);
            localCal.set(Calendar.SECOND, second);

            queryEnd = localCal.getTimeInMillis();
        } else {
            long weekTimeMillisEnd = getWeekTimeMillis(1);
            weekTimeMillisEnd = DateHelper.startOfWeekLocal(weekTimeMillisEnd,
                    this.firstDayOfWeek, timeZoneId);

            // the end of the last week
            localCal.setTimeInMillis(weekTimeMillisEnd);
            // Same as the month case but with numWeeks weeks: numWeeks 2 adds 14 days before the
            // one-second step back.
            int day = localCal.get(Calendar.DAY_OF_MONTH) + numWeeks * 7;
            int second = localCal.get(Calendar.SECOND) - 1;
            localCal.set(Calendar.DAY_OF_MONTH, day);
            localCal.set(Calendar.SECOND, second);

            queryEnd = localCal.getTimeInMillis();
        }
        // buildInstanceUri reads the begin and end keys back from this map.
        HashMap<String, Long> map = new HashMap<String, Long>();

        map.put("begin", queryStart);
        map.put("end", queryEnd);
        return map;
    }

    private long getSelectedTimeMillis() {
        long timeMillis = selectedDay.getTimeInMillis();
        return timeMillis;
    }

    private String getQueryFilter() {
        return CalendarHelper.buildCalendarSelection(SyncSettings.getInstance().hideDeclined,
                SyncSettings.getInstance().getSelection());
    }

    /**
     * Only a count of exactly 6 is month view, so both 4 and 1 weeks count as week view.
     */
    private boolean isWeekView() {
        return numWeeks != 6;
    }

    private boolean isMonthView() {
        return (numWeeks == 6);
    }

    /**
     * Reads each cursor row into a new EventRecord, keeping cursor order. Returns null, not an
     * empty list, when the cursor is null or has no rows.
     */
    private List cursorToEvents(Cursor cursor) {
        List<EventRecord> events = null;

        if (cursor != null && cursor.moveToFirst()) {
            events = new ArrayList<>();
            cursor.moveToFirst();

            do {
                EventRecord eventRecord = new EventRecord();
                CalendarHelper.readInstanceFields(eventRecord, getActivity(), cursor);
                events.add(eventRecord);

            } while (cursor.moveToNext());
        }

        return events;
    }

    /**
     * Shows a dialog titled with the tapped date. Its new-event button calls createEvent for that
     * day and then closes the dialog.
     */
    private void showNewEventDialog(Calendar day) {
        Activity activity = getActivity();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        long milliTime = day.getTimeInMillis();
        String shortDate = DateUtils.formatDateRange(getContext(),
                milliTime, milliTime, 294934);

        builder.setTitle(shortDate);
        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View noEventDialogView = layoutInflater.inflate(R.layout.no_event_dialog_layout, null, false);
        builder.setView(noEventDialogView);

        // The dialog is built before the click listener is set, so the listener can dismiss it.
        AlertDialog dialog = builder.create();
        noEventDialogView.findViewById(R.id.new_event_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEvent(day);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Lists the day's events in a dialog; choosing one asks the controller to open that event. The
     * list adapter stays attached to the dialog while it is shown.
     */
    private void showEventsDialog(Calendar calendar, List events) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        //	title
        long milliTime = calendar.getTimeInMillis();
        // createAdapter receives this day number from JulianDayUtils as its weekNumber argument.
        int weekNumber = JulianDayUtils.getDayNumber(calendar);
        String shortDate = DateUtils.formatDateRange(getContext(),
                milliTime, milliTime, 294934);

        builder.setTitle(shortDate);

        //	list with events
        final AgendaAdapter agendaListAdapter = createAdapter(getContext(),
                com.jalvivex.R.layout.calendar_event_layout, events,
                false, weekNumber);

        builder.setAdapter(agendaListAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                EventRecord eventRecord = (EventRecord) agendaListAdapter.getItem(position);

                try {
                    // The flag is set before the view request is sent, so it is already true while
                    // the controller handles the request.
                    SyncSettings.getInstance().viewingEvent = true;
                    controller.sendViewEvent(this,
                            (2L),
                            eventRecord.getEventId(),
                            eventRecord.getBegin(),
                            eventRecord.getEnd(),
                            0,
                            0,
                            0L);
                } catch (Exception e) {
                }
            }
        });

        //	positive button
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();

        if (agendaListAdapter != null) {
            agendaListAdapter.attachDialog(dialog);
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Pairs with attachDialog above and runs however the dialog closes: OK, outside
                // touch or picking an event.
                agendaListAdapter.detachDialog();
            }
        };

        dialog.setOnDismissListener(dismissListener);
        dialog.setCanceledOnTouchOutside(true);

        // On Android P and later, the window attributes are copied and only the type is replaced
        // before the dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.type = 1003;
            window.setAttributes(layoutParams);
        }

        dialog.show();
    }

    /**
     * Converts the tapped day to the display time zone and lets EventTimeRange pick start, end and
     * all-day state. It then asks the controller to create an event with those values.
     */
    private void createEvent(Calendar startTime) {
        Calendar tempTime = Calendar.getInstance(TimeZone
                .getTimeZone(timeZoneId));
        tempTime.setTimeInMillis(startTime.getTimeInMillis());

        final EventTimeRange timeRange = new EventTimeRange();
        timeRange.load(getContext(), tempTime.getTimeInMillis(), timeZoneId);

        long startMillis = timeRange.getStart();
        long endMillis = timeRange.getEnd();

        // Set before the create request, so the flag is already true while the controller handles
        // it.
        SyncSettings.getInstance().creatingEvent = true;
        // 16 marks an all-day event
        long extraLong = timeRange.isAllDay() ? 16L : 0;
        controller
                .sendCreateEvent(
                this, (1L), -1L,
                        startMillis, endMillis, -1, -1, extraLong, -1L);
    }

    ////////////// MONTH and YEAR VIEW ENDS //////////////

    /**
     * Returns the loader used to query for events.
     *
     * @return Loader
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Locks loaderRunnable, the same object that onCursorLoaded and loaderRunnable lock, so
        // queryUri is never replaced while a finished load is compared with it. The new URI is
        // kept so results for older ranges can be told apart.
        synchronized (loaderRunnable) {
            queryUri = buildInstanceUri();
            String select = getQueryFilter();
            CursorLoader calendarCursorLoader = new CursorLoader(getActivity(), queryUri,
                    CalendarHelper.getEventColumns(), select, null, "begin ASC, end DESC, title ASC");
            // Reloads after provider changes happen at most once per 500 ms.
            calendarCursorLoader.setUpdateThrottle(500L);
            return calendarCursorLoader;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView, so a destroyed view's pager stops changing
        // selectedDay and queuing loads.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    public long getSupportedEventTypes() {
        // 160 is 32 + 128, the two event types handleEvent acts on.
        return 160L;
    }

    @Override
    public void handleEvent(EventInfo eventInfo) {
        if (paused) {
            return;
        }
        if (launchingEvent) {
            return;
        }

        // 32: a day was selected, 128: events changed
        if (eventInfo.eventType == 32L) {
            if (viewPager != null) {
                // The controller time becomes the selected day. The pager moves to the center page
                // in week view, or to that month's index in month view, and then a load is queued
                // for the new range.
                long time = controller.getTime();
                selectedDay.setTimeInMillis(time);
                Calendar localCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                localCal.setTimeInMillis(time);
                adapter.setSelectedDate(localCal);
                int index = isWeekView() ? Integer.MAX_VALUE / 2 : MonthViewAdapter.yearMonthToIndex(selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH));
                viewPager.setCurrentItem(index, true);
                scheduleLoad();
            }
        } else if (eventInfo.eventType == 128L) {
            refresh();
        }
    }

    /**
     * Interface methods
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader != null) {
            loader.reset();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the selection in the activity-scoped view model so onResume can tell whether the
        // controller time moved while the fragment was paused.
        viewModel.setTimeMillis(selectedDay.getTimeInMillis());
        paused = true;
    }

    @Override
    public void onDayEventsTapped(Calendar startDate, List events) {
        if (startDate == null) {
            return;
        }

        // Tap action stored under this key: 0 lists the day's events, 1 creates an event, 2 hands
        // the day to the controller. Any other value does nothing.
        int action = preferences.getInt("eventDapTapAction", 0);

        switch (action) {
            case 0:
                showEventsDialog(startDate, events);
                break;
            case 1:
                createEvent(startDate);
                break;
            case 2:
                // Set before sending, so handleEvent ignores the events that follow until
                // onResume.
                launchingEvent = true;
                controller.sendEventAction(this, 32L,
                        startDate, startDate, -1, 2, true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        launchingEvent = false;
        firstDayOfWeek = preferences.getInt("firstDayOfWeek", Calendar.SUNDAY);
        // Passing timeZoneChangeListener lets a later time-zone change update selectedDay and
        // reload.
        timeZoneId = CalendarUtils.getTimeZone(getActivity(), timeZoneChangeListener);
        // The month options, as they may have been changed in the settings meanwhile.
        ThemeHelper.applyTheme(getActivity());
        updateDayNames();

        tablet = getResources().getBoolean(R.bool.tablet_config);

        // Unset text sizes default to 18 for dates and 16 for events on tablets, and to 13 and 11
        // otherwise.
        int dateSize = CalendarUtils.getIntPreference(preferences, "preferences_date_text_size", tablet ? 18 : 13);
        WeekView.setDateTextSize(getActivity(), dateSize);

        int eventSize = CalendarUtils.getIntPreference(preferences, "preferences_event_text_size", tablet ? 16 : 11);
        WeekView.setEventTextSize(getActivity(), eventSize);

        // Integer.MIN_VALUE marks a color not set in the shared styles. Only then is it filled, so
        // colors that are already set are kept.
        if (styles.saturdayColor == Integer.MIN_VALUE) {
            styles.saturdayColor = getResources().getColor(R.color.month_saturday);
        }

        if (styles.sundayColor == Integer.MIN_VALUE) {
            styles.sundayColor = getResources().getColor(R.color.month_sunday);
        }

        if (styles.todayHighlightColor == Integer.MIN_VALUE) {
            styles.todayHighlightColor = ThemeColors.getAccentColorPrimary(getActivity());
            styles.todayHighlightTextColor = Integer.MIN_VALUE;
        }

        long time = controller.getTime();
        adapter.setTimeZone(timeZoneId);
        adapter.setWeekStart(firstDayOfWeek);

        if (isWeekView()) {
            // check if time is already set -- viewModel time == time
            if (time == viewModel.getTimeMillis()) {
                if (selectedDay.getTimeInMillis() != time) {
                    selectedDay.setTimeInMillis(time);
                }
            } else {
                // The controller time moved while paused. If it still falls within numWeeks weeks
                // after the week start that addWeeks(…, 0, …) gives for the saved time, the saved
                // time is kept. With numWeeks 2, that window spans 2 × 604800000 = 1209600000 ms.
                long viewModelWeekStartMillis = DateHelper.addWeeks(viewModel.getTimeMillis(), 0, timeZoneId);
                // 604800000 ms = one week
                long viewModelWeekEndMillis = numWeeks * 604800000L + viewModelWeekStartMillis;

                if (time >= viewModelWeekStartMillis && time <= viewModelWeekEndMillis) {
                    time = viewModel.getTimeMillis();
                }

                selectedDay.setTimeInMillis(time);
                Calendar localCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                localCal.setTimeInMillis(time);
                adapter.setSelectedDate(localCal);
                // Every week-view path puts the pager on the center page after handing the adapter
                // the selected date.
                viewPager.setCurrentItem(Integer.MAX_VALUE / 2, false);
            }
        } else {
            // check if time is already set -- viewModel time == time
            if (time == viewModel.getTimeMillis()) {
                if (selectedDay.getTimeInMillis() != time) {
                    selectedDay.setTimeInMillis(time);
                }
            } else {
                // Month view measures the same window from the start of the saved time's week.
                // Inside it, the saved time is kept and the pager stays put; outside it, the pager
                // jumps to the new month without animation.
                long viewModelWeekStartMillis = DateHelper.startOfWeek(viewModel.getTimeMillis(), firstDayOfWeek, timeZoneId);
                long viewModelWeekEndMillis = numWeeks * 604800000L + viewModelWeekStartMillis;

                if (time >= viewModelWeekStartMillis && time <= viewModelWeekEndMillis) {
                    selectedDay.setTimeInMillis(viewModel.getTimeMillis());
                } else {
                    selectedDay.setTimeInMillis(time);
                    int index = MonthViewAdapter.yearMonthToIndex(selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH));
                    viewPager.setCurrentItem(index, false);
                }
            }
        }

        // 1024: update the title
        controller.sendUpdate(this, 1024L, selectedDay,
                selectedDay, null, -1, 0, 0, null, null);

        // Copied from the preference on every resume, defaulting to 0.
        WeekNumberSettings.getInstance().standard =
                preferences.getInt("preferences_weeknumber_standard", 0);

        scheduleLoad();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDayLongTapped(long time) {
        // With an event on the clipboard, the user picks between creating a new event and pasting
        // at the long-tapped time. Otherwise the new-event dialog opens directly.
        EventClipboard eventClipboard = EventClipboard.getInstance(getActivity());
        if (eventClipboard.hasClipboardEvent()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            String[] items = new String[2];
            Resources resources = getResources();
            items[0] = resources.getString(R.string.new_event_dialog_label);
            items[1] = resources.getString(android.R.string.paste);

            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selected) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    switch (selected) {
                        case 0:
                            EventTimeRange timeRange = new EventTimeRange();
                            timeRange.load(getActivity(), time, timeZoneId);

                            long startMillis = timeRange.getStart();
                            long endMillis = timeRange.getEnd();
                            boolean isAllDay = timeRange.isAllDay();

                            AlertDialog alertDialog = createEventDialog(startMillis, endMillis, isAllDay, null);
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            alertDialog.show();
                            // getButton returns null until the dialog is shown, so the positive
                            // button can only be disabled after show().
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            break;

                        case 1:
                            Calendar pasteTime = Calendar.getInstance(TimeZone
                                    .getTimeZone(timeZoneId));
                            pasteTime.setTimeInMillis(time);
                            // The paste time, in the display time zone, is stored on the clipboard
                            // first and then passed to paste.
                            EventClipboard.getInstance(getActivity()).setCopyTime(pasteTime);
                            EventClipboard.getInstance(getActivity()).paste(pasteTime);
                            break;
                    }
                }
            });

            builder.create();
            builder.show();
        } else {
            EventTimeRange timeRange = new EventTimeRange();
            timeRange.load(getActivity(), time, timeZoneId);

            long startMillis = timeRange.getStart();
            long endMillis = timeRange.getEnd();
            boolean isAllDay = timeRange.isAllDay();

            AlertDialog alertDialog = createEventDialog(startMillis, endMillis, isAllDay, null);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(false);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Loaders here come only from onCreateLoader, which builds CursorLoaders, so the data is a
        // Cursor.
        onCursorLoaded(loader, (Cursor) data);
    }

    public void refresh() {
        scheduleLoad();
    }

    /**
     * Builds the list adapter for the events dialog. isBuilder and weekNumber go straight to
     * AgendaListAdapter.
     */
    public AgendaAdapter createAdapter(Context context,
                                          int eventItemViewResId, List<EventRecord> events,
                                          boolean isBuilder, int weekNumber) {
        return new AgendaListAdapter(context, eventItemViewResId, events,
                isBuilder, weekNumber);
    }

    public long getSelectedTime() {
        return selectedDay.getTimeInMillis();
    }

    public int getSelectedMonth() {
        return selectedDay.get(Calendar.MONTH);
    }

    /*
     * Number of days covered by the shown weeks
     */
    public int getDaysShown() {
        return (numWeeks * 7);
    }

    public AlertDialog createEventDialog(long startMillis, long endMillis,
                                         boolean allDay, String title) {
        // The host activity must be a CalendarPlusActivity; any other host makes this cast throw.
        return ((CalendarPlusActivity) getActivity()).createEventDialog(
                startMillis, endMillis, allDay, title);
    }

    @Override
    public void onEmptyDayTapped(Calendar day) {
        // Empty-day action 0 shows the new-event prompt, 1 hands the day to the controller, and 2
        // creates an event directly. This numbering differs from eventDapTapAction, where 1
        // creates and 2 hands off.
        int action = preferences.getInt("emptyDayTapAction", 0);

        switch (action) {
            case 0:
                showNewEventDialog(day);
                break;

            case 1:
                launchingEvent = true;
                controller.sendEventAction(this, 32L,
                        day, day, -1, 2, true);
                break;
            case 2:
                createEvent(day);
                break;
        }
    }

    @Override
    public long getCellHeight() {
        return 160L;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs when the time zone changes. It passes itself to getTimeZone again, moves selectedDay to
     * the new zone and queues a reload.
     */
    private final Runnable timeZoneChangeListener = new Runnable() {
        @Override
        public void run() {
            timeZoneId = CalendarUtils.getTimeZone(getActivity(), this);
            selectedDay.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            reloadEvents();
        }
    };

    /**
     * Restarts the loader so onCreateLoader rebuilds the query from the current selectedDay.
     * Inside run, this is the Runnable itself, so it shares the lock used by onCreateLoader and
     * onCursorLoaded.
     */
    private final Runnable loaderRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                // Skipped when the loader was never initialized or the fragment is paused.
                // onResume schedules a load again.
                if (cursorLoader != null) {
                    if (!paused) {
                        try {
                            getLoaderManager().restartLoader(loaderId, null, MonthViewFragment.this);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    };

    /**
     * Each call posts its own run 100 ms later. Nothing is posted without storage permission.
     */
    public void scheduleLoad() {
        if (CalendarUtils.hasStoragePermission(getContext())) {
            handler.postDelayed(loaderRunnable, 100);
        }
    }

    public void onCursorLoaded(Loader loader, Cursor cursor) {
        synchronized (loaderRunnable) {
            CursorLoader calendarCursorLoader = (CursorLoader) loader;
            // When no query URI is set yet, the loader's own URI is adopted so the comparison
            // below passes.
            if (queryUri == null) {
                queryUri = calendarCursorLoader.getUri();
            }
            if (calendarCursorLoader.getUri().compareTo(queryUri) != 0) {
                // Results of an outdated query are ignored
                return;
            }

            // When the cursor has no rows, null is passed on to setEvents.
            List events = cursorToEvents(cursor);

            adapter.notifyDataSetChanged();
            adapter.setEvents(events);
        }
    }

    public void reloadEvents() {
        scheduleLoad();
    }

    /**
     * Rebuilds the adapter for a new page size and puts the pager on the center page. It needs
     * onCreateView to have set viewPager and controller first.
     */
    public void setNumWeeks(int numWeeks) {
        this.numWeeks = numWeeks;
        adapter = new MonthViewAdapter(getActivity());
        adapter.setTimeZone(timeZoneId);
        adapter.setWeekStart(firstDayOfWeek);
        adapter.setEventHandler(this);
        adapter.setViewMode(this.numWeeks);

        long time = controller.getTime();

        Calendar localCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        localCal.setTimeInMillis(time);
        adapter.setSelectedDate(localCal);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(Integer.MAX_VALUE / 2, false);
    }

    /**
     * Day names are stored Sunday first: Calendar.SUNDAY is 1, so index i - 1 runs 0 to 6 from
     * Sunday to Saturday.
     */
    protected void initDayNames() {
        dayNames = new String[7];

        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; ++i) {
            String name = DateUtils.getDayOfWeekString(i, DateUtils.LENGTH_MEDIUM).toUpperCase();
            dayNames[i - 1] = name;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without storage permission, cursorLoader stays null and loaderRunnable never restarts
        // the loader.
        if (CalendarUtils.hasStoragePermission(getContext())) {
            cursorLoader = (CursorLoader)
                    getLoaderManager().initLoader(loaderId, null, this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The view model is scoped to the activity, so the time saved in onPause outlives a
            // recreation of this fragment.
            viewModel = new ViewModelProvider(activity).get(CalendarViewModel.class);
        }
    }

    protected void updateDayNames() {
        int dayNameBg = styles.dayLabelBGColor;
        // Integer.MIN_VALUE means no custom color, so the theme's small-spacing color is used
        // instead.
        if (dayNameBg != Integer.MIN_VALUE) {
            dayNamesRow.setBackgroundColor(dayNameBg);
        } else {
            dayNamesRow.setBackgroundColor(ThemeColors.getSpacingSmall(getActivity()));
        }

        TextView weekLabel = (TextView) dayNamesRow.findViewById(R.id.wk_label);

        if (styles.showWeekNumber) {
            weekLabel.setVisibility(View.VISIBLE);
        } else {
            weekLabel.setVisibility(View.GONE);
        }

        // Adjust day names to first day of week
        int first = firstDayOfWeek - Calendar.MONDAY;

        int dayNamesColor = styles.monthTextColor;
        if (dayNamesColor != Integer.MIN_VALUE) {
            dayNameColor = dayNamesColor;
        } else {
            if (styles.showDayLabel) {
                dayNameColor = Color.WHITE;
            } else {
                dayNameColor = -6710887;
            }
        }

        // first is firstDayOfWeek - MONDAY, so position (first + i + 1) % 7 starts the row at
        // firstDayOfWeek. SUNDAY (1) gives first -1 and position 0, Sunday; MONDAY (2) gives 1,
        // Monday, and wraps to 0 at i 6. firstDayOfWeek must be 1 to 7 so the sum is never
        // negative.
        for (int i = 0; i < 7; ++i) {
            // Day labels are children 1 to 7 of the row; child 0 is left unchanged.
            TextView label = (TextView) dayNamesRow.getChildAt(i + 1);

            if (i < numVisibleDays) {
                int position = (first + i + 1) % 7;
                label.setText(dayNames[position]);
                label.setVisibility(View.VISIBLE);
                label.setTextColor(dayNameColor);
            } else {
                label.setVisibility(View.GONE);
            }
        }

        dayNamesRow.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Without an activity nothing is set up, and the fields the other callbacks use stay null.
        if (activity == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // controller, preferences and timeZoneId are set here before the adapter needs them, so
        // setNumWeeks and onResume must run after this method.
        controller = CalendarController.getInstance(activity);
        preferences = CalendarUtils.getPreferences(activity);

        timeZoneId = CalendarUtils.getTimeZone(activity, timeZoneChangeListener);
        selectedDay.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        selectedDay.setTimeInMillis(controller.getTime());

        firstDayOfWeek = preferences.getInt("firstDayOfWeek", Calendar.SUNDAY);

        View view = inflater.inflate(R.layout.month_and_custom_week_viewpager, container, false);
        dayNamesRow = (ViewGroup) view.findViewById(R.id.day_names);
        initDayNames();

        ThemeHelper.applyTheme(activity);

        viewPager = (ViewPager2) view.findViewById(R.id.viewPager);
        adapter = new MonthViewAdapter(activity);
        adapter.setTimeZone(timeZoneId);
        adapter.setWeekStart(firstDayOfWeek);
        adapter.setEventHandler(this);
        adapter.setViewMode(numWeeks);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        long time = controller.getTime();
        selectedDay.setTimeInMillis(time);
        int index;
        // Week view always starts on the center page, with the selected date given to the adapter.
        // Month view derives the page from year and month.
        if (isWeekView()) {
            Calendar localCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            localCal.setTimeInMillis(time);
            adapter.setSelectedDate(localCal);
            index = Integer.MAX_VALUE / 2;
        } else {
            index = MonthViewAdapter.yearMonthToIndex(selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH));
        }

        viewPager.setCurrentItem(index, false);
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Each page change moves selectedDay to that page's time and queues a load, so the
                // query range follows the visible page. The title update is sent only while
                // attached and not paused.
                selectedDay.setTimeInMillis(adapter.getTimeForPosition(position));
                if (getActivity() != null && !paused) {
                    Calendar localCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
                    localCal.setTimeInMillis(selectedDay.getTimeInMillis());
                    controller.sendUpdate(this, 1024L, localCal, localCal,
                            null, -1, 0, 0, null, null);
                }

                scheduleLoad();
            }
        };

        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        return view;
    }
}
