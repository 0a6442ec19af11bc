/*
 * Lets the user build or edit an event's recurrence rule inside a dialog fragment. setEventModel
 * parses the event's rule string into recurrenceRule, then onCreateView inflates the layout and
 * setupViews wires the frequency, interval, weekday, month-pattern and end controls to that rule.
 * Every control's listener edits recurrenceRule and calls updateFrequency, which refreshes labels,
 * visibility and the Done button and schedules a description toast 700 ms later. The chosen
 * frequency is kept as a spinner index: 4 shows the weekday buttons and 5 shows the month-pattern
 * spinner. When Done was pressed, onDismiss hands getRRule's string and the rule to the
 * RecurrenceListener; otherwise the listener gets onCancelled.
 */
package com.jalvivex.vera.calendarplus.event;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.calendar.EventModel;
import com.android.calendar.TypefaceUtils;
import com.jalvivex.calendar.recurrence.RecurrenceRule;
import com.jalvivex.calendar.recurrence.WeekDay;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.calendarplus.recurrence.RecurrenceText;
import com.jalvivex.vera.utils.DateStringUtils;
import com.jalvivex.vera.utils.RecurrenceCalculator;
import com.jalvivex.vera.utils.RecurrenceUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the OnCheckedChangeListener for the seven weekday toggle buttons, which setupDayButtons
 * registers with this instance.
 */
