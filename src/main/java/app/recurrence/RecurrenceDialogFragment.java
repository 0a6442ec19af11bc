/*
 * Builds and runs a dialog in which the user edits an event's recurrence: frequency, interval,
 * weekdays, monthly pattern and how the series ends. setEvent must be called first; it parses the
 * event's rule into an EventRecurrence. onCreateDialog then inflates the layout and runs
 * setupViews, which finds the widgets, seeds them from the rule and attaches listeners. Every
 * control writes straight into that one shared rule and calls refreshUi, which re-derives
 * frequency fields, labels, visibility and the OK state and schedules a short summary toast. On
 * dismissal after Done the rule becomes an RRULE string for the listener; any other dismissal
 * calls onCancel.
 */
package app.recurrence;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.calendar.CalendarUtils;
import com.android.calendar.EventModel;
import app.accounts.RecurrenceFormatter;
import app.calendar2.DateHelper;
import app.calendar2.JulianDayUtils;
import app.recurrence2.RecurrenceDateUtils;
import app.recurrence2.RecurrenceUtils;
import app.theme.AppUtils;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.jalvivex.vera.calendarplus.library.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import ui.dialog.MaterialAlertDialogBuilder;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The re-usable UI component that allows the user to construct a recurrence
 * rule for an event.
 */