public class RecurrenceEditView extends DialogFragment implements View.OnClickListener,
        OnCheckedChangeListener {
    /**
     * String ids for the seven frequency spinner positions; the labels at positions 2 and 3 are
     * formatted from R.string.weekly rather than taken from their own ids.
     */
    private int[] freqStringIds = null;
    /**
     * Rule values that pair index by index with monthPatternLabels; repeatByOn's listener copies
     * the selected entry into byDay or byMonthDay, so both arrays must keep the same layout.
     */
    private String[] monthPatternValues = null;
    /**
     * Cleared at the start of every updateFrequency pass.
     */
    private StringBuilder messageBuilder = new StringBuilder();

    private RecurrenceRule recurrenceRule;
    /**
     * Selected frequency spinner position, first computed by RecurrenceUtils.getFrequencyIndex;
     * updateFrequency treats -1 as no frequency and skips the rule and label updates.
     */
    private int frequency;

    /**
     * Scratch Time that initRule reuses to format the event's start and end into the rule.
     */
    private Time startTime;
    /**
     * Date behind the end-date field, created lazily; it is switched between UTC, used when it is
     * written into until, and the display zone, used when it seeds the picker or the label.
     */
    private Time endDateTime = null;
    /**
     * Set by each user edit and cleared once a toast is shown, so updateFrequency posts the toast
     * only after a change.
     */
    private boolean pendingToast = false;
    private StringBuilder toastBuilder = new StringBuilder();
    /**
     * Cached by getTimezone after the first lookup.
     */
    private String timezone;
    /**
     * Makes toastRunnable swallow its first run after setupViews resets it, so opening or
     * rebuilding the dialog shows no toast.
     */
    private boolean skipFirstRun = false;

    /**
     * Maps a dayButtons index, with 0 for Sunday, to the 1-based index used by
     * DateFormatSymbols.getShortWeekdays, whose entry 0 is empty.
     */
    private final int[] weekdayIds = {1, 2, 3, 4, 5, 6, 7};
    /**
     * Set only by the Done button; onDismiss reports a result when it is true and a cancel
     * otherwise.
     */
    private boolean confirmed = false;
    /**
     * Library picker from the latest click on the end date, kept so the next click can act on it
     * before creating a new one.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Posted by updateFrequency with a 700 ms delay and removed by cancelPendingToast, so a burst
     * of edits yields a single toast that describes the latest rule; with the switch off the
     * description is built from a null rule.
     */
    private Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
            // The first run after setupViews only arms the flag, so the toast requested by the
            // dialog's own setup is not shown.
            if (!skipFirstRun) {
                skipFirstRun = true;
            } else if (pendingToast && getActivity() != null) {
                if (repeatEnabled == 0) {
                    Toast.makeText(getActivity(), RecurrenceText.getDescription(getActivity(), toastBuilder, null,
                            getTimezone()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), RecurrenceText.getDescription(getActivity(), toastBuilder,
                            recurrenceRule, getTimezone()), Toast.LENGTH_SHORT).show();
                }
                // after toast is set, don't set again until user input
                pendingToast = false;
            }
        }
    };
    /**
     * Container returned from onCreateView; onConfigurationChanged swaps its child layout while
     * the dialog keeps holding this same view.
     */
    private FrameLayout rootLayout = null;
    private SwitchCompat repeatSwitch;
    private Spinner freqSpinner;
    private LinearLayout intervalGroup;
    private TextView intervalPreText;
    private EditText intervalEdit;
    private TextView intervalPostText;
    private LinearLayout repeatByOnContainer;
    private Spinner repeatByOnSpinner;
    private EditText endCountEdit;
    private TextView postEndCount;
    private LinearLayout afterOccurrencesContainer;
    private Spinner endSpinner;
    private TextView endDateText;
    private Button doneButton;

    private LinearLayout weekGroup;
    private LinearLayout weekGroup2;
    private String[] freqLabels;
    private String[] monthPatternLabels;
    /**
     * Indexed by weekday with 0 for Sunday, not by on-screen position; setupDayButtons fills it in
     * display order starting from the user's first day of week.
     */
    private ToggleButton[] dayButtons = new ToggleButton[7];
    private List<WeekDay> weekRules;
    /**
     * True when one week after the start falls in the next month, so the start weekday is the
     * month's last such weekday; this adds the last-weekday option at index 2 of the month
     * patterns.
     */
    boolean weekOverflow = false;
    /**
     * True when the event starts on the last day of its month; this adds a last-day option in the
     * final slot of the month patterns.
     */
    boolean lastDayOfMonth = false;

    private EventModel eventModel;
    private RecurrenceListener listener;
    /**
     * 1 while the repeat switch is on and 0 when it is off; the toast and onDismiss read it to
     * report no recurrence.
     */
    int repeatEnabled = 1;

    /*
     * This function sets up toggle day-of-week buttons, taking into account the start day of the
     * week the user has set their calendar app to.
     */
    private void setupDayButtons() {

        // Take the calendar's starting day of week pref into account
        int firstDayOfWeek = TypefaceUtils.getFirstDayOfWeekIndex(getActivity());
        // Buttons placed in the first row: all seven on wide screens, four on narrow ones.
        int dayBtnCount;
        // Buttons placed in the second row; on narrow screens its fourth child is kept INVISIBLE
        // rather than GONE, so it still takes up space next to the three day buttons.
        int day2Count = 3;
        // Walks dayButtons indices from the first day of week and wraps from 6 to 0, so the index
        // TypefaceUtils returns must lie in 0–6.
        int btnFirstId = firstDayOfWeek;
        String[] shortWeekDays = new DateFormatSymbols().getShortWeekdays();
        Configuration configuration = getActivity().getResources().getConfiguration();
        int screenWidthInDP = configuration.screenWidthDp;
        // Example: at a screenWidthDp of 400 with Monday (1) as first day, the first row gets
        // Mon–Thu as dayButtons[1] to [4] and the second row gets Fri, Sat and Sun as
        // dayButtons[5], [6] and [0].
        if (screenWidthInDP > 450) { // device is not a small-screen device
            dayBtnCount = 7;
            weekGroup2.setVisibility(View.GONE);
            // hide the last placeholder button in the second row
            weekGroup2.getChildAt(day2Count).setVisibility(View.GONE);
            // With day2Count at 0 the second loop hides all three second-row buttons.
            day2Count = 0;
        } else { // small screen device
            dayBtnCount = 4;
            weekGroup2.setVisibility(View.VISIBLE);
            weekGroup2.getChildAt(day2Count).setVisibility(View.INVISIBLE);
        }
        for (int index = 0; index < 7; index++) {
            View btn;
            // Children beyond dayBtnCount are hidden, not removed; the two loops together still
            // fill all seven dayButtons slots, 7 + 0 on wide screens and 4 + 3 on narrow ones.
            if (index >= dayBtnCount) {
                btn = weekGroup.getChildAt(index);
                btn.setVisibility(View.GONE);
            } else {
                dayButtons[btnFirstId] = (ToggleButton) weekGroup.getChildAt(index);
                // On and off texts are the same short weekday name, so checking a button changes
                // only its state and not its label.
                dayButtons[btnFirstId].setTextOff(shortWeekDays[weekdayIds[btnFirstId]]);
                dayButtons[btnFirstId].setTextOn(shortWeekDays[weekdayIds[btnFirstId]]);
                dayButtons[btnFirstId].setOnCheckedChangeListener(this);

                btnFirstId++;
                btnFirstId = (btnFirstId >= 7 ? 0 : btnFirstId);
            }
        }

        for (int index = 0; index < 3; index++) {
            View btn;
            if (index >= day2Count) {
                btn = weekGroup2.getChildAt(index);
                btn.setVisibility(View.GONE);
            } else {
                dayButtons[btnFirstId] = (ToggleButton) weekGroup2.getChildAt(index);
                dayButtons[btnFirstId].setTextOff(shortWeekDays[weekdayIds[btnFirstId]]);
                dayButtons[btnFirstId].setTextOn(shortWeekDays[weekdayIds[btnFirstId]]);
                dayButtons[btnFirstId].setOnCheckedChangeListener(this);

                btnFirstId++;
                btnFirstId = (btnFirstId >= 7 ? 0 : btnFirstId);
            }
        }

        // Tags are the day codes that selectDayButtons and onCheckedChanged compare against and
        // join into byDay; every button starts unchecked.
        int weekDay = TypefaceUtils.getFirstDayOfWeekIndex(getActivity());
        for (int index = 0; index < 7; index++) {
            String value = RecurrenceUtils.getDayTag(weekDay);
            dayButtons[weekDay].setTag(value);
            dayButtons[weekDay].setChecked(false);

            weekDay++;
            weekDay = (weekDay >= 7 ? 0 : weekDay);
        }
    }

    /*
     * Timezone we use for figuring out the user's selected day of week for the UI.
     */
    private String getTimezone() {
        // Resolution order is the event's own timezone, then the zone TypefaceUtils returns, then
        // the device's current zone; eventModel must already be set through setEventModel.
        if (timezone == null) {
            if (eventModel.timezone != null)
                timezone = eventModel.timezone;
            else {
                timezone = TypefaceUtils.getTimeZone(getActivity(), null);
                if (timezone == null) {
                    timezone = Time.getCurrentTimezone();
                }
            }
        }
        return timezone;
    }

    /**
     * Converts day codes to Time.weekDay numbers, Sunday 0 to Saturday 6, so that
     * shouldSkipWeekday can compare them with the start date's weekday. The caller's array entries
     * are overwritten with their last two characters, so "-1FR" becomes "FR" and yields 5.
     */
    private List<Integer> parseWeekdays(String[] daysOfWeek) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < daysOfWeek.length; i++) {
            // An ordinal form such as "1SU" counts as its weekday.
            daysOfWeek[i] = daysOfWeek[i].substring(daysOfWeek[i].length() - 2);
            if (daysOfWeek[i].equals("MO")) {
                result.add(1);
            } else if (daysOfWeek[i].equals("TU")) {
                result.add(2);
            } else if (daysOfWeek[i].equals("WE")) {
                result.add(3);
            } else if (daysOfWeek[i].equals("TH")) {
                result.add(4);
            } else if (daysOfWeek[i].equals("FR")) {
                result.add(5);
            } else if (daysOfWeek[i].equals("SA")) {
                result.add(6);
            } else if (daysOfWeek[i].equals("SU")) {
                result.add(0);
            }
        }
        return result;
    }

    /*
     * This method returns the default end count, divided by the interval.
     */
    private String getDefaultInterval() {
        // The base of 30 is divided down by frequency and interval to give a default occurrence
        // count, used by the count field and by updateEndDate.
        int defaultNumOfLines = 30;

        String s;
        int interval = 1;
        // An unset or empty interval counts as 1; text that is not a number would make parseInt
        // throw.
        if (recurrenceRule.interval != null && !recurrenceRule.interval.equals("")) {
            interval = Integer.parseInt(recurrenceRule.interval);
        }

        // Weekly and monthly (4, 5) use 30/3 = 10 divided by the interval, with a floor of 5.
        // Yearly (6) uses 30/6 = 5, with a floor of 2. All other positions use 30, with a floor of
        // 5. For example, weekly every 3 gives 10/3 = 3, raised to 5; yearly every 2 gives 5/2 =
        // 2; daily every 1 gives 30.
        switch (frequency) {
            case 4:
            case 5:
                s = Integer.toString(((defaultNumOfLines / 3) / interval) > 5 ? (defaultNumOfLines / 3)
                        / interval : 5);
                break;
            case 6:
                s = Integer.toString(((defaultNumOfLines / 6) / interval) > 2 ? (defaultNumOfLines / 6)
                        / interval : 2);
                break;
            default:
                s = Integer.toString((defaultNumOfLines / interval) > 5 ? defaultNumOfLines
                        / interval : 5);
                break;
        }
        return s;
    }

    /*
     * This method resets the recurrence rule fields and the interval when the frequency changes.
     */
    private void resetRule() {
        // until and count are not touched, so the chosen end carries over to the new frequency.
        recurrenceRule.byDay = null;
        recurrenceRule.byMonthDay = null;
        recurrenceRule.byMonth = null;
        recurrenceRule.freq = null;
        recurrenceRule.interval = null;
        // setText fires the interval watcher, which writes the interval back into the rule and
        // calls updateFrequency again; the equality check avoids that extra pass when the box
        // already reads 1.
        if (!intervalEdit.getText().toString().equals("1")) {
            intervalEdit.setText("1");
        }
    }

    /**
     * Forwards the library picker's result to setEndDate, the same path the platform picker uses;
     * the month arrives in the 0-based form of the Time.month that opened the picker.
     */
    private class DatePickerResultListener implements DatePickerDialog.OnDateSetListener {

        public DatePickerResultListener() {
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            setEndDate(year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Opens a date picker seeded from endDateTime; whichever picker is used, its result goes to
     * setEndDate.
     */
    private class DateFieldClickListener implements OnClickListener {

        public DateFieldClickListener(Time time) {
        }

        @Override
        public void onClick(View v) {
            // all-day dates are set in UTC
            if (!eventModel.allDay) {
                // setEndDate leaves endDateTime in UTC, so a timed end is moved back to the
                // display zone before its fields seed the picker, while an all-day end stays in
                // UTC as setupEndSpinner reads it.
                endDateTime.switchTimezone(getTimezone());
            } else {
                endDateTime.switchTimezone("UTC");
            }

            SharedPreferences prefs = TypefaceUtils.getSharedPreferences(getActivity());
            boolean defaultDatePicker = false;
            // The platform picker is used only when TypefaceUtils reports it as available and the
            // preference, which defaults to true, allows it; the orientation preference matters
            // only for the library picker, where any nonzero value selects horizontal scrolling.
            if (TypefaceUtils.isDefaultDatePickerAvailable()) {
                defaultDatePicker = prefs
                        .getBoolean("preferences_use_default_datepicker", true);
            }
            boolean vertical = true;
            if (!defaultDatePicker && prefs.getInt("preferences_date_picker_orientation", 0) != 0)
                vertical = false;

            if (defaultDatePicker) {
                android.app.DatePickerDialog mDateDlg = new android.app.DatePickerDialog(getActivity(),
                        new android.app.DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                setEndDate(year, month, day);
                            }
                        }, endDateTime.year, endDateTime.month, endDateTime.monthDay);
                mDateDlg.getDatePicker()
                        .setFirstDayOfWeek(TypefaceUtils.getCalendarFirstDayOfWeek(getActivity())); // use
                // preferences
                // value
                mDateDlg.show();
            } else {
                DatePickerResultListener resultListener = new DatePickerResultListener();

                if (datePickerDialog != null) {
                    datePickerDialog.G2();
                }

                datePickerDialog = DatePickerDialog.newInstance(
                        resultListener, endDateTime.year, endDateTime.month, endDateTime.monthDay);

                if (vertical)
                    datePickerDialog.setScrollOrientation(DatePickerDialog.ScrollOrientation.VERTICAL);
                else
                    datePickerDialog.setScrollOrientation(DatePickerDialog.ScrollOrientation.HORIZONTAL);

                datePickerDialog.f3(TypefaceUtils.isDarkTheme(getActivity()));
                datePickerDialog.b3(TypefaceUtils.getCalendarFirstDayOfWeek(getActivity()));
                // The library picker offers years from 1970 through 2036.
                datePickerDialog.setYearRange(1970, 2036);
                // Shown through the support fragment manager, so the host activity must be an
                // AppCompatActivity or the cast fails.
                datePickerDialog.Q2(((AppCompatActivity) getActivity()).getSupportFragmentManager(),
                        "datePickerDialogFragment");
            }
        }
    }

    /**
     * Writes the picked date into endDateTime and shows it in the end-date field while still in
     * the display zone, then stores it in the rule's until in UTC and refreshes through
     * updateFrequency. For an all-day rule only the first eight characters, the YYYYMMDD date, are
     * kept.
     */
    private void setEndDate(int year, int month, int day) {

        endDateTime.year = year;
        endDateTime.month = month;
        endDateTime.monthDay = day;

        // set the date text fields
        endDateText.setText(TypefaceUtils.formatDateRange(getActivity(), endDateTime.toMillis(false),
                endDateTime.toMillis(false), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));

        // rrule is always in UTC
        endDateTime.switchTimezone("UTC");

        // set the rrule until date field to the date we just chose
        if (recurrenceRule.isAllDay()) {
            // The label was set before the zone switch, so it shows the date as the user picked
            // it.
            recurrenceRule.until = endDateTime.format2445().substring(0, 8);
        } else {
            // Clearing allDay makes format2445 write the full date-time form instead of a bare
            // date.
            endDateTime.allDay = false;
            recurrenceRule.until = endDateTime.format2445();
        }

        // A picked date counts as a user edit, so the refresh below queues a toast.
        pendingToast = true;
        updateFrequency(frequency);
    }

    /**
     * Shows the weekday rows only for weekly (4) and the month-pattern row only for monthly (5);
     * the interval row is made visible on every call.
     */
    private void updateFieldVisibility(int freq) {
        if (freq >= 0 || freq <= 6) {
            intervalGroup.setVisibility(View.VISIBLE);
        }

        if (freq == 4) {
            if (weekRules == null) {
                weekRules = RecurrenceUtils.getWeekDays();
            }
            weekGroup.setVisibility(View.VISIBLE);
            // On wide screens setupDayButtons hid every child of weekGroup2, so making the row
            // visible here adds no buttons to it.
            weekGroup2.setVisibility(View.VISIBLE);
        } else {
            weekGroup.setVisibility(View.GONE);
            weekGroup2.setVisibility(View.GONE);
        }

        // Show month pattern only for monthly frequency
        if (freq == 5) {
            repeatByOnContainer.setVisibility(View.VISIBLE);
        } else {
            repeatByOnContainer.setVisibility(View.GONE);
        }
    }

    /******
     * This method is to be called whenever the month day repeat by pattern needs to be set. This
     * pattern is either on a given date of the month or the nth day of week in the month. This
     * method sets the label in the spinner and sets the event recurrence object.
     */
    private void setupMonthlyOptions() {

        // figure out if we're on fourth or fifth, etc. week of month, etc.
        Time time = new Time(getTimezone());
        // Start of the event in the display zone; its day and month are read before the day is
        // pushed a week ahead.
        time.set(eventModel.startMillis);

        int dayOfMonth = time.monthDay; // e.g. 11 June
        int originalMonth = time.month;

        // absolute value of month increases by 1 in one week
        int sevenDaysLater = dayOfMonth + 7; // e.g. 18 June
        // Adding 7 and normalizing shows whether the same weekday one week later lies in the next
        // month; for example, the 25th of a 30-day month normalizes to the 2nd of the following
        // month.
        time.monthDay = sevenDaysLater;
        time.normalize(true);
        int nextWeekMonth = time.month;

        weekOverflow = false;
        // Week numbers of 5 or more become -1, which the rule reads as the last such weekday, so
        // no separate overflow option is added for them.
        int dayOfWeek = DateStringUtils.getWeekOfMonth(recurrenceRule.startDate); // e.g. 4th
        if (dayOfWeek >= 5) {
            dayOfWeek = -1; // day of week is limited to -1, 1 to 4, otherwise unselectable
        }

        // recurs negative of dayOfWeek with respect to end of month
        if (dayOfWeek != -1 && originalMonth != nextWeekMonth) {
            weekOverflow = true; // went into next month, e.g. the month of June doesn't have 5
            // tue. or fri.
        }

        // the dropdown has "on day 11" and "on the 4th tue.", optionally "on the last fri",
        // plus "on the last day of the month"
        int arraySize = 2;

        // if the calculation says the dropdown has the 5th (e.g. 5th sunday) of the month
        if (weekOverflow) {
            arraySize++;
        }

        // must be last day of month, so we add this option as "last day of month"
        // e.g. June 30
        lastDayOfMonth = false;
        // Setting day 1, moving to the next month and then to day 0 normalizes to the last day of
        // the start's month; for example, a start on the 30th of a 30-day month comes back to the
        // 30th and matches.
        time.set(eventModel.startMillis);
        int thisMonth = time.monthDay;
        time.monthDay = 1;
        time.month += 1;
        time.monthDay -= 1;
        time.normalize(true);
        if (thisMonth == time.monthDay) {
            arraySize++;
            lastDayOfMonth = true;
        }

        // Slot 0 holds the day of month and slot 1 the nth weekday. Slot 2 holds the last weekday
        // when weekOverflow is set, and the final slot holds the last day of the month when that
        // applies, giving 2 to 4 slots. For example, a fifth-week start that is also the month's
        // last day has no overflow, so it gets three slots with the last-day value in slot 2.
        monthPatternLabels = new String[arraySize];
        monthPatternValues = new String[arraySize];

        // Characters 6 and 7 of startDate are the day within its YYYYMMDD prefix; a leading zero
        // is dropped, so "05" becomes "5".
        String dayOfMonthS = recurrenceRule.startDate.substring(6, 8);
        if (dayOfMonthS != null && dayOfMonthS.startsWith("0")) {
            dayOfMonthS = dayOfMonthS.substring(1);

        }
        String text = getResources().getString(R.string.on_day);
        String dayString = DateUtils.getDayOfWeekString(DateStringUtils.getDayOfWeek(recurrenceRule.startDate),
                DateUtils.LENGTH_LONG);
        String everyDayOfWeek = RecurrenceText.getOrdinal(getActivity(), Integer.toString(dayOfWeek)) + " "
                + dayString;

        String weekDayS = RecurrenceUtils.getDayCode(
                DateStringUtils.getDayOfWeek(recurrenceRule.startDate)); // e.g. 1SU

        monthPatternLabels[0] = String.format(text, dayOfMonthS);
        monthPatternValues[0] = dayOfMonthS;

        monthPatternLabels[1] = everyDayOfWeek;
        // The value is the week number followed by the weekday code; for a fifth-week start the
        // number is -1, which the rule reads as the last such weekday.
        monthPatternValues[1] = Integer.toString(dayOfWeek) + weekDayS;

        if (dayOfWeek != -1 && weekOverflow) {
            everyDayOfWeek = RecurrenceText.getOrdinal(getActivity(), "-1") + " " + dayString;
            monthPatternLabels[2] = everyDayOfWeek;
            monthPatternValues[2] = "-1" + weekDayS;
        }

        // the last slot is the last day of the month
        if (lastDayOfMonth) {
            monthPatternLabels[arraySize - 1] = getActivity().getResources().getString(
                    R.string.recurrence_month_pattern_last_day);
            // In a rule, -1 as a month day means the last day of the month.
            monthPatternValues[arraySize - 1] = "-1";
        }

        SpinnerAdapter adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, monthPatternLabels);
        repeatByOnSpinner.setAdapter(adapter);

        // The spinner is matched to the parsed rule. A byDay starting with -1 selects slot 2 only
        // when the overflow option exists, and any other byDay selects slot 1. A byMonthDay of -1
        // selects the final slot only when the last-day option was added; everything else selects
        // slot 0.
        if (recurrenceRule.byDay != null) {
            if (weekOverflow) {
                if (recurrenceRule.byDay.startsWith("-1")) {
                    repeatByOnSpinner.setSelection(2);
                } else {
                    repeatByOnSpinner.setSelection(1);
                }
            } else {
                repeatByOnSpinner.setSelection(1);
            }
        } else {
            if (recurrenceRule.byMonthDay != null
                    && recurrenceRule.byMonthDay.trim().equals(
                    "-1")
                    && lastDayOfMonth) {
                repeatByOnSpinner.setSelection(arraySize - 1);
            } else {
                repeatByOnSpinner.setSelection(0);
            }
        }

    }

    /**
     * Checks the button whose tag matches each comma-separated code in byDay, first filling byDay
     * with the start weekday when it is empty. It only checks buttons, and a code that matches no
     * tag leaves all buttons as they were.
     */
    private void selectDayButtons() {
        if (recurrenceRule.byDay == null) {
            WeekDay singleDay = RecurrenceUtils.getStartWeekDay(recurrenceRule,
                    getTimezone());
            recurrenceRule.byDay = singleDay.code;
        }
        String[] days = recurrenceRule.byDay.split(",");
        // all buttons were set false in setupDayButtons
        if (weekRules == null) {
            weekRules = RecurrenceUtils.getWeekDays();
        }

        for (int i = 0; i < days.length; i++) {
            String day = days[i];
            for (int j = 0; j < 7; j++) {
                ToggleButton btn = dayButtons[j];
                if (btn.getTag().equals(day)) {
                    // check only the days we want
                    btn.setChecked(true);
                    break;
                }
            }
        }
    }

    /*
     * This method initializes the rule's start and end dates from the event and computes the
     * frequency shown in the frequency spinner.
     */
    private void initRule() {
        // An existing rule is kept, so rebuilding the views after a configuration change keeps the
        // user's edits; only startDate, endDate and frequency are recomputed here.
        if (recurrenceRule == null) {
            recurrenceRule = new RecurrenceRule();
        }
        if (startTime == null) {
            startTime = new Time(getTimezone());
        }

        if (eventModel.allDay) {

            startTime.set(eventModel.startMillis);

            // shift by the offset when it is negative
            long gmtoff = startTime.gmtoff;
            // An all-day start is midnight UTC, and in a zone west of UTC that instant reads as
            // the previous evening, so the negative offset in seconds is subtracted to move it
            // forward. For example, a gmtoff of -18000 turns midnight UTC, shown locally as 19:00
            // the day before, into midnight local time on the intended date.
            if (gmtoff < 0) {
                startTime.set(eventModel.startMillis - gmtoff * DateUtils.SECOND_IN_MILLIS);
            }

            // the all-day start date is expressed in UTC
            Time d = new Time("UTC");
            d.year = startTime.year;
            d.month = startTime.month;
            d.monthDay = startTime.monthDay;
            // format2445 on this UTC Time gives a date-time containing a T; removing the T and
            // keeping eight characters leaves the YYYYMMDD date.
            recurrenceRule.startDate = d.format2445().replaceAll("T", "")
                    .substring(0, 8);

            startTime.set(eventModel.endMillis);

            // shift by the start offset when it is negative
            if (gmtoff < 0) {
                // The end is shifted by the start's offset, so the start and end dates move by the
                // same amount.
                startTime.set(eventModel.endMillis - gmtoff
                        * DateUtils.SECOND_IN_MILLIS);
            }

            // Zeroing the time keeps only the date before the end is formatted.
            startTime.second = 0;
            startTime.minute = 0;
            startTime.hour = 0;
            recurrenceRule.endDate = startTime.format2445().replaceAll("T", "")
                    .substring(0, 8);
        } else {

            // Timed events store the full local date-time form for both ends.
            startTime.set(eventModel.startMillis);
            recurrenceRule.startDate = startTime.format2445();

            startTime.set(eventModel.endMillis);
            recurrenceRule.endDate = startTime.format2445();
        }

        // Spinner position derived from the parsed rule's fields.
        frequency = RecurrenceUtils.getFrequencyIndex(recurrenceRule);
    }

    /**
     * parseWeekdays reads a code with an ordinal prefix such as "1SU" as its weekday, and drops
     * codes it does not know. A list with no known codes therefore always gives true.
     */
    private boolean shouldSkipWeekday(String[] days) {
        // The listed codes are reduced to weekday numbers; the caller's array is changed in the
        // process.
        List<Integer> daysOfWeek = parseWeekdays(days);
        int size = daysOfWeek.size();
        // If we already have an occurrence in an allowed day,
        // we don't have to skip the start day
        Time t = new Time(getTimezone());
        // startDate is parsed in the display zone and normalized so that weekDay is filled in, and
        // any listed day that matches returns false at once. For example, byDay MO,WE with a
        // Tuesday start finds no match and returns true.
        t.parse(recurrenceRule.startDate);
        t.normalize(false);

        for (int i = 0; i < size; i++) {
            if (t.weekDay == daysOfWeek.get(i).intValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fills in a default until: a copy of the rule, with count set to getDefaultInterval, is
     * passed to RecurrenceCalculator, and the time it returns becomes until. For example, a weekly
     * rule with interval 1 asks for 10 occurrences.
     */
    private void updateEndDate() {
        if (endDateTime == null) {
            endDateTime = new Time(getTimezone());
        }

        endDateTime.setToNow();

        // compute default until date
        RecurrenceRule tempRule = recurrenceRule.clone();
        // The count goes only on the clone, so the real rule gets an until without a count.
        tempRule.count = getDefaultInterval();
        long t = RecurrenceCalculator.getUntilMillis(recurrenceRule.startDate, tempRule.toRuleString(),
                getTimezone(), eventModel.allDay);
        // until is written in UTC. A timed end is switched back to the display zone afterwards for
        // the label, while an all-day end stays in UTC.
        endDateTime.switchTimezone("UTC");
        if (eventModel.allDay) {
            endDateTime.set(t);
            recurrenceRule.until = endDateTime.format2445().substring(0, 8);
        } else {
            endDateTime.set(t);
            endDateTime.allDay = false;
            recurrenceRule.until = endDateTime.format2445();
            endDateTime.switchTimezone(getTimezone());
        }
        endDateText.setText(TypefaceUtils.formatDateRange(getActivity(), endDateTime.toMillis(false),
                endDateTime.toMillis(false), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
    }

    /*
     * This method adds interval formatting and listener to the interval edit box
     */
    private void addIntervalListener() {

        // The watcher goes on the interval box; setupViews fills the box before setupListeners
        // calls this, so the first fill does not trigger it.
        intervalEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box disables Done and leaves the rule's interval unchanged.
                if (s.toString().trim().equals("")) {
                    doneButton.setEnabled(false);
                    return;
                }

                int interval = Integer.parseInt(s.toString());
                // A zero is replaced by 1, and that setText re-enters this watcher, which then
                // stores 1.
                if (interval == 0) {
                    intervalEdit.setText("1");
                    return;
                }

                recurrenceRule.interval = Integer.toString(interval);

                // Done is enabled here only if the count row is hidden or holds text; this branch
                // never disables it.
                if (intervalEdit.getVisibility() == View.VISIBLE) {
                    if (s.toString().trim().equals("")) {
                        doneButton.setEnabled(false);
                    } else if (afterOccurrencesContainer.getVisibility() == View.GONE
                            || (afterOccurrencesContainer.getVisibility() == View.VISIBLE && !endCountEdit
                            .getText().toString().trim().equals(""))) {
                        doneButton.setEnabled(true);
                    }
                }

                // show toast
                pendingToast = true;
                // Each accepted interval counts as a user edit, so the refresh below queues a
                // toast.
                updateFrequency(frequency);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    /*
     * This method sets up the end options spinner. It sets the count and date if necessary.
     */
    private void setupEndSpinner() {
        // The adapter supplies exactly three end choices: position 0 does not end, 1 ends on a
        // date and 2 ends after a count.
        ArrayAdapter<String> adapter = new EndOptionsAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item);
        endSpinner.setAdapter(adapter);

        // The starting position comes from the parsed rule: an until selects 1 and shows its date,
        // a count selects 2, and with neither the spinner stays at 0.
        if (recurrenceRule.until != null) {
            if (endDateTime == null) {
                endDateTime = new Time();
            }

            // All-day untils are plain dates and are read in UTC; timed ones are read in the
            // display zone.
            if (eventModel.allDay) {
                endDateTime.switchTimezone("UTC");
            } else {
                endDateTime.switchTimezone(getTimezone());
            }

            endDateTime.parse(recurrenceRule.until);
            // All-day ends carry no time of day, so hour, minute and second are zeroed before the
            // label is formatted.
            if (recurrenceRule.isAllDay()) {
                endDateTime.second = 0;
                endDateTime.minute = 0;
                endDateTime.hour = 0;
            }

            endDateText.setText(TypefaceUtils.formatDateRange(getActivity(), endDateTime.toMillis(false),
                    endDateTime.toMillis(false), DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            endSpinner.setSelection(1);
        } else if (recurrenceRule.count != null) {
            endSpinner.setSelection(2);
        }

        endSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each choice keeps at most one of until and count in the rule, because choosing
                // one clears the other.
                switch (position) {
                    case 0: // Does not end.
                        recurrenceRule.until = null;
                        recurrenceRule.count = null;
                        afterOccurrencesContainer.setVisibility(View.GONE);
                        endDateText.setVisibility(View.GONE);
                        break;

                    case 1:// date
                        afterOccurrencesContainer.setVisibility(View.GONE);
                        endDateText.setVisibility(View.VISIBLE);
                        if (recurrenceRule.until == null) {

                            // A default until is computed only when none is set, so a date already
                            // chosen survives switching away and back.
                            updateEndDate();
                        }
                        recurrenceRule.count = null;
                        break;

                    case 2: // After
                        afterOccurrencesContainer.setVisibility(View.VISIBLE);
                        endDateText.setVisibility(View.GONE);
                        if (recurrenceRule.count == null) {

                            // A fresh count uses the same default that drives the default end
                            // date, for example 30 for daily with interval 1.
                            String interval = getDefaultInterval();
                            endCountEdit.setText(interval);
                            recurrenceRule.count = interval;
                        } else {
                            endCountEdit.setText(recurrenceRule.count);
                        }
                        recurrenceRule.until = null;
                        break;
                }

                // show toast
                pendingToast = true;

                updateFrequency(frequency);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * Builds the month-pattern labels and values the first time monthly is chosen, with the same
     * steps and slot layout as setupMonthlyOptions, and then resets the rule to repeat on the
     * start date's day of month. When setupMonthlyOptions has already run, the arrays exist and
     * only the rule is reset.
     */
    private void ensureMonthPatterns() {
        if (monthPatternLabels == null) {
            // figure out if we're on fourth or fifth, etc. week of month, etc.
            Time time = new Time(getTimezone());
            time.set(eventModel.startMillis);

            int dayOfMonth = time.monthDay; // e.g. 11 June
            int originalMonth = time.month;

            // absolute value of month increases by 1 in one week
            int sevenDaysLater = dayOfMonth + 7; // e.g. 18 June
            time.monthDay = sevenDaysLater;
            time.normalize(true);
            int nextWeekMonth = time.month;

            weekOverflow = false;
            int dayOfWeek = DateStringUtils.getWeekOfMonth(recurrenceRule.startDate); // e.g. 4th
            if (dayOfWeek >= 5) {
                dayOfWeek = -1; // day of week is limited to -1, 1 to 4, otherwise unselectable
            }

            // recurs negative of dayOfWeek with respect to end of month
            if (dayOfWeek != -1 && originalMonth != nextWeekMonth) {
                weekOverflow = true; // went into next month, e.g. the month of June doesn't have
                // 5
                // tue. or fri.
            }

            // the dropdown has "on day 11" and "on the 4th tue.", optionally "on the last fri",
            // plus "on the last day of the month"
            int arraySize = 2;

            // if the calculation says the dropdown has the 5th (e.g. 5th sunday) of the month
            if (weekOverflow) {
                arraySize++;
            }

            // must be last day of month, so we add this option as "last day of
            // month" -
            // e.g. June 30
            lastDayOfMonth = false;
            time.set(eventModel.startMillis);
            int thisMonth = time.monthDay;
            time.monthDay = 1;
            time.month += 1;
            time.monthDay -= 1;
            time.normalize(true);
            if (thisMonth == time.monthDay) {
                arraySize++;
                lastDayOfMonth = true;
            }

            monthPatternLabels = new String[arraySize];
            monthPatternValues = new String[arraySize];

            String dayOfMonthS = recurrenceRule.startDate.substring(6, 8);

            if (dayOfMonthS != null && dayOfMonthS.startsWith("0")) {
                dayOfMonthS = dayOfMonthS.substring(1);

            }
            String text = getResources().getString(R.string.on_day);
            String dayString = DateUtils.getDayOfWeekString(DateStringUtils.getDayOfWeek(recurrenceRule.startDate),
                    DateUtils.LENGTH_LONG);
            String everyDayOfWeek = RecurrenceText.getOrdinal(getActivity(), Integer.toString(dayOfWeek)) + " "
                    + dayString;

            String weekDayS = RecurrenceUtils.getDayCode(
                    DateStringUtils.getDayOfWeek(recurrenceRule.startDate)); // e.g. 1SU

            monthPatternLabels[0] = String.format(text, dayOfMonthS);
            monthPatternValues[0] = dayOfMonthS;

            monthPatternLabels[1] = everyDayOfWeek;
            monthPatternValues[1] = Integer.toString(dayOfWeek) + weekDayS;

            if (dayOfWeek != -1 && weekOverflow) {
                everyDayOfWeek = RecurrenceText.getOrdinal(getActivity(), "-1") + " " + dayString;
                monthPatternLabels[2] = everyDayOfWeek;
                monthPatternValues[2] = "-1" + weekDayS;
            }

            // the last slot is the last day of the month
            if (lastDayOfMonth) {
                monthPatternLabels[arraySize - 1] = getActivity().getResources().getString(
                        R.string.recurrence_month_pattern_last_day);
                monthPatternValues[arraySize - 1] = "-1";
            }

            SpinnerAdapter adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, monthPatternLabels);
            repeatByOnSpinner.setAdapter(adapter);
        }

        // The day comes from the start date, so a start on the 5th gives a byMonthDay of "5";
        // byDay is cleared so that only the month-day pattern applies.
        String dayOfMonth = Integer.toString(DateStringUtils.getDayOfMonth(recurrenceRule.startDate));

        if (dayOfMonth != null && dayOfMonth.startsWith("0")) {
            dayOfMonth = dayOfMonth.substring(1);
        }
        recurrenceRule.byMonthDay = dayOfMonth;
        recurrenceRule.byDay = null;
    }

    /*
     * This method sets up the frequency spinner.
     */
    private void setupFrequencySpinner() {
        // Spinner positions 0–6 follow this array, and updateFrequency and updateFieldVisibility
        // depend on that order.
        freqStringIds = new int[]{R.string.daily, R.string.every_weekday,
                R.string.every_mon_wed_fri, R.string.every_tue_thu,
                R.string.weekly_plain, R.string.monthly, R.string.yearly_plain,};

        String weekNum = null;
        String weekDays = null;

        freqLabels = new String[freqStringIds.length];
        for (int i = 0; i < freqLabels.length; i++) {
            // Position 3 reuses the weekNum format read at position 2, so the loop must reach 2
            // before 3.
            if (i == 2) {
                weekDays = RecurrenceText.getMonWedFriDays();
                weekNum = getResources().getString(R.string.weekly);
                freqLabels[i] = String.format(weekNum, weekDays);
            } else if (i == 3) {
                weekDays = RecurrenceText.getTueThuDays();
                freqLabels[i] = String.format(weekNum, weekDays);
            } else {
                freqLabels[i] = getResources().getString(freqStringIds[i]);
            }
        }

        SpinnerAdapter adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, freqLabels);

        freqSpinner.setAdapter(adapter);
        freqSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                freqSpinner.setSelection(arg2);

                freqSpinner.setPrompt(freqLabels[arg2]);

                // show toast
                pendingToast = true;

                // weekly with no days chosen yet: check only the start day
                if (arg2 == 4 && recurrenceRule.byDay == null) {
                    recurrenceRule.byDay = RecurrenceUtils.getStartWeekDay(recurrenceRule, getTimezone()).code;
                    // Each setChecked that changes a button fires onCheckedChanged, which rebuilds
                    // byDay from the buttons.
                    for (int i = 0; i < 7; i++) {
                        ToggleButton button = dayButtons[i];
                        if (button.getTag().equals(recurrenceRule.byDay)) {
                            button.setChecked(true);
                        } else {
                            button.setChecked(false);
                        }
                    }
                }

                updateFrequency(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // The initial selection is set after the listener is attached. For monthly,
        // setupMonthlyOptions builds the patterns now and selects the one matching the parsed
        // rule, so ensureMonthPatterns will not rebuild them later.
        freqSpinner.setSelection(frequency);
        if (frequency == 5) {
            setupMonthlyOptions();
        }
    }

    private void updateDoneButton() {
        if (doneButton == null) {
            return;
        }

        // Done is enabled exactly when each visible input among the interval row and the count row
        // holds text; for example, an interval of "2" with the count row shown but empty disables
        // it.
        if (afterOccurrencesContainer.getVisibility() == View.GONE
                && intervalGroup.getVisibility() == View.GONE) {
            doneButton.setEnabled(true);
        } else if (afterOccurrencesContainer.getVisibility() == View.VISIBLE
                && intervalGroup.getVisibility() == View.GONE
                && !endCountEdit.getText().toString().equals("")) {
            doneButton.setEnabled(true);
        } else if (intervalGroup.getVisibility() == View.VISIBLE
                && afterOccurrencesContainer.getVisibility() == View.GONE
                && !intervalEdit.getText().toString().equals("")) {
            doneButton.setEnabled(true);
        } else if (intervalGroup.getVisibility() == View.VISIBLE
                && afterOccurrencesContainer.getVisibility() == View.VISIBLE
                && !intervalEdit.getText().toString().equals("")
                && !endCountEdit.getText().toString().equals("")) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }
    }

    /*
     * This method enables or disables the controls according to the repeat switch and
     * updates the view.
     */
    private void setControlsEnabled() {
        // Both branches end in updateFrequency, so the labels and any requested toast follow the
        // switch; with repeatEnabled at 0 the toast describes no recurrence.
        if (repeatSwitch.isChecked()) {
            repeatEnabled = 1;

            rootLayout.findViewById(R.id.options).setEnabled(true);
            freqSpinner.setEnabled(true);
            endSpinner.setEnabled(true);
            intervalPreText.setEnabled(true);
            intervalEdit.setEnabled(true);
            intervalPostText.setEnabled(true);
            repeatByOnSpinner.setEnabled(true);
            endCountEdit.setEnabled(true);
            postEndCount.setEnabled(true);
            endDateText.setEnabled(true);
            for (Button btn : dayButtons) {
                btn.setEnabled(true);
            }
            updateFrequency(frequency);
        } else {
            repeatEnabled = 0;

            freqSpinner.setEnabled(false);
            endSpinner.setEnabled(false);
            intervalPreText.setEnabled(false);
            intervalEdit.setEnabled(false);
            intervalPostText.setEnabled(false);
            repeatByOnSpinner.setEnabled(false);
            endCountEdit.setEnabled(false);
            postEndCount.setEnabled(false);
            endDateText.setEnabled(false);
            for (Button btn : dayButtons) {
                btn.setEnabled(false);
            }
            updateFrequency(frequency);
        }
    }

    /*
     * This method updates all the fields related to the frequency spinner and should be called
     * whenever the frequency is changed. It updates the interval texts, the day buttons and
     * the recurrence rule.
     */
    private void updateFrequency(int freq) {
        // Removing any queued toast first means a series of quick edits shows only one toast, 700
        // ms after the last edit.
        cancelPendingToast();
        if (recurrenceRule == null) {
            return;
        }

        messageBuilder.setLength(0);

        // A new frequency first builds the month patterns when switching to monthly, then clears
        // the rule's by-fields, freq and interval. For weekly, selectDayButtons then finds byDay
        // empty and checks the start weekday.
        if (freq != frequency) {
            frequency = freq;
            if (frequency == 5) {
                ensureMonthPatterns();
            }
            resetRule();

            if (frequency == 4) {
                selectDayButtons();
            }
        }

        if (frequency != -1) {
            recurrenceRule.freq = RecurrenceUtils.frequencyValues[frequency];
            // Positions 1–3 are fixed weekday sets, so byDay comes from byDayValues rather than
            // from the day buttons.
            if (frequency >= 1 && frequency <= 3) {
                recurrenceRule.byDay = RecurrenceUtils.byDayValues[freq];
            }
        }

        if (frequency == -1) {
            return;
        }

        int intervalInt = 1;
        if (recurrenceRule.interval != null && !recurrenceRule.interval.equals("")) {
            intervalInt = Integer.parseInt(recurrenceRule.interval);
        }

        // update the visibility of the interval, week, month ui fields according
        // to frequency
        String intervalText;
        String stringBeforeInterval;
        String stringAfterInterval;
        Resources res;
        // Each plural string must contain %d. The text before it goes in front of the interval box
        // and the text after it goes behind; for example, "every %d weeks" splits into "every "
        // and " weeks".
        switch (frequency) {
            case 0:
                res = getResources();
                intervalText = res.getQuantityString(R.plurals.recurrence_interval_daily, intervalInt);
                stringBeforeInterval = intervalText.substring(0, intervalText.indexOf("%d"));
                stringAfterInterval = intervalText.substring(intervalText.indexOf("%d") + 2);
                intervalPostText.setText(stringAfterInterval);
                intervalPreText.setText(stringBeforeInterval);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                res = getResources();
                intervalText = res.getQuantityString(R.plurals.recurrence_interval_weekly, intervalInt);
                stringBeforeInterval = intervalText.substring(0, intervalText.indexOf("%d"));
                stringAfterInterval = intervalText.substring(intervalText.indexOf("%d") + 2);
                intervalPostText.setText(stringAfterInterval);
                intervalPreText.setText(stringBeforeInterval);
                break;

            case 5:
                res = getResources();
                intervalText = res.getQuantityString(R.plurals.recurrence_interval_monthly, intervalInt);
                stringBeforeInterval = intervalText.substring(0, intervalText.indexOf("%d"));
                stringAfterInterval = intervalText.substring(intervalText.indexOf("%d") + 2);
                intervalPostText.setText(stringAfterInterval);
                intervalPreText.setText(stringBeforeInterval);
                break;

            case 6:
                res = getResources();
                intervalText = res.getQuantityString(R.plurals.recurrence_interval_yearly, intervalInt);
                stringBeforeInterval = intervalText.substring(0, intervalText.indexOf("%d"));
                stringAfterInterval = intervalText.substring(intervalText.indexOf("%d") + 2);
                intervalPostText.setText(stringAfterInterval);
                intervalPreText.setText(stringBeforeInterval);
                break;
        }
        updateFieldVisibility(frequency);
        updateDoneButton();

        // The toast is posted only after a user edit set pendingToast and once the root layout
        // exists.
        if (pendingToast && rootLayout != null) {
            rootLayout.postDelayed(toastRunnable, 700);
        }

    }

    /**
     * Moves the rule's start to the first occurrence found between now and seven days later, and
     * keeps the event's duration for the end; with none in that window the start stays. The
     * passed rule is changed in place.
     */
    protected void shiftToNextOccurrence(RecurrenceRule rule) {

        long startMillis;
        long endMillis;

        // The duration comes from the event, so a moved start keeps the same length.
        long duration = eventModel.endMillis - eventModel.startMillis;

        // search from now until one week later
        Time now = new Time(getTimezone());
        now.setToNow();

        // The window ends seven days from now; normalizing rolls a day past the month's end into
        // the next month.
        Time fuzzyStart = new Time(getTimezone());
        fuzzyStart.setToNow();
        fuzzyStart.monthDay += 7;
        fuzzyStart.normalize(false);

        // Occurrences are expanded from the rule's own start date, and the first one inside the
        // window becomes the new start.
        long[] nextOccurrences = RecurrenceCalculator.getOccurrences(rule.startDate, rule.toRuleString(),
                now.toMillis(false), fuzzyStart.toMillis(false));

        if (nextOccurrences.length > 0) {
            // we get the next occurrence after now
            startMillis = nextOccurrences[0];
        } else {
            // no next occurrence found: the start stays
            return;
        }

        Time time = new Time(getTimezone());
        time.set(startMillis);

        if (eventModel.allDay) {
            rule.startDate = time.format2445().substring(0, 8);

            endMillis = startMillis + duration;
            time.set(endMillis);

            rule.endDate = time.format2445().substring(0, 8);
        } else {
            rule.startDate = time.format2445();

            endMillis = startMillis + duration;
            time.set(endMillis);
            rule.endDate = time.format2445();
        }
    }

    /*
     * Public Methods --------------------------------------------------------------------------
     */

    public String getRRule() {
        // The week start is computed from the rule before any shift of its start date.
        int weekStart = RecurrenceUtils
                .getWeekStart(recurrenceRule);

        // If the rrule has a "weekly repeat on day x", we adjust the start date so that
        // it always refers to a valid "x".
        String byDay = recurrenceRule.byDay;
        // When no listed weekday matches the start date's weekday, for example byDay MO,WE with a
        // Tuesday start, the start and end move to the next occurrence. This changes
        // recurrenceRule itself, which getRecurrenceRule then returns.
        if (byDay != null) {
            String[] days = byDay.split(",");
            if (shouldSkipWeekday(days)) {
                shiftToNextOccurrence(recurrenceRule);
            }
        }

        String recurrenceString = RecurrenceUtils.toRRuleString(recurrenceRule, weekStart);

        return recurrenceString;
    }

    /**
     * Returns the live rule object, so later edits in the dialog also change what the caller
     * holds.
     */
    public RecurrenceRule getRecurrenceRule() {
        return recurrenceRule;
    }

    /*
     * View Setup Methods ---------------------------------------------------------------------
     */

    protected void setupViews() {
        SharedPreferences prefs = TypefaceUtils.getSharedPreferences(getActivity());

        // findViews must run first, and setupDayButtons must run before anything checks or reads
        // the day buttons.
        findViews();
        setupDayButtons();

        // The rule receives the event's start time before initControls derives the dates and
        // frequency.
        recurrenceRule.setStartMillis(eventModel.startMillis);

        initControls();

        // The interval box is filled before setupListeners adds its watcher, so this setText
        // neither changes the rule nor queues a toast.
        if (recurrenceRule.interval == null)
            intervalEdit.setText("1");
        else
            intervalEdit.setText(recurrenceRule.interval);

        if (frequency == 4)
            selectDayButtons();

        // One refresh pass, with the listeners not yet attached, lays out the labels and
        // visibility for the loaded rule.
        updateFrequency(frequency);

        setupListeners();

        // Initialize the toast state
        pendingToast = false;

        // Toast requests made during setup were dropped just above. If setChecked(true) changes
        // the switch, its listener requests a toast again, and resetting skipFirstRun afterwards
        // makes that first posted run show nothing.
        if (repeatEnabled != 0)
            repeatSwitch.setChecked(true);

        skipFirstRun = false;
    }

    protected void initControls() {
        // initRule must run before the spinners, which read frequency and the rule's dates.
        initRule();
        setupFrequencySpinner();
        setupEndSpinner();
    }

    public void cancelPendingToast() {
        // rootLayout is null until onCreateView, so calls made before then do nothing.
        if (rootLayout != null) {
            rootLayout.removeCallbacks(toastRunnable);
        }
    }

    protected void findViews() {
        repeatSwitch = (SwitchCompat) rootLayout.findViewById(R.id.repeat_switch);
        freqSpinner = (Spinner) rootLayout.findViewById(R.id.freqSpinner);
        intervalGroup = (LinearLayout) rootLayout.findViewById(R.id.intervalGroup);
        intervalPreText = (TextView) rootLayout.findViewById(R.id.intervalPreText);
        intervalEdit = (EditText) rootLayout.findViewById(R.id.interval);
        repeatByOnContainer = (LinearLayout) rootLayout.findViewById(R.id.repeatByOnContainer);
        repeatByOnSpinner = (Spinner) rootLayout.findViewById(R.id.repeatByOn);
        intervalPostText = (TextView) rootLayout.findViewById(R.id.intervalPostText);

        weekGroup = (LinearLayout) rootLayout.findViewById(R.id.weekGroup);
        weekGroup2 = (LinearLayout) rootLayout.findViewById(R.id.weekGroup2);

        LinearLayout endGroup = (LinearLayout) rootLayout.findViewById(R.id.endGroup);

        afterOccurrencesContainer = (LinearLayout) rootLayout
                .findViewById(R.id.afterOccurrencesContainer);
        endCountEdit = (EditText) rootLayout.findViewById(R.id.endCount);
        postEndCount = (TextView) rootLayout.findViewById(R.id.postEndCount);

        endDateText = (TextView) rootLayout.findViewById(R.id.endDate);

        endSpinner = (Spinner) rootLayout.findViewById(R.id.endSpinner);
        doneButton = (Button) rootLayout.findViewById(R.id.done);

        // Typing is limited to 1–99 for the interval and 1–999 for the occurrence count.
        intervalEdit.setFilters(new InputFilter[]{new RangeInputFilter("1", "99")});
        endCountEdit.setFilters(new InputFilter[]{new RangeInputFilter("1", "999")});
    }

    /**
     * Must be called before the dialog creates its view, because getTimezone, initRule and the
     * listeners read eventModel. When parseRRule returns null, an empty rule is used.
     */
    public void setEventModel(EventModel model) {
        eventModel = model;
        recurrenceRule = RecurrenceUtils.parseRRule(model.rrule);
        if (recurrenceRule == null)
            recurrenceRule = new RecurrenceRule();
        // The rule's all-day flag is stored as 1 or 0 from the event.
        recurrenceRule.allDay = model.allDay ? 1 : 0;
    }

    protected void setupListeners() {
        // Toggling the switch requests a toast, which setControlsEnabled then posts through
        // updateFrequency.
        repeatSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pendingToast = true;
                setControlsEnabled();
            }
        });

        addIntervalListener();
        endCountEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the count box empty restores the rule's count, so the field does not
                // stay blank.
                if (hasFocus == false && endCountEdit.getText().toString().equals("")) {
                    endCountEdit.setText(recurrenceRule.count);
                }
            }
        });

        // endDateTime is created here only when neither a parsed until nor an earlier default
        // created it.
        if (endDateTime == null) {
            endDateTime = new Time(getTimezone());
            endDateTime.setToNow();
        }
        endDateText.setOnClickListener(new DateFieldClickListener(endDateTime));

        repeatByOnSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Cases follow the monthPatternValues layout. Slot 2 is the last weekday when
                // weekOverflow is set and otherwise the last day of the month; slot 3 exists only
                // when both options were added.
                switch (arg2) {
                    case 0:
                        recurrenceRule.byDay = null;
                        recurrenceRule.byMonthDay = monthPatternValues[0];
                        break;

                    case 1:
                        recurrenceRule.byMonthDay = null;
                        recurrenceRule.byDay = monthPatternValues[1];
                        break;

                    case 2:
                        if (weekOverflow) {
                            recurrenceRule.byMonthDay = null;
                            recurrenceRule.byDay = monthPatternValues[2];
                        } else {
                            recurrenceRule.byMonthDay = monthPatternValues[2];
                            recurrenceRule.byDay = null;
                        }
                        break;

                    case 3:
                        recurrenceRule.byMonthDay = monthPatternValues[3];
                        recurrenceRule.byDay = null;
                        break;
                }

                // show toast
                pendingToast = true;

                updateFrequency(frequency);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        endCountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Empty and zero input are handled only while the count row is shown; "0" is
                // rewritten to "1", which re-enters this watcher.
                if (afterOccurrencesContainer.getVisibility() == View.VISIBLE) {

                    if (s.toString().trim().equals("")) {
                        doneButton.setEnabled(false);
                        return;
                    }
                    int endCount = Integer.parseInt(s.toString().trim());
                    if (endCount == 0) {
                        endCountEdit.setText("1");
                        return;
                    }
                    // The label after the box is the part of the plural that follows %d, chosen by
                    // the typed count.
                    String next = getResources().getQuantityString(R.plurals.recurrence_end_count,
                            endCount);
                    next = next.substring(next.indexOf("%d") + 2);
                    postEndCount.setText(next);

                }
                // Any non-empty text becomes the rule's count and counts as a user edit.
                if (!s.toString().equals("")) {
                    recurrenceRule.count = s.toString();

                    pendingToast = true;

                    updateFrequency(frequency);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any queued toast is removed, and confirmed is set before dismissing so that
                // onDismiss reports the rule rather than a cancel.
                cancelPendingToast();
                confirmed = true;
                getDialog().hide();
                getDialog().dismiss();

            }
        });
    }

    public void setListener(RecurrenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Rebuilds byDay from the checked buttons, walking from the first day of week so the tags
        // come out in display order, joined with commas.
        int weekDay = TypefaceUtils.getFirstDayOfWeekIndex(getActivity());
        StringBuilder repeatDaysBuilder = null;

        for (int index = 0; index < 7; index++) {
            ToggleButton dayButton = dayButtons[weekDay];

            if (dayButton.isChecked()) {
                if (repeatDaysBuilder == null) {
                    repeatDaysBuilder = new StringBuilder();
                }
                repeatDaysBuilder.append(dayButton.getTag());
                repeatDaysBuilder.append(",");
            }
            weekDay++;
            weekDay = (weekDay >= 7 ? 0 : weekDay);
        }

        if (repeatDaysBuilder != null) {
            String allDays = repeatDaysBuilder.toString();

            // The loop adds a comma after every tag, so two checked days read "X,Y," until the
            // trailing comma is cut.
            if (allDays.endsWith(","))
                allDays = allDays.substring(0, allDays.length() - 1);

            recurrenceRule.byDay = allDays;
        } else {
            // Don't allow an event to have no days selected; re-check the
            // button of the event's start day instead.
            WeekDay singleDay = RecurrenceUtils.getStartWeekDay(recurrenceRule,
                    getTimezone());

            recurrenceRule.byDay = singleDay.code;

            // setChecked(true) on the start-day button fires this method again, which rebuilds
            // byDay and requests the toast, so this pass returns right after it.
            for (int index = 0; index < 7; index++) {
                ToggleButton dayBtn = dayButtons[index];

                if (dayBtn.getTag().equals(recurrenceRule.byDay)) {
                    dayBtn.setChecked(true);
                    return;
                }
            }
        }

        // show toast
        pendingToast = true;

        updateFrequency(frequency);
    }

    @Override
    public void onClick(View v) {
        // Flips the clicked button's selected state.
        Button btn = (Button) v;
        btn.setSelected(!btn.isSelected());
    }

    // Handle orientation change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        cancelPendingToast();

        // A fresh layout replaces the old one inside the same rootLayout, and setupViews rebinds
        // everything; the rule and fields stay on this instance, so the user's edits carry over.
        rootLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.recurrencepicker, null);
        rootLayout.addView(mainView);
        setupViews();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title bar is removed before the dialog's content is set, which requestFeature
        // requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The layout is wrapped in a FrameLayout so that onConfigurationChanged can swap its child
        // without replacing the view the dialog holds.
        rootLayout = new FrameLayout(getActivity());
        View mainView = inflater.inflate(R.layout.recurrencepicker, null);

        rootLayout.addView(mainView);

        setupViews();

        return rootLayout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A confirmed dialog with the switch off reports null for both values. Otherwise getRRule
        // may first move the start date, and then the string and the same rule object are passed
        // on.
        if (listener != null) {
            if (confirmed) {
                if (repeatEnabled == 0) {
                    listener.onRecurrenceSet(null, null);
                } else {
                    String rrule = getRRule();
                    RecurrenceRule rule = getRecurrenceRule();

                    listener.onRecurrenceSet(rrule, rule);
                }
            } else {
                listener.onCancelled();
            }
        }
    }

    /**
     * Receives the result when the dialog is dismissed.
     */
    public interface RecurrenceListener {
        public void onCancelled();

        /**
         * rrule and rule are both null when repeating was switched off.
         */
        public void onRecurrenceSet(String rrule, RecurrenceRule rule);
    }

    /**
     * Accepts an edit only when the old text followed by the inserted text parses to a number
     * within the bounds; returning null keeps the edit and returning "" drops it.
     */
    public class RangeInputFilter implements InputFilter {
        private int min;
        private int max;

        public RangeInputFilter(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            try {
                // The candidate appends the source to the whole old text, so it reads the result
                // as if typed at the end. For example, with a maximum of 99, an old "9" plus "9"
                // gives 99 and is kept, while another "9" would give 999 and is dropped. Text that
                // does not parse is dropped as well.
                int input = Integer.parseInt(dest.toString() + source.toString());

                if (inRange(min, max, input)) {
                    return null;
                }
            } catch (NumberFormatException nfe) {
            }

            return "";
        }

        private boolean inRange(int a, int b, int c) {
            // The bounds may come in either order, and both ends are inclusive.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * Shows the ends_list entries in the open dropdown and the matching ends_prompt entry in the
     * closed spinner. The count is fixed at 3, matching the three cases setupEndSpinner handles,
     * so both arrays need at least three entries.
     */
    public class EndOptionsAdapter extends ArrayAdapter<String> {

        private String[] endOptions = null;
        private String[] endPrompts = null;

        public EndOptionsAdapter(Context context, int resource) {
            // The superclass starts with no items, so the overrides below supply the count, the
            // items and the displayed texts.
            super(context, resource);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            endOptions = getResources().getStringArray(R.array.ends_list);
            endPrompts = getResources().getStringArray(R.array.ends_prompt);
        }

        /*
         * Returns the option text at the given position.
         */
        @Override
        public String getItem(int position) {
            return endOptions[position];
        }

        /*
         * Shows the option text in the dropdown list.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            TextView tv = (TextView) v;
            tv.setText(endOptions[position]);
            return v;
        }

        /*
         * Shows the prompt text for the selected option.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView) v;
            tv.setText(endPrompts[position]);
            return v;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