public class RecurrenceDialogFragment extends DialogFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // Labels for the "repeat" dropdown.
    private int[] frequencyValues = null;
    /**
     * Display text for each frequency position. Entries 2 and 3 are built by formatting the weekly
     * pattern with day lists; the others are plain resource strings.
     */
    private String frequencyLabels[] = null;

    // Labels for the "monthly repeat by" dropdown
    private String dropdownLabels[];
    /**
     * Parallel to dropdownLabels and indexed by the repeat-by spinner position. Each value is
     * written into byMonthDay or byDay: a plain day number, a week number followed by a weekday
     * code, or "-1" for a last day or last weekday.
     */
    private String dropdownValues[];

    /**
     * Receives the result when the dialog closes. onRecurrenceSet is called after Done, with both
     * arguments null when repeating was switched off. onCancel is called when the dialog was
     * dismissed any other way.
     */
    public interface OnRecurrenceSetListener {
        public void onRecurrenceSet(String rrule, EventRecurrence localEventRecurrence);

        public void onCancel();
    }

    private Spinner frequencySpinner;
    private LinearLayout intervalGroup;
    private EditText intervalInput;
    private LinearLayout repeatByOnContainer;
    private Spinner repeatByOnSpinner;
    private TextView intervalPreText;
    private TextView intervalPostText;
    private LinearLayout weekGroup;
    private LinearLayout weekGroup2;
    private LinearLayout endGroup;
    private LinearLayout afterOccurrencesContainer;
    private EditText endCountInput;
    private TextView endCountPostText;
    private TextView endDateText;
    private Spinner endSpinner;
    /**
     * Scratch buffer that refreshUi empties at the start of each pass.
     */
    private StringBuilder messageBuffer = new StringBuilder();
    /**
     * The recurrence being edited. setEvent creates it, and the control listeners change it in
     * place. getRule returns this same object, so callers see every edit made so far.
     */
    private EventRecurrence rule;
    /**
     * Holds the chosen end date. Its time zone is switched between the event zone and UTC,
     * depending on whether it is being shown to the user or formatted into until.
     */
    private Calendar endCalendar = null;
    private EventModel event;

    SharedPreferences preferences = null;
    /**
     * Scratch calendar that initRule reuses to format both the event's start instant and its end
     * instant.
     */
    private Calendar startCalendar;
    /**
     * Set by each edit and cleared after the toast has shown, so the toast only appears once
     * something has changed since the last one.
     */
    private boolean dirty = false;
    /**
     * Buffer that RecurrenceFormatter fills to produce the toast's summary text.
     */
    private StringBuilder toastBuffer = new StringBuilder();
    /**
     * setupViews clears this flag. The first toast run after that only sets it and returns, which
     * swallows the toast caused by setup's own refreshes.
     */
    private boolean skipFirstRun = false;

    /**
     * Maps a day index to a DateFormatSymbols weekday index. That index is 1-based with 1 for
     * Sunday, so day index 0 gets the Sunday label and 6 the Saturday label.
     */
    private final int[] weekDayOrder = new int[]{
            1, 2, 3, 4, 5, 6, 7,
    };

    /**
     * Filled by getTimeZoneId on first use. It is not recomputed afterwards.
     */
    private String timeZoneId;
    /**
     * The selected position of the frequency spinner, or -1 for no
     * recurrence. Other fields are shown or hidden based on this value.
     */
    private int frequency;
    /**
     * refreshUi posts this 700 ms after a change, and cancelDeferredToast removes it. A quick
     * burst of edits therefore yields one toast, describing the rule as it stands after the last
     * edit.
     */
    private Runnable deferredToast = new Runnable() {
        public void run() {
            // we want to skip the first run so we don't show a toast on load.
            if (!skipFirstRun) {
                skipFirstRun = true;
                return;
            }

            // With repeat switched off the formatter receives a null rule, so the toast describes
            // a non-repeating event.
            if (dirty && getActivity() != null) {
                if (repeatEnabled == 0) {
                    Toast.makeText(getActivity(), RecurrenceFormatter.formatRepeatRule(getActivity(), toastBuffer,
                            null, getTimeZoneId()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), RecurrenceFormatter.formatRepeatRule(getActivity(), toastBuffer,
                            rule, getTimeZoneId()), Toast.LENGTH_SHORT).show();
                }

                dirty = false;
            }
        }
    };
    /**
     * Root layout inflated in onCreateDialog and handed to the dialog. findViews searches it for
     * every widget. onConfigurationChanged empties it and adds a fresh layout inside it, so the
     * dialog object itself is kept.
     */
    private FrameLayout dialogView = null;
    private OnRecurrenceSetListener recurrenceListener;
    /**
     * Set only by the Done button. onDismiss reads it to tell a confirmation from a cancel.
     */
    private boolean confirmed = false;
    /**
     * Null until onCreateDialog has built the dialog, so setOkEnabled does nothing during the
     * first setupViews.
     */
    private AlertDialog dialog = null;
    /**
     * Kept so a second click on the end date can dismiss the picker that is already showing before
     * opening another.
     */
    private DatePickerDialog datePickerDialog;
    private SwitchCompat repeatSwitch;
    /**
     * 1 while the repeat switch is on and 0 when it is off. The toast and onDismiss both read it.
     */
    int repeatEnabled = 1;
    /**
     * Indexed by day number, 0 to 6 matching weekDayOrder, not by position on screen.
     * setupWeekdayToggles fills it.
     */
    private ToggleButton[] dayToggles = new ToggleButton[7];
    /**
     * True when the start has a week number below 5 and its weekday does not occur again in that
     * month. This adds a "last weekday" entry at position 2 of the monthly dropdown.
     */
    boolean monthByNthWeekday = false;
    /**
     * True when the start is the last day of its month. This adds a last-day entry as the final
     * position of the monthly dropdown.
     */
    boolean monthByLastDay = false;
    /**
     * Lazily filled from RecurrenceUtils.initWeekDays when weekly is shown or weekdays are
     * checked.
     */
    private List weekDays;

    // Opens a date picker for the end date.
    private class DateClickListener implements View.OnClickListener {

        public DateClickListener(Calendar calendar) {
        }

        @Override
        public void onClick(View v) {
            // All-day end dates are read in UTC and timed ones in the event zone. This matches how
            // setupEndSpinner sets endCalendar's zone.
            if (!event.allDay) {
                endCalendar.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()));
            } else {
                endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            SharedPreferences preferences = CalendarUtils.getSharedPreferences(getActivity());

            // The preference defaults to true, so the Material date picker is used unless the
            // setting has been turned off.
            if (preferences.getBoolean("preferences_use_default_datepicker", true)) {
                showDatePicker();
            } else {
                int themeResId = 0;

                // orientation 0 selects the vertical layout
                int orientation = preferences.getInt("preferences_date_picker_orientation", 0);
                // themeResId only acts as a flag here. An orientation preference of 0 picks
                // vertical scrolling, and any other value picks horizontal.
                if (orientation == 0) {
                    themeResId = 1;
                }

                DatePickerCallback dpc = new DatePickerCallback();

                // A picker left from an earlier click is dismissed first, so only one is on
                // screen.
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }

                // Calendar's 0-based month is passed straight through. The picker's callback
                // reaches onDateSet through DatePickerCallback.
                datePickerDialog = DatePickerDialog.newInstance(dpc, endCalendar.get(Calendar.YEAR),
                        endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
                if (themeResId != 0) {
                    datePickerDialog.setScrollOrientation(DatePickerDialog.ScrollOrientation.VERTICAL);
                } else {
                    datePickerDialog.setScrollOrientation(DatePickerDialog.ScrollOrientation.HORIZONTAL);
                }

                datePickerDialog.setThemeDark(CalendarUtils.getDatePickerTheme(getActivity()));
                datePickerDialog.setFirstDayOfWeek(CalendarUtils.getFirstDayOfWeek(getActivity()));
                // Dates outside 1970 to 2100 cannot be picked in this picker.
                datePickerDialog.setYearRange(1970, 2100);

                datePickerDialog.show(((AppCompatActivity) getActivity())
                        .getSupportFragmentManager(), "datePickerDialogFragment");
            }
        }
    }

    /**
     * Forwards the picked date to the fragment's onDateSet, keeping Calendar's 0-based month.
     */
    private class DatePickerCallback implements DatePickerDialog.OnDateSetListener {
        public DatePickerCallback() {
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int month, int day) {
            RecurrenceDialogFragment.this.onDateSet(year, month, day);
        }
    }

    /**
     * Adapter for the end spinner with three positions, as handled in setupEndSpinner: 0 never
     * ends, 1 ends on a date, 2 ends after a number of occurrences. The closed spinner shows the
     * prompt text, while the open list shows the label.
     */
    public class EndTypeAdapter extends ArrayAdapter {

        Context context;
        int layoutResource;
        private String endLabels[] = null;
        private String endPrompts[] = null;
        LayoutInflater inflater;

        public EndTypeAdapter(Context context, int layoutResource) {

            super(context, layoutResource);
            this.context = context;
            this.layoutResource = layoutResource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Both arrays are read by position, so each needs at least the three entries that
            // getCount reports.
            endLabels = getResources().getStringArray(R.array.ends_list);
            endPrompts = getResources().getStringArray(R.array.ends_prompt);
        }

        @Override
        public String getItem(int position) {
            return endLabels[position];
        }

        @Override
        public int getCount() {
            // Fixed at three, independent of the array lengths.
            return 3;
        }

        // determines what is shown in the dropdown
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The base adapter builds the row from getItem; the label is then set again
            // explicitly.
            View v = super.getDropDownView(position, convertView, parent);
            ((TextView) v).setText(endLabels[position]);
            return v;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // determines what is shown in the closed spinner
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Unlike the dropdown rows, the closed spinner shows the prompt string for the
            // selected position.
            View v = super.getView(position, convertView, parent);
            // set the label shown to the prompt
            ((TextView) v).setText(endPrompts[position]);
            return v;
        }

    }

    /**
     * A filter used to make sure that a input is within a range.
     * Rejects the input if the number is out of range.
     */
    public class IntRangeInputFilter implements InputFilter {
        /**
         * The bounds may be given in either order; inRange handles both.
         */
        private int min, max;

        /**
         * Creates the range.
         *
         * @param minIn low end of range as a string
         * @param maxIn high end of range as a string
         */
        public IntRangeInputFilter(String minIn, String maxIn) {
            // Throws NumberFormatException if either bound is not an integer string.
            min = Integer.parseInt(minIn);
            max = Integer.parseInt(maxIn);
        }

        /**
         * Ensures input is a-ok.
         *
         * @param src    the new text
         * @param start  not used
         * @param end    not used
         * @param dest   used to get current value
         * @param dstart not used
         * @param dend   not used
         * @return null to accept the input, an empty string to reject it
         */
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            // The edit is tested as the old text followed by the new characters. With dest "9" and
            // src "9" the value 99 passes a 1 to 99 range. With dest "99" and src "1", 991 fails,
            // and the empty return drops the keystroke.
            try {
                int input = Integer.parseInt(dest.toString() + src.toString());
                if (inRange(min, max, input)) {
                    return null;
                }
            } catch (NumberFormatException e) {
            }
            // Non-numeric or overflowing text also reaches this line through the caught exception
            // and is rejected.
            return "";
        }

        /**
         * True if the value is within the bounds.
         *
         * @param a      low end of allowable values
         * @param b      high end of allowable values
         * @param value  input we're checking
         * @return true if value is good
         */
        private boolean inRange(int a, int b, int value) {
            // Works with the bounds in either order, so a range of (99, 1) accepts the same values
            // as (1, 99).
            return b > a ? value >= a && value <= b : value >= b && value <= a;
        }
    }

    /**
     * Checks the day toggles that match the rule's days.
     */
    private void checkSelectedWeekdays() {

        // With no days yet, the start date's weekday is used, and it is also written into the
        // rule.
        if (rule.byDay == null) {
            DayNamePair day = RecurrenceUtils.getStartDayName(rule, getTimeZoneId());
            rule.byDay = day.codes;
        }

        String checkRRule = rule.byDay;

        // The list is split before any toggle is checked. Each setChecked(true) fires
        // onCheckedChanged, which rebuilds rule.byDay from the checked toggles, so the loop must
        // work from this copy.
        String[] days = checkRRule.split(",");

        if (weekDays == null) {
            weekDays = RecurrenceUtils.initWeekDays();
        }

        // A code that matches no toggle tag leaves all toggles as they are.
        for (int i = 0; i < days.length; i++) {

            String day = days[i];

            for (int j = 0; j < 7; j++) {

                ToggleButton tb = dayToggles[j];
                String o = (String) tb.getTag();

                if (o.equals(day)) {
                    tb.setChecked(true);
                    break;
                }
            }
        }
    }

    private void setupWeekdayToggles() {

        int i;
        // Day index where the week starts for the user. Buttons are handed out in week order from
        // this index.
        int weekStart = CalendarUtils.getWeekStartIndex(getActivity());
        int j = weekStart;

        // Indexed 1 to 7 with 1 for Sunday, which weekDayOrder accounts for.
        String[] smallLabels = new DateFormatSymbols().getShortWeekdays();

        // find toggle buttons
        int firstButtons = 0;
        int secondButtons = 0;

        Configuration config = getActivity().getResources().getConfiguration();
        // Wide screens put all seven days on the first row and hide the second row. Narrow screens
        // split them four and three. The second row's fourth child is made invisible rather than
        // gone, so it still takes up its space.
        if (config.screenWidthDp > 450) {
            weekGroup2.setVisibility(View.GONE);
            weekGroup2.getChildAt(3).setVisibility(View.GONE);
            firstButtons = 7;
        } else {
            secondButtons = 3;
            firstButtons = 4;
            weekGroup2.setVisibility(View.VISIBLE);
            weekGroup2.getChildAt(3).setVisibility(View.INVISIBLE);
        }

        // Example: the week starts on Monday (index 1) on a narrow screen. The first row gets day
        // indexes 1 to 4 and the second row gets 5, 6 and 0, with j wrapping from 7 back to 0.
        for (i = 0; i < 7; i++) {
            if (i >= firstButtons) {
                weekGroup.getChildAt(i).setVisibility(View.GONE);
                continue;
            } else {
                dayToggles[j] = (ToggleButton) weekGroup.getChildAt(i);
                dayToggles[j].setTextOff(smallLabels[weekDayOrder[j]]);
                dayToggles[j].setTextOn(smallLabels[weekDayOrder[j]]);
                dayToggles[j++].setOnCheckedChangeListener(this);

                if (j >= 7) {
                    j = 0;
                }
            }
        }

        for (i = 0; i < 3; i++) {
            if (i >= secondButtons) {
                weekGroup2.getChildAt(i).setVisibility(View.GONE);
                continue;
            } else {
                dayToggles[j] = (ToggleButton) weekGroup2.getChildAt(i);
                dayToggles[j].setTextOff(smallLabels[weekDayOrder[j]]);
                dayToggles[j].setTextOn(smallLabels[weekDayOrder[j]]);
                dayToggles[j++].setOnCheckedChangeListener(this);

                if (j >= 7) {
                    j = 0;
                }
            }
        }

        // Tags are set in a second pass over all seven indexes. checkSelectedWeekdays,
        // onCheckedChanged and the frequency listener compare tags, not positions.
        j = weekStart;

        for (i = 0; i < 7; i++) {

            String day = RecurrenceUtils.getDayCodeByNumber(j);

            ToggleButton tb = dayToggles[j];
            tb.setTag(day);
            tb.setChecked(false);
            j++;

            if (j >= 7) {
                j = 0;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private String getTimeZoneId() {

        // The event's own zone is preferred, then the app's configured zone, then the device zone.
        // Whichever is chosen first is cached in timeZoneId.
        if (timeZoneId == null) {
            if (event != null && event.timezone != null) {
                timeZoneId = event.timezone;
            } else {
                timeZoneId = AppUtils.getTimeZoneId(getActivity(), null);
            }

            if (timeZoneId == null) {
                timeZoneId = Time.getCurrentTimezone();
            }
        }

        return timeZoneId;
    }

    // Maps day codes to indexes where Sunday is 0 and Saturday is 6.
    private List toWeekdayNumbers(String[] weekdays) {

        // An ordinal form such as "2MO" counts as its weekday; unrecognised codes are skipped.
        ArrayList<Integer> days = new ArrayList<>();

        // Only the last two characters are read. For example, "-1SU" becomes 0 and "WE" becomes 3.
        for (int j = 0; j < weekdays.length; j++) {

            String day = weekdays[j].substring(weekdays[j].length() - 2);
            if (day.equals("MO")) {
                days.add(1);
            } else if (day.equals("TU")) {
                days.add(2);
            } else if (day.equals("WE")) {
                days.add(3);
            } else if (day.equals("TH")) {
                days.add(4);
            } else if (day.equals("FR")) {
                days.add(5);
            } else if (day.equals("SA")) {
                days.add(6);
            } else if (day.equals("SU")) {
                days.add(0);
            }
        }

        return days;
    }

    /**
     * Gets a default occurrence count for the "end after" option, scaled
     * down by the interval.
     */

    private String defaultIntervalString() {

        String defaultInterval;
        // A missing or empty interval counts as 1.
        int intInterval = 1;

        if (rule.interval != null && !rule.interval.equals("")) {
            intInterval = Integer.parseInt(rule.interval);
        }

        // Integer division, with a floor. Weekly or monthly with interval 1 gives 10, and with
        // interval 3 gives 10/3 = 3, raised to 5. Yearly with interval 1 gives 5. Daily and the
        // preset weekday patterns with interval 2 give 30/2 = 15.
        switch (frequency) {
            case 4:
            case 5:
                defaultInterval = Integer.toString((10 / intInterval) > 5 ? 10 / intInterval : 5);
                break;
            case 6:
                defaultInterval = Integer.toString((5 / intInterval) > 2 ? 5 / intInterval : 2);
                break;
            default:
                defaultInterval = Integer.toString((30 / intInterval) > 5 ? 30 / intInterval : 5);
        }

        return defaultInterval;
    }

    /**
     * Clears the frequency, interval, bymonthday and byday fields for a new
     * frequency.
     */

    private void resetRuleFields() {

        // Clears the pattern fields so a new frequency starts without days or month days left from
        // the previous one.
        rule.byDay = null;
        rule.byMonthDay = null;
        rule.byMonth = null;

        rule.freq = null;
        rule.interval = null;

        // The text is only set when it differs. setText fires the interval watcher, which writes
        // rule.interval back and calls refreshUi again.
        EditText interval = (EditText) intervalInput;
        if (!interval.getText().toString().equals("1")) {
            interval.setText("1");
        }
    }

    private void onDateSet(int year, int month, int day) {

        // The fields are set while endCalendar is in the event zone, so the time of day it already
        // holds is kept. It is then switched to UTC to format until.
        endCalendar.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()));
        endCalendar.set(Calendar.YEAR, year);
        endCalendar.set(Calendar.MONTH, month);
        endCalendar.set(Calendar.DAY_OF_MONTH, day);

        endDateText.setText(AppUtils.getEventTimeText(getActivity(), endCalendar.getTimeInMillis(),
                endCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH));

        // until is formatted from UTC. The last flag follows whether the rule is all-day.
        endCalendar.setTimeZone(TimeZone.getTimeZone(Time.TIMEZONE_UTC));

        if (rule.isAllDay()) {
            rule.until = JulianDayUtils.format(endCalendar, true, true);
        } else {
            rule.until = JulianDayUtils.format(endCalendar, true, false);
        }

        // Marks the change for the toast and refreshes labels and the OK state with the frequency
        // unchanged.
        dirty = true;
        refreshUi(frequency);
    }

    /**
     * Updates the visibility of various components based on what parts of the
     * recurrence rule are being used. This shouldn't change anything if the
     * visibility is already correct.
     *
     * @param freq the new frequency
     */

    private void updateVisibility(int freq) {

        if (freq >= 0 || freq <= 6) {
            intervalGroup.setVisibility(View.VISIBLE);
        }

        // Weekly (position 4) shows both toggle rows. On wide screens the second row's children
        // were set gone earlier, so that row shows nothing.
        if (freq == 4) {

            if (weekDays == null) {
                weekDays = RecurrenceUtils.initWeekDays();
            }

            weekGroup.setVisibility(View.VISIBLE);
            weekGroup2.setVisibility(View.VISIBLE);
        } else {
            weekGroup.setVisibility(View.GONE);
            weekGroup2.setVisibility(View.GONE);
        }

        // Only monthly (position 5) shows the repeat-by dropdown.
        if (freq == 5) {
            repeatByOnContainer.setVisibility(View.VISIBLE);
        } else {
            repeatByOnContainer.setVisibility(View.GONE);
        }
    }

    private void setupMonthPattern() {

        // Rebuilds the monthly repeat-by dropdown from the event start and selects the entry
        // matching the current rule. It runs from setupFrequencySpinner when the rule is already
        // monthly.
        Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
        EventModel e = event;
        startCal.setTimeInMillis(e.startMillis);

        int month = startCal.get(Calendar.MONTH);
        // Calendar is lenient, so adding 7 to the day rolls over. From the 26th of a 30-day month
        // it lands on the 3rd of the next month. That means no later same weekday exists in the
        // start's month.
        startCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH) + 7);

        // check if repeat monthly by dayOfMonth or nth week of the day
        int pos = DateHelper.getWeekOfMonth(rule.dtStart);
        // A week number of 5 or more becomes -1, which keeps the nth-weekday flag false.
        pos = pos >= 5 ? -1 : pos;

        monthByNthWeekday = false;

        if (pos != -1 && month != startCal.get(Calendar.MONTH)) {
            monthByNthWeekday = true;
        }

        // check if repeat monthly on the last day of month
        int count = monthByNthWeekday ? 3 : 2;
        // Entries are ordered: day of month, nth weekday, then an optional last weekday and an
        // optional last day. So count is 2 to 4, and the last-day entry, when present, sits at
        // count - 1.
        monthByLastDay = false;
        startCal.setTimeInMillis(event.startMillis);
        int thisDay = startCal.get(Calendar.DAY_OF_MONTH);
        // Setting day 1, then the next month, then day 0 steps back to the start month's last day.
        // A start on 28 February of a non-leap year gives 1 Feb, then 1 Mar, then 28 Feb, which
        // equals thisDay.
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH) + 1);
        startCal.set(Calendar.DAY_OF_MONTH, 0);
        if (thisDay == startCal.get(Calendar.DAY_OF_MONTH)) {
            monthByLastDay = true;
            count += 1;
        }

        dropdownLabels = new String[count];
        dropdownValues = new String[count];
        // Characters 6 and 7 of dtStart are read as the day of the month, with a leading zero
        // dropped, so "05" becomes "5".
        String monthDay = rule.dtStart.substring(6, 8);
        String day;
        if (monthDay != null && monthDay.startsWith("0")) {
            day = monthDay.substring(1);
        } else {
            day = monthDay;
        }
        // The on_day string is expected to take the day number as its format argument.
        String format = getResources().getString(R.string.on_day);
        String weekDay = DateUtils.getDayOfWeekString(DateHelper.getDayOfWeek(rule.dtStart), DateUtils.LENGTH_LONG);
        String nth = RecurrenceFormatter.getOrdinalLabel(getActivity(), Integer.toString(pos));
        String they = nth + " " + weekDay;
        String weekDays = RecurrenceUtils.getDayCode(DateHelper.getDayOfWeek(rule.dtStart));

        dropdownLabels[0] = String.format(format, day);
        dropdownValues[0] = day;
        dropdownLabels[1] = they;
        // The nth-weekday value is the week number followed by the weekday code for the start's
        // weekday.
        dropdownValues[1] = Integer.toString(pos) + weekDays;

        // The last-weekday entry takes position 2 only when the nth flag is set. Otherwise
        // position 2, if present, is the last-day entry.
        if (pos != -1 && monthByNthWeekday) {
            // Repeat monthly on the last x day of the month.
            String last = RecurrenceFormatter.getOrdinalLabel(getActivity(), "-1");
            String lastx = last + " " + weekDay;
            dropdownLabels[2] = lastx;
            dropdownValues[2] = "-1" + weekDays;
        }

        if (monthByLastDay) {
            // Repeat monthly on the last day of the month.
            dropdownLabels[count - 1] = getActivity().getResources().getString(R.string.recurrence_month_pattern_last_day);
            dropdownValues[count - 1] = "-1";
        }

        ArrayAdapter<String> repeatByDateAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item,
                dropdownLabels);

        // A fresh adapter replaces any previous list, so labels follow the current start date.
        repeatByOnSpinner.setAdapter(repeatByDateAdapter);

        // built the dropdown, now let's select
        if (rule.byDay != null) {
            // A byDay starting with "-1" selects the last-weekday entry. Any other byDay selects
            // the nth-weekday entry.
            if (monthByNthWeekday) {
                if (rule.byDay != null && rule.byDay.startsWith("-1")) {
                    // last weekday of month
                    repeatByOnSpinner.setSelection(2);
                } else {
                    // Nth week day of month
                    repeatByOnSpinner.setSelection(1);
                }
            } else {
                repeatByOnSpinner.setSelection(1);
            }
        } else {
            // A byMonthDay of -1 selects the last-day entry only when that entry exists. Anything
            // else falls back to the day-of-month entry.
            if (rule.byMonthDay != null && rule.byMonthDay.trim().equals("-1") && monthByLastDay) {
                // last day of the month
                repeatByOnSpinner.setSelection(count - 1);
            } else {
                // day of the month
                repeatByOnSpinner.setSelection(0);
            }
        }
    }

    /**
     * Seeds every widget from the event and rule, then wires the listeners. Order matters: toggles
     * must exist before setupFromRule and checkSelectedWeekdays, and the interval text is set
     * before its watcher is attached, so seeding does not write back into the rule.
     */
    protected void setupViews() {

        // Without setEvent there is nothing to edit, so the dialog closes.
        if (event == null) {
            dismiss();
            return;
        }

        preferences = CalendarUtils.getSharedPreferences(getActivity());
        findViews();
        setupWeekdayToggles();
        setupFromRule();
        // The rule's start is set from the event's start milliseconds after initRule has formatted
        // dtStart and dtEnd.
        rule.setStartTime(event.startMillis);

        // A rule without an interval shows 1.
        String interval = rule.interval;
        if (interval == null) {
            intervalInput.setText("1");
        } else {
            intervalInput.setText(interval);
        }

        // Weekly rules get their day toggles checked from byDay, or from the start weekday when
        // byDay is missing.
        if (frequency == 4) {
            checkSelectedWeekdays();
        }

        // The frequency already equals the spinner position, so this refresh updates labels and
        // visibility without resetting the rule's pattern fields.
        refreshUi(frequency);
        setupListeners();
        // Setup's own refreshes marked the rule dirty; clearing the flag keeps them from counting
        // as a user change.
        dirty = false;

        // The switch listener is already attached. If the switch starts off, checking it runs
        // updateEnabledState, which marks dirty and refreshes, posting a toast. Resetting
        // skipFirstRun below makes that toast's run return silently.
        if (repeatEnabled != 0) {
            repeatSwitch.setChecked(true);
        }

        skipFirstRun = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        dialogView = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recurrencepicker, null);
        // setupViews needs dialogView, so the layout is inflated before it.
        setupViews();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        // Done cancels any pending toast and records the confirmation. onDismiss then acts on it,
        // since the button also dismisses the dialog.
        builder.setPositiveButton(com.android.datetimepicker.R.string.done_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                cancelDeferredToast();
                confirmed = true;
            }
        });
        builder.setView(dialogView);

        // Assigned on return, so setOkEnabled can reach the dialog's OK button from then on.
        return dialog = builder.create();
    }

    /**
     * Fills dtStart and dtEnd from the event's start and end instants, and derives the frequency
     * position from the rule. It creates the rule only if setEvent left none.
     */
    private void initRule() {

        if (rule == null)
            rule = new EventRecurrence();

        // Created once in the current time zone and reused for both instants.
        if (startCalendar == null) {
            startCalendar = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
        }

        // derive the rule's start and end from the event
        EventModel model = event;
        // All-day events use the day normalized in startCalendar and converted to UTC. Timed
        // events are formatted in the event zone.
        if (model.allDay) {

            startCalendar.setTimeInMillis(model.startMillis);
            Calendar cal = JulianDayUtils.normalizeDay(startCalendar);
            cal = JulianDayUtils.convertTimeZone(cal, "UTC");
            rule.dtStart = JulianDayUtils.format(cal, true, true);

            startCalendar.setTimeInMillis(event.endMillis);
            cal = JulianDayUtils.normalizeDay(startCalendar);
            cal = JulianDayUtils.convertTimeZone(cal, "UTC");
            rule.dtEnd = JulianDayUtils.format(cal, true, true);

        } else {
            startCalendar.setTimeInMillis(model.startMillis);
            rule.dtStart = JulianDayUtils.format(startCalendar, false, false);

            startCalendar.setTimeInMillis(event.endMillis);
            rule.dtEnd = JulianDayUtils.format(startCalendar, false, false);
        }
        // The spinner and refreshUi use this position. -1 stands for no recurrence.
        frequency = RecurrenceUtils.getFrequencyIndex(rule);
    }

    /**
     * True when the start date's weekday is not among the given day codes. For example, byDay
     * "MO,WE" with a Sunday start gives true. An empty list also gives true.
     */
    private boolean isStartDayExcluded(String[] weekdays) {

        List days = toWeekdayNumbers(weekdays);
        int daysCount = days.size();
        Calendar start = JulianDayUtils.parse(rule.dtStart);
        // Converted to the same 0-based numbering, with Sunday as 0, that toWeekdayNumbers
        // produces.
        int startDay = AppUtils.toZeroBasedDay(start.get(Calendar.DAY_OF_WEEK));

        boolean excluded = true;

        for (int i = 0; i < daysCount; i++) {

            int check = (Integer) days.get(i);
            if (startDay == check) {
                excluded = false;
                break;
            }
        }

        return excluded;
    }

    /**
     * Picks a default until date when the end-date option is chosen without one. A copy of the
     * rule gets the default occurrence count, and the last of those occurrences becomes until and
     * the shown end date.
     */
    private void updateEndDate() {

        if (endCalendar == null) {
            endCalendar = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
        }

        // This value is overwritten below once the last occurrence is known.
        endCalendar.setTimeInMillis(System.currentTimeMillis());

        // A copy is used so the real rule does not gain a count alongside until. For a weekly rule
        // with interval 1, the copy gets count 10, and until becomes the tenth occurrence.
        EventRecurrence mutable = rule.clone();
        mutable.count = defaultIntervalString();
        String[] rrules = mutable.getRules();
        long end = RecurrenceDateUtils.getLastOccurrence(rule.dtStart, rrules, getTimeZoneId(), event.allDay);

        // until is always formatted from UTC. The last flag separates all-day from timed events.
        endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (event.allDay) {
            endCalendar.setTimeInMillis(end);
            rule.until = JulianDayUtils.format(endCalendar, true, true);
        } else {
            endCalendar.setTimeInMillis(end);
            rule.until = JulianDayUtils.format(endCalendar, true, false);
            // Timed ends switch back to the event zone so the displayed date is the event's local
            // date.
            endCalendar.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()));
        }

        endDateText.setText(AppUtils.getEventTimeText(getActivity(), endCalendar.getTimeInMillis(),
                endCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH));
    }

    /**
     * Keeps rule.interval in step with the interval box and refreshes labels and the OK state on
     * each edit.
     */
    private void setupIntervalWatcher() {

        intervalInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

                String test = arg0.toString().trim();

                // An empty box disables OK but leaves rule.interval unchanged.
                if (test.equals("")) {
                    setOkEnabled(false);
                } else {
                    int i = Integer.parseInt(arg0.toString());

                    // Zero is replaced with 1. That setText re-enters this watcher, which then
                    // stores 1.
                    if (i == 0) {
                        intervalInput.setText("1");
                    } else {
                        rule.interval = Integer.toString(i);
                        // OK is enabled here only if the occurrence count is hidden or filled in.
                        // The refreshUi below checks it again through updateOkButton.
                        if (intervalInput.getVisibility() == View.VISIBLE) {
                            if (arg0.toString().trim().equals("")) {
                                setOkEnabled(false);
                            } else if (afterOccurrencesContainer.getVisibility() == View.GONE ||
                                    afterOccurrencesContainer.getVisibility() == View.VISIBLE &&
                                            !endCountInput.getText().toString().trim().equals("")) {
                                setOkEnabled(true);
                            }
                        }
                        dirty = true;
                        refreshUi(frequency);
                    }
                }
            }
        });
    }

    /**
     * Sets up the end spinner and picks its starting position from the rule. Its listener keeps
     * until and count mutually exclusive.
     */
    private void setupEndSpinner() {

        ArrayAdapter<String> endAdapter = new EndTypeAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item);
        endSpinner.setAdapter(endAdapter);

        // An until date takes precedence over a count when both are present.
        if (rule.until != null) {

            if (endCalendar == null) {
                endCalendar = Calendar.getInstance();
            }

            // endCalendar is replaced by the parsed until calendar. The instance created just
            // above is discarded.
            Calendar until = JulianDayUtils.parse(rule.until);
            endCalendar = until;

            // The zone matches what DateClickListener uses: UTC for all-day events and the event
            // zone otherwise.
            if (event.allDay) {
                endCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                endCalendar.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()));
            }

            // All-day rules get their until day adjusted by JulianDayUtils before it is shown.
            if (rule.isAllDay()) {
                endCalendar = JulianDayUtils.adjustForAllDay(endCalendar);
            }

            endDateText.setText(
                    AppUtils.getEventTimeText(getActivity(), endCalendar.getTimeInMillis(),
                            endCalendar.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_SHOW_YEAR |
                                    DateUtils.FORMAT_ABBREV_MONTH
                    ));

            // Position 1 is the end-date option. Position 2, below, is the count option. With
            // neither set, the spinner stays at 0.
            endSpinner.setSelection(1);
        } else if (rule.count != null) {
            endSpinner.setSelection(2);
        }

        endSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View v, int position, long id) {
                switch (position) {
                    // No end: both limits are cleared and both inputs hidden.
                    case 0:
                        rule.until = null;
                        rule.count = null;
                        afterOccurrencesContainer.setVisibility(View.GONE);
                        endDateText.setVisibility(View.GONE);
                        break;

                    // End by date: any count is dropped. An existing until is kept, and only a
                    // missing one gets the computed default.
                    case 1:
                        afterOccurrencesContainer.setVisibility(View.GONE);
                        endDateText.setVisibility(View.VISIBLE);
                        if (rule.until == null) {
                            updateEndDate();
                        }
                        rule.count = null;
                        break;

                    // End after a count: any until is dropped. setText also fires the count
                    // watcher, which stores the same text in rule.count.
                    case 2:
                        afterOccurrencesContainer.setVisibility(View.VISIBLE);
                        endDateText.setVisibility(View.GONE);
                        if (rule.count == null) {
                            String count = defaultIntervalString();
                            endCountInput.setText(count);
                            rule.count = count;
                        } else {
                            endCountInput.setText(rule.count);
                        }
                        rule.until = null;
                        break;
                }
                // Every selection, including the spinner's initial callback, counts as a change
                // and refreshes the dialog.
                dirty = true;
                refreshUi(frequency);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    /**
     * Builds the monthly repeat-by dropdown the first time monthly is chosen, then sets the rule
     * to repeat on the start's day of month. Unlike setupMonthPattern, it leaves the spinner's
     * selection alone. It detects the last day by checking whether the next day falls in another
     * month.
     */
    private void setupMonthOptions() {

        // Labels are built only once per fragment. Later monthly selections reuse them.
        if (dropdownLabels == null) {

            Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
            startCal.setTimeInMillis(event.startMillis);
            int startMonth = startCal.get(Calendar.MONTH);
            int startDay = startCal.get(Calendar.DAY_OF_MONTH);

            Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
            tomorrow.setTimeInMillis(event.startMillis);
            // Lenient rollover: from the 31st of a 31-day month, day + 1 lands in the next month,
            // so monthByLastDay becomes true below.
            tomorrow.set(Calendar.DAY_OF_MONTH, startDay + 1);
            int tomorrowMonth = tomorrow.get(Calendar.MONTH);

            Calendar nextWeek = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
            nextWeek.setTimeInMillis(event.startMillis);
            nextWeek.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH) + 7);

            // check if repeat monthly by dayOfMonth or nth week of the day
            int pos = DateHelper.getWeekOfMonth(rule.dtStart);
            // As in setupMonthPattern, a week number of 5 or more disables the nth-weekday
            // entries.
            pos = pos >= 5 ? -1 : pos;
            monthByNthWeekday = false;

            if (pos != -1 && startMonth != nextWeek.get(Calendar.MONTH)) {
                monthByNthWeekday = true;
            }

            // check if repeat monthly on the last day of month
            int count = monthByNthWeekday ? 3 : 2;
            monthByLastDay = false;
            startCal.setTimeInMillis(event.startMillis);
            if (startMonth != tomorrowMonth) {
                monthByLastDay = true;
                count += 1;
            }

            dropdownLabels = new String[count];
            dropdownValues = new String[count];
            String monthDay = rule.dtStart.substring(6, 8);
            String day;
            if (monthDay != null && monthDay.startsWith("0")) {
                day = monthDay.substring(1);
            } else {
                day = monthDay;
            }
            String format = getResources().getString(R.string.on_day);
            String weekDay = DateUtils.getDayOfWeekString(DateHelper.getDayOfWeek(rule.dtStart),
                    DateUtils.LENGTH_LONG);
            String nth = RecurrenceFormatter.getOrdinalLabel(getActivity(), Integer.toString(pos));
            String they = nth + " " + weekDay;
            String weekDays = RecurrenceUtils.getDayCode(DateHelper.getDayOfWeek(rule.dtStart));

            dropdownLabels[0] = String.format(format, day);
            dropdownValues[0] = day;
            dropdownLabels[1] = they;
            dropdownValues[1] = Integer.toString(pos) + weekDays;

            if (pos != -1 && monthByNthWeekday) {
                // Repeat monthly on the last x day of the month.
                String last = RecurrenceFormatter.getOrdinalLabel(getActivity(), "-1");
                String lastx = last + " " + weekDay;
                dropdownLabels[2] = lastx;
                dropdownValues[2] = "-1" + weekDays;
            }

            if (monthByLastDay) {
                // Repeat monthly on the last day of the month.
                dropdownLabels[count - 1] = getActivity().getResources()
                        .getString(R.string.recurrence_month_pattern_last_day);
                dropdownValues[count - 1] = "-1";
            }

            ArrayAdapter<String> repeatByDateAdapter = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    dropdownLabels);

            repeatByOnSpinner.setAdapter(repeatByDateAdapter);

        }

        // strip leading zeros
        int eStart = DateHelper.getDayOfMonth(rule.dtStart);
        String num = Integer.toString(eStart);
        String fix = null;

        if (num != null && num.startsWith("0")) {
            fix = num.substring(1);
        } else {
            fix = num;
        }

        // Monthly starts out repeating on the start's day of month, with no weekday pattern.
        rule.byMonthDay = fix;
        rule.byDay = null;
    }

    private void setupFrequencySpinner() {

        // Position order used throughout the class: 0 daily, 1 every weekday, 2 Mon/Wed/Fri, 3
        // Tue/Thu, 4 weekly, 5 monthly, 6 yearly.
        frequencyValues = new int[]{R.string.daily, R.string.every_weekday,
                R.string.every_mon_wed_fri, R.string.every_tue_thu,
                R.string.weekly_plain, R.string.monthly, R.string.yearly_plain};
        frequencyLabels = new String[frequencyValues.length];

        String week = null;

        for (int i = 0; i < frequencyValues.length; i++) {
            // The weekly pattern is fetched at position 2 and reused at 3, so the loop must run in
            // this order.
            if (i == 2) {
                week = getResources().getString(R.string.weekly);
                frequencyLabels[i] = String.format(week, RecurrenceFormatter.getMonWedFriLabels());
            } else if (i == 3) {
                frequencyLabels[i] = String.format(week, RecurrenceFormatter.getTueThuLabels());
            } else {
                frequencyLabels[i] = getResources().getString(frequencyValues[i]);
            }
        }

        ArrayAdapter<String> freqAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item,
                frequencyLabels);

        frequencySpinner.setAdapter(freqAdapter);

        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View v, int position, long id) {

                frequencySpinner.setSelection(position);
                frequencySpinner.setPrompt(frequencyLabels[position]);
                dirty = true;

                // Choosing weekly with no days seeds byDay with the start weekday and checks the
                // matching toggle. Each setChecked that changes a toggle also runs
                // onCheckedChanged, which rewrites byDay.
                if (position == 4) {
                    if (rule.byDay == null) {
                        DayNamePair day = RecurrenceUtils.getStartDayName(rule, getTimeZoneId());
                        rule.byDay = day.codes;

                        for (int i = 0; i < 7; i++) {
                            ToggleButton tb = dayToggles[i];
                            String o = (String) tb.getTag();
                            if (o.equals(rule.byDay)) {
                                tb.setChecked(true);
                                continue;
                            } else {
                                tb.setChecked(false);
                            }
                        }

                    }
                }
                // refreshUi compares the position with the stored frequency. Only a different
                // position resets the pattern fields.
                refreshUi(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Selects the position derived in initRule. For monthly, the repeat-by dropdown is also
        // built and matched to the rule.
        frequencySpinner.setSelection(frequency);
        if (frequency == 5) {
            setupMonthPattern();
        }
    }

    private void showDatePicker() {

        // MaterialDatePicker selections are UTC midnight milliseconds, so the end date is
        // converted before being passed in.
        long endMillis = AppUtils.getUtcDateMillis(endCalendar);
        CalendarConstraints constraints =
                new CalendarConstraints.Builder()
                        .build();

        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(endMillis)
                .setCalendarConstraints(constraints)
                .build();
        FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                // The selection is read back in a UTC calendar, so the picked calendar day is kept
                // whatever the device zone.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(Time.TIMEZONE_UTC));
                cal.setTimeInMillis((Long) selection);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                onDateSet(year, month, day);
            }
        });
        picker.show(fm, "datePickerDialogFragment");
    }

    private void updateOkButton() {

        // OK is enabled only when the interval group and the count container are each either gone,
        // or visible with non-empty text. Any other visibility, such as invisible, leaves OK
        // disabled.
        if (afterOccurrencesContainer.getVisibility() == View.GONE &&
                intervalGroup.getVisibility() == View.GONE) {
            setOkEnabled(true);
        } else if (afterOccurrencesContainer.getVisibility() == View.VISIBLE &&
                intervalGroup.getVisibility() == View.GONE &&
                !endCountInput.getText().toString().equals("")) {
            setOkEnabled(true);
        } else if (intervalGroup.getVisibility() == View.VISIBLE &&
                afterOccurrencesContainer.getVisibility() == View.GONE &&
                !intervalInput.getText().toString().equals("")) {
            setOkEnabled(true);
        } else if (intervalGroup.getVisibility() == View.VISIBLE &&
                afterOccurrencesContainer.getVisibility() == View.VISIBLE &&
                !intervalInput.getText().toString().equals("") &&
                !endCountInput.getText().toString().equals("")) {
            setOkEnabled(true);
        } else {
            setOkEnabled(false);
        }
    }

    private void setOkEnabled(boolean okEnabled) {

        // Does nothing before the dialog exists. This covers setup calls made from onCreateDialog
        // before create returns.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(okEnabled);
        }
    }

    private void updateEnabledState() {

        if (repeatSwitch.isChecked()) {

            // Switching repeat on re-enables every control and refreshes, which restores the
            // frequency-dependent visibility.
            repeatEnabled = 1;
            View options = dialogView.findViewById(R.id.options);
            options.setEnabled(true);

            frequencySpinner.setEnabled(true);
            endSpinner.setEnabled(true);
            intervalPreText.setEnabled(true);
            intervalInput.setEnabled(true);
            intervalPostText.setEnabled(true);
            repeatByOnSpinner.setEnabled(true);
            endCountInput.setEnabled(true);
            endCountPostText.setEnabled(true);
            endDateText.setEnabled(true);

            for (ToggleButton button : dayToggles) {
                button.setEnabled(true);
            }

            refreshUi(frequency);
        } else {

            // Switching repeat off disables the controls but leaves the rule untouched, so turning
            // it back on restores the same settings. onDismiss reports null while it is off.
            repeatEnabled = 0;
            frequencySpinner.setEnabled(false);
            endSpinner.setEnabled(false);
            intervalPreText.setEnabled(false);
            intervalInput.setEnabled(false);
            intervalPostText.setEnabled(false);
            repeatByOnSpinner.setEnabled(false);
            endCountInput.setEnabled(false);
            endCountPostText.setEnabled(false);
            endDateText.setEnabled(false);

            for (ToggleButton button : dayToggles) {
                button.setEnabled(false);
            }

            refreshUi(frequency);
        }
    }

    /**
     * Updates the user interface elements following a change in the
     * recurrence's frequency.
     *
     * @param newFrequency The recurrence's new frequency
     */

    private void refreshUi(int newFrequency) {

        // Any pending toast is dropped first, so only the last change in a quick series produces
        // one, 700 ms after it.
        cancelDeferredToast();

        // No rule yet means there is nothing to describe or validate.
        if (rule == null) {
            return;
        }

        messageBuffer.setLength(0);

        // Only a real frequency change resets the pattern fields. For monthly, the dropdown is
        // built before the reset. For weekly, the toggles are re-checked afterwards, which puts
        // the start weekday back into byDay.
        if (newFrequency != frequency) {
            frequency = newFrequency;

            if (frequency == 5) {
                setupMonthOptions();
            }

            resetRuleFields();

            if (frequency == 4) {
                checkSelectedWeekdays();
            }
        }

        if (frequency != -1) {
            // frequencyNamesNoEmpty is indexed by the same positions as the spinner.
            rule.freq = RecurrenceUtils.frequencyNamesNoEmpty[frequency];

            // every weekday, mon/wed/fri and tue/thu use preset days
            if (frequency >= 1 && frequency <= 3) {
                // Positions 1 to 3 always overwrite byDay with their preset days, so toggles
                // cannot change them.
                rule.byDay = RecurrenceUtils.byDayByFrequencyOffset[newFrequency];
            }
        }

        // Position -1 means no recurrence. Labels, visibility and the toast are left as they are.
        if (frequency == -1) {
            return;
        }

        int intervalDefaultResource = 0;

        int interval = 1;
        if (rule.interval != null && !rule.interval.equals("")) {
            interval = Integer.parseInt(rule.interval);
        }

        // Each plural pattern, chosen by the interval count, must contain %d. The text before it
        // goes in front of the interval box and the text after it behind. A pattern such as "Every
        // %d weeks" splits into "Every " and " weeks".
        switch (frequency) {
            case 1:
            case 2:
            case 3:
            case 4:
                intervalDefaultResource = R.plurals.recurrence_interval_weekly;
                String fromString = getResources().getQuantityString(intervalDefaultResource, interval);
                String begin = fromString.substring(0, fromString.indexOf("%d"));
                String finish = fromString.substring(fromString.indexOf("%d") + 2);
                intervalPostText.setText(finish);
                intervalPreText.setText(begin);
                break;

            case 0:
                intervalDefaultResource = R.plurals.recurrence_interval_daily;
                String fromStringDaily = getResources().getQuantityString(intervalDefaultResource, interval);
                String beginDaily = fromStringDaily.substring(0, fromStringDaily.indexOf("%d"));
                String finishDaily = fromStringDaily.substring(fromStringDaily.indexOf("%d") + 2);
                intervalPostText.setText(finishDaily);
                intervalPreText.setText(beginDaily);
                break;

            case 5:
                intervalDefaultResource = R.plurals.recurrence_interval_monthly;
                String fromStringMonthly = getResources().getQuantityString(intervalDefaultResource, interval);
                String beginMonthly = fromStringMonthly.substring(0, fromStringMonthly.indexOf("%d"));
                String finishMonthly = fromStringMonthly.substring(fromStringMonthly.indexOf("%d") + 2);
                intervalPostText.setText(finishMonthly);
                intervalPreText.setText(beginMonthly);
                break;

            case 6:
                intervalDefaultResource = R.plurals.recurrence_interval_yearly;
                String fromStringYearly = getResources().getQuantityString(intervalDefaultResource, interval);
                String beginYearly = fromStringYearly.substring(0, fromStringYearly.indexOf("%d"));
                String finishYearly = fromStringYearly.substring(fromStringYearly.indexOf("%d") + 2);
                intervalPostText.setText(finishYearly);
                intervalPreText.setText(beginYearly);
                break;

            default:
        }

        // Visibility is updated before the OK check, because updateOkButton reads the visibility
        // of the interval group and the count container.
        updateVisibility(frequency);

        updateOkButton();

        // The toast is only scheduled for real changes and only once the dialog view exists.
        if (dirty && dialogView != null) {
            dialogView.postDelayed(deferredToast, 700);
        }
    }

    /**
     * Moves dtStart to the first occurrence in the next seven days counted from now, and keeps the
     * original event duration for dtEnd. With none in that window the start stays.
     */
    protected void adjustStartToNextInstance(EventRecurrence local) {

        // The original length of the event, in milliseconds, is re-applied to the new start.
        long duration = event.endMillis - event.startMillis;

        Calendar cal7 = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
        cal7.setTimeInMillis(System.currentTimeMillis());

        Calendar cal10 = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
        cal10.setTimeInMillis(System.currentTimeMillis());
        // Lenient rollover: adding 7 to the 28th of a 30-day month gives the 5th of the next
        // month. The window is therefore seven days from now in the event zone.
        cal10.set(Calendar.DAY_OF_MONTH, cal10.get(Calendar.DAY_OF_MONTH) + 7);

        String[] days = local.getRules();
        long[] futureDates = RecurrenceDateUtils.getOccurrences(local.dtStart, days, cal7.getTimeInMillis(),
                cal10.getTimeInMillis());

        long next = 0;

        // Only the earliest occurrence in the window is used.
        if (futureDates.length > 0) {
            next = futureDates[0];
        } else {
            return;
        }

        Calendar calndar = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
        calndar.setTimeInMillis(next);

        // The new end is the new start plus the original duration. For example, a 90-minute event
        // moved to 10:00 ends at 11:30. The formatting flags follow the event's all-day setting.
        if (event.allDay) {
            local.dtStart = JulianDayUtils.format(calndar, true, true);
            calndar.setTimeInMillis(next + duration);
            local.dtEnd = JulianDayUtils.format(calndar, true, true);
        } else {
            local.dtStart = JulianDayUtils.format(calndar, false, false);
            calndar.setTimeInMillis(next + duration);
            local.dtEnd = JulianDayUtils.format(calndar, false, false);
        }

    }

    /**
     * Changes the rule in place. If byDay leaves out the start weekday, the start moves to the
     * next matching occurrence. Read getRule after this call, as onDismiss does, to see the moved
     * start.
     */
    public String getRRuleString() {

        int type = RecurrenceUtils.getFrequencyCode(rule);

        String days = rule.byDay;

        if (days != null && isStartDayExcluded(days.split(","))) {
            adjustStartToNextInstance(rule);
        }
        // The frequency code is taken before any start adjustment; the adjustment only moves
        // dtStart and dtEnd.
        return RecurrenceUtils.toRuleString(rule, type);

    }

    public EventRecurrence getRule() {
        return rule;
    }

    /**
     * Order matters: initRule sets the frequency that the frequency spinner selects, and the end
     * spinner reads until and count from the same rule.
     */
    protected void setupFromRule() {

        initRule();
        setupFrequencySpinner();
        setupEndSpinner();
    }

    /**
     * Removes a scheduled toast. Done and configuration changes call it so no toast appears after
     * them.
     */
    public void cancelDeferredToast() {
        if (dialogView != null) {
            dialogView.removeCallbacks(deferredToast);
        }
    }

    protected void findViews() {

        // find references to widgets in the dialog
        repeatSwitch = dialogView.findViewById(R.id.repeat_switch);
        frequencySpinner = dialogView.findViewById(R.id.freqSpinner);
        intervalGroup = dialogView.findViewById(R.id.intervalGroup);
        intervalPreText = dialogView.findViewById(R.id.intervalPreText);
        intervalInput = dialogView.findViewById(R.id.interval);
        repeatByOnContainer = dialogView.findViewById(R.id.repeatByOnContainer);
        repeatByOnSpinner = dialogView.findViewById(R.id.repeatByOn);
        intervalPostText = dialogView.findViewById(R.id.intervalPostText);
        weekGroup = dialogView.findViewById(R.id.weekGroup);
        weekGroup2 = dialogView.findViewById(R.id.weekGroup2);
        endGroup = dialogView.findViewById(R.id.endGroup);
        afterOccurrencesContainer = dialogView.findViewById(R.id.afterOccurrencesContainer);
        endCountInput = dialogView.findViewById(R.id.endCount);
        endCountPostText = dialogView.findViewById(R.id.postEndCount);
        endDateText = dialogView.findViewById(R.id.endDate);
        endSpinner = dialogView.findViewById(R.id.endSpinner);

        // set number input limits
        intervalInput.setFilters(new InputFilter[]{
                new IntRangeInputFilter("1", "99")
        });
        // The interval is limited to 1 to 99 and the occurrence count to 1 to 999. Empty text is
        // still possible, which is why the watchers check for it.
        endCountInput.setFilters(new InputFilter[]{
                new IntRangeInputFilter("1", "999")
        });
    }

    /**
     * Must be called before the dialog is created. If parsing gives null, an empty EventRecurrence
     * is used, and the event's all-day flag is copied into the rule as 1 or 0.
     */
    public void setEvent(EventModel eventModel) {

        event = eventModel;

        rule = RecurrenceUtils.parse(event.rrule);
        if (rule == null) {
            rule = new EventRecurrence();
        }
        rule.allDay = event.allDay ? 1 : 0;
    }

    /**
     * Attaches listeners after the widgets have been seeded, so seeding does not trigger them.
     */
    protected void setupListeners() {

        this.repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dirty = true;
                updateEnabledState();
            }
        });

        setupIntervalWatcher();

        // restore the count when the field is left empty
        endCountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the count box empty puts back the rule's current count.
                if (!hasFocus) {
                    EditText end = (EditText) endCountInput;
                    if (end.getText().toString().equals("")) {
                        end.setText(rule.count);
                    }
                }
            }
        });

        // Without an until date, the end picker opens on today.
        if (endCalendar == null) {
            endCalendar = Calendar.getInstance(TimeZone.getTimeZone(getTimeZoneId()));
            endCalendar.setTimeInMillis(System.currentTimeMillis());
        }

        endDateText.setOnClickListener(new DateClickListener(endCalendar));

        repeatByOnSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        switch (position) {

                            // Each position copies its value from dropdownValues into either
                            // byMonthDay or byDay and clears the other, so the rule carries only
                            // one monthly pattern.
                            case 0:
                                // Repeat monthly on day nn of the month
                                rule.byDay = null;
                                rule.byMonthDay = dropdownValues[0];
                                break;

                            case 1:
                                // Repeat monthly on the nth weekday of the month
                                rule.byMonthDay = null;
                                rule.byDay = dropdownValues[1];
                                break;

                            // Position 2 is the last-weekday entry when the nth flag is set.
                            // Otherwise it is the last-day entry of a three-entry list.
                            case 2:
                                // Repeat monthly on the last <weekday> of the month
                                if (monthByNthWeekday) {
                                    rule.byMonthDay = null;
                                    rule.byDay = dropdownValues[2];
                                } else {
                                    rule.byMonthDay = dropdownValues[2];
                                    rule.byDay = null;
                                }
                                break;

                            // Position 3 exists only when both optional entries are present, and
                            // it is then the last-day entry.
                            case 3:
                                // Repeat monthly on the last day of the month
                                rule.byMonthDay = dropdownValues[3];
                                rule.byDay = null;
                                break;
                        }
                        dirty = true;
                        refreshUi(frequency);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                });

        endCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int i, int j, int k) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int i, int j, int k) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

                // Plural text and validation apply only while the count option is shown.
                if (afterOccurrencesContainer.getVisibility() == View.VISIBLE) {

                    if (arg0.toString().trim().equals("")) {
                        setOkEnabled(false);
                        return;
                    } else {
                        int i = Integer.parseInt(arg0.toString().trim());
                        // Zero is replaced with 1. That setText re-enters this watcher, which then
                        // stores 1.
                        if (i == 0) {
                            endCountInput.setText("1");
                            return;
                        } else {
                            String number = getResources()
                                    .getQuantityString(R.plurals.recurrence_end_count, i);
                            // Only the text after %d is used, since the number itself is in the
                            // input box.
                            String finish = number.substring(number.indexOf("%d") + 2);
                            endCountPostText.setText(finish);
                        }
                    }
                }
                // The count is stored whenever the text is non-empty, even while the count
                // container is hidden.
                if (!arg0.toString().equals("")) {
                    rule.count = arg0.toString();
                    dirty = true;
                    refreshUi(frequency);
                }
            }
        });
    }

    public void setOnRecurrenceSetListener(OnRecurrenceSetListener l) {
        recurrenceListener = l;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        StringBuilder sb = null;

        // Rebuilds byDay from all checked toggles in week order, starting at the user's first day
        // of the week.
        int weekStart = CalendarUtils.getWeekStartIndex(getActivity());
        int j = weekStart;

        // For example, with the week starting Monday and the Friday and Monday toggles checked,
        // the Monday tag comes first, then a comma, then the Friday tag.
        for (int i = 0; i < 7; i++) {

            ToggleButton tb = dayToggles[j];
            if (tb.isChecked()) {
                if (sb == null) {
                    sb = new StringBuilder();
                }

                String tag = (String) tb.getTag();
                sb.append(tag).append(",");
            }

            j++;
            if (j >= 7) {
                j = 0;
            }
        }

        if (sb != null) {
            String tidy = sb.toString();

            // Removes the trailing comma left by the last appended tag.
            if (tidy.endsWith(",")) {
                tidy = tidy.substring(0, tidy.length() - 1);
            }

            rule.byDay = tidy;
        } else {
            // Toggle back on
            DayNamePair day = RecurrenceUtils.getStartDayName(rule, getTimeZoneId());
            rule.byDay = day.codes;

            // Unchecking the last day re-checks the start weekday's toggle, so byDay does not stay
            // empty here. That setChecked re-enters this method, which stores byDay and refreshes,
            // so this call returns early.
            for (int i = 0; i < 7; i++) {
                ToggleButton tb = dayToggles[i];
                String o2 = (String) tb.getTag();
                if (o2.equals(rule.byDay)) {
                    tb.setChecked(true);
                    return;
                }
            }
        }

        dirty = true;
        refreshUi(frequency);
    }

    @Override
    public void onClick(View b) {
        // Flips the button's selected state on each click.
        Button button = (Button) b;
        button.setSelected(!button.isSelected());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt for the new configuration. The rule and the other fields survive,
        // so setupViews reseeds the new widgets from the edits made so far.
        cancelDeferredToast();

        // find and remove primary layout
        dialogView.removeAllViews();

        // inflate and add the layout again
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.recurrencepicker, null);
        dialogView.addView(layout);

        setupViews();
    }

    @Override
    public void onDismiss(DialogInterface d) {

        super.onDismiss(d);

        if (recurrenceListener != null) {
            // Only the Done button sets confirmed. Dismissing any other way reports onCancel.
            if (confirmed) {
                // With repeat switched off, both arguments are null, meaning the event should not
                // repeat.
                if (repeatEnabled == 0) {
                    recurrenceListener.onRecurrenceSet(null, null);
                } else {
                    // The string is built first because getRRuleString may move the rule's start.
                    // getRule then returns the adjusted rule.
                    String rrulestr = getRRuleString();
                    EventRecurrence rrule = getRule();
                    recurrenceListener.onRecurrenceSet(rrulestr, rrule);
                }
            } else {
                recurrenceListener.onCancel();
            }
        }
    }
}
