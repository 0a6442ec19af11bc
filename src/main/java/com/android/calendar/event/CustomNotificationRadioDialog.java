/*
 * A dialog fragment that collects a custom reminder offset from a typed number, a unit row and,
 * when shown, a delivery-method row, plus a time of day for all-day events. Two RadioGroupSelector
 * subclasses keep each row group's checked state and labels. Each edit of the number goes through
 * updateInterval, which clamps it to the current unit's maximum and relabels the unit rows. The
 * Done button only sets a flag and dismisses; onDismiss then reports either onSave with the
 * computed minutes and method, or onCancel. Arguments from newInstance, plus the optional
 * show_method and window_intact flags, decide which rows appear, and onSaveInstanceState keeps the
 * selections and time across recreation.
 */
package com.android.calendar.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.theme.AppUtils;
import app.theme.ReminderUtils;

/**
 * Dialog for choosing a custom reminder: an interval with its unit, optionally the reminder
 * method and, for all-day events, the time of day.
 */
public class CustomNotificationRadioDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener,
        TextWatcher, com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener {

    /**
     * Receiver of the dialog's outcome, called once from onDismiss: onSave after Done was pressed,
     * onCancel for any other dismissal.
     */
    public static interface ReminderCallback {
        void onCancel();

        /**
         * minutes comes from computeMinutes; method is the entry of reminder_methods_values at the
         * selected method row.
         */
        void onSave(int minutes, int method);
    }

    /**
     * Keeps an ordered list of row containers, each tagged with a RadioHolder, and checks at most
     * one of them per selection; subclasses supply the label text for each row.
     */
    abstract class RadioGroupSelector implements View.OnClickListener {
        private List groups = new ArrayList();
        /**
         * Stays -1 until a row is first selected; callers use it as an index into value lists, so
         * onCreateDialog selects a row in each group before any lookup.
         */
        private int selectedIndex = -1;
        private View selectedView;

        public RadioGroupSelector() {
        }

        /**
         * Walks every row in insertion order, checks only the one that is the clicked container,
         * records its position, and rebuilds each row's label with its new checked state.
         */
        private void selectItem(View selected) {
            int i = 0;
            for (ViewGroup group : (List<ViewGroup>) groups) {
                RadioHolder holder = (RadioHolder) group.getTag();
                RadioButton radioButton = holder.radioButton;
                boolean groupIsSelected = (group == selected);
                if (groupIsSelected) {
                    selectedIndex = i;
                    selectedView = group;
                }
                String.valueOf(selectedIndex);
                radioButton.setChecked(groupIsSelected);
                holder.radioButton.setText(this.buildLabel(radioButton.getId(), i, groupIsSelected));
                i++;
            }
            // Runs after selectedIndex is updated, so the hook sees the new row; the unit group
            // relies on this to re-clamp the typed number.
            onSelectionChanged();

            // Label text changes length with the selection, so the scroll content is laid out
            // again.
            scrollView.requestLayout();
        }

        protected abstract String buildLabel(int groupId, int i, boolean isSelected);

        protected void onSelectionChanged() {
        }

        /**
         * The order of addItem calls fixes each row's index, which must line up with the matching
         * value lists such as methodValues or intervalValues.
         */
        public void addItem(ViewGroup group) {
            group.setTag(new RadioHolder(group));
            final RadioButton radioButton = (RadioButton) group.findViewById(R.id.radio);

            group.setOnClickListener(this);
            groups.add(group);
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * Relabels all rows without changing the selection, used when the typed number changes
         * because unit labels use it as a plural quantity.
         */
        public void refreshLabels() {
            for (int i = 0; i < groups.size(); i++) {
                final View group = (View) groups.get(i);
                final RadioHolder holder = (RadioHolder) group.getTag();
                final RadioButton radioButton = holder.radioButton;
                radioButton.setText(this.buildLabel(
                        group.getId(), i, radioButton.isChecked()
                ));
            }

            scrollView.requestLayout();
        }

        /**
         * Ignored when that index is already selected; i must be a valid position among the added
         * rows.
         */
        public void selectIndex(int i) {
            if (selectedIndex != i) {
                selectItem((View) groups.get(i));
            }
        }

        @Override
        public void onClick(View view) {
            // Tapping the already selected row does nothing.
            if (view != selectedView) selectItem((ViewGroup) view);
        }
    }

    /**
     * Caches each row's radio button; the outer typeface must be loaded before rows are added,
     * which onCreateDialog does before calling addItem.
     */
    private class RadioHolder {
        RadioButton radioButton;

        public RadioHolder(View container) {
            this.radioButton = (RadioButton) container.findViewById(R.id.radio);
            this.radioButton.setText(" ");
            this.radioButton.setTypeface(typeface);
        }
    }

    /**
     * Last number from the text field after clamping, also the quantity used to choose plural unit
     * labels.
     */
    int interval = 10;
    Resources resources;
    EditText intervalEditText;

    private View timeGap;
    private View methodGap;

    private TextView doneButton;

    private ReminderCallback callback;
    private ScrollView scrollView;
    private Typeface typeface;

    /**
     * Parallel to the method rows: index 0 is the notification row and index 1 the email row.
     */
    private ArrayList<Integer> methodValues = new ArrayList();
    List<String> methodLabels = new ArrayList<>();

    /**
     * Per-unit upper limits, parallel to intervalValues and to the unit rows in the order they
     * were added.
     */
    private List<Integer> intervalMaxValues = new ArrayList<>();
    private List intervalValues = new ArrayList<>();

    /**
     * Set only by the Done button; onDismiss uses it to pick onSave over onCancel.
     */
    private boolean done = false;

    private RadioGroupSelector unitSelector = new ReminderUnitLabels();
    private RadioGroupSelector methodSelector = new ReminderMethodLabels();

    public CustomNotificationRadioDialog() {
    }

    /**
     * Reminder offset in minutes; for all-day events the chosen time of day is subtracted.
     */
    private int computeMinutes() {
        // Multiplies the selected unit's value by the typed count; if the weeks entry were 10080,
        // typing 2 gives 20160.
        int interval = (Integer) intervalValues.get(this.unitSelector.getSelectedIndex());
        interval *= Integer.parseInt(this.intervalEditText.getText().toString());

        // For all-day events the chosen time of day is taken off, e.g. 1 day (1440) at 09:00 gives
        // 1440 - 540 = 900.
        if (getArguments().getBoolean("all_day")) {
            interval -= time.hour * 60 + time.minute;
        }

        return interval;
    }

    private int getSelectedMethod() {
        return this.methodValues.get(methodSelector.getSelectedIndex());
    }

    /**
     * Boxes the resource ints into a resizable list, which lets onCreateDialog remove entries for
     * all-day events.
     */
    public static ArrayList<Integer> getIntegerList(Resources resources, int resId) {
        final int[] intArray = resources.getIntArray(resId);
        final ArrayList<Integer> list = new ArrayList<Integer>(intArray.length);
        for (int volume : intArray) {
            list.add(volume);
        }
        return list;
    }

    /**
     * Returns a resizable copy rather than the fixed-size view Arrays.asList gives.
     */
    public static ArrayList<String> getStringList(Resources resources, int resId) {
        return new ArrayList<>(Arrays.asList(resources.getStringArray(resId)));
    }

    /**
     * Only all_day and allowed_reminders are set here; show_method and window_intact read as false
     * unless a caller adds them to the arguments.
     */
    public static CustomNotificationRadioDialog newInstance(boolean allDay, String allowedReminders) {
        CustomNotificationRadioDialog dialog = new CustomNotificationRadioDialog();
        dialog.setCancelable(true);
        Bundle bundle = new Bundle();
        bundle.putBoolean("all_day", allDay);
        bundle.putString("allowed_reminders", allowedReminders);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Stores the picked hour and minute in time and refreshes the shown text.
     */
    private void setTime(int hourOfDay, int minute) {
        time.hour = hourOfDay;
        time.minute = minute;
        updateTimeText();
    }

    /**
     * Formats only the time part of time, with the 24-hour flag following the app setting, and
     * inserts it into the at_time string.
     */
    private void updateTimeText() {

        Activity activity = getActivity();
        long millis = this.time.toMillis(false);
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (AppUtils.is24HourFormat(getActivity())) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        timeView.setText(String.format(timeFormat, DateUtils.formatDateTime(activity, millis, flags)));
    }

    private TextView timeView;

    private String timeFormat;

    private Time time;

    private com.wdullaer.materialdatetimepicker.time.TimePickerDialog compatTimePicker;
    private TimePickerDialog timePickerDialog;

    /**
     * Reuses one picker per dialog, refreshed to the current time; on versions before Lollipop it
     * uses the support fragment picker, which needs the activity to be an AppCompatActivity.
     */
    private void showTimePicker() {
        Activity activity = getActivity();

        // Android Lollipop
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (timePickerDialog == null) {
                timePickerDialog = new TimePickerDialog(
                        getActivity(),
                        this,
                        time.hour,
                        time.minute,
                        AppUtils.is24HourFormat(activity));
            } else {
                timePickerDialog.updateTime(time.hour, time.minute);
            }
            // Skips showing again if a repeated tap arrives while the picker is open.
            if (timePickerDialog != null && !timePickerDialog.isShowing()) {
                timePickerDialog.show();
            }
        } else {
            // before Lollipop
            if (compatTimePicker == null) {
                compatTimePicker = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(
                        CustomNotificationRadioDialog.this,
                        time.hour,
                        time.minute,
                        AppUtils.is24HourFormat(activity));
            } else {
                compatTimePicker.setStartTime(time.hour, time.minute
                );
            }
            androidx.fragment.app.FragmentManager fm;
            fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            // Runs pending transactions first so isAdded reflects an earlier show and the picker
            // fragment is not added twice.
            fm.executePendingTransactions();
            if (compatTimePicker != null && !compatTimePicker.isAdded()) {
                compatTimePicker.show(fm, "TimePickerDialog");
            }
        }

    }

    /**
     * An empty field sets interval to 0 and disables Done; otherwise the value is capped by the
     * selected unit's maximum, e.g. a cap of 60 turns 75 into 60.
     */
    final void updateInterval(String newValue) {
        if (TextUtils.isEmpty(newValue)) {
            interval = 0;
            doneButton.setEnabled(false);
        } else {
            interval = Integer.parseInt(newValue.trim());
            int intervalMax = this.intervalMaxValues.get(this.unitSelector.getSelectedIndex());
            if (interval > intervalMax) {
                interval = intervalMax;
                // setText fires afterTextChanged again, which re-enters here with the capped
                // value; that value is not above the cap, so there is no further rewrite.
                intervalEditText.setText(String.valueOf(interval));
            }
            doneButton.setEnabled(true);
        }

        // Unit labels use interval as their plural quantity, so they are rebuilt after every
        // change.
        unitSelector.refreshLabels();
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateInterval(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {

        // The order below matters: doneButton and both interval lists exist before any unit
        // selection, because selection reaches updateInterval, which uses them.
        final Activity activity = getActivity();
        resources = activity.getResources();
        Bundle arguments = getArguments();
        boolean hideMethodSelector = true;
        long atTime = 0;

        // Without window_intact the activity's soft keyboard is shown for the dialog; onDismiss
        // sets it back to hidden.
        if (!arguments.getBoolean("window_intact")) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // The method rows show only when the caller sets show_method (the editor and the settings do).
        if (arguments.getBoolean("show_method", false)) hideMethodSelector = false;

        int unitIndex = 0;
        int methodIndex = 0;

        // On recreation the unit and method rows and the all-day time come from
        // onSaveInstanceState.
        if (savedState != null) {
            atTime = savedState.getLong("atTime");
            unitIndex = savedState.getInt("selectedUnitsIndex");
            methodIndex = savedState.getInt("selectedMethodIndex");
        }

        boolean hideTime;

        @SuppressLint("InflateParams") final View titleContainer = LayoutInflater.from(activity)
                .inflate(R.layout.custom_notifications_radio_dialog, null);

        timeFormat = resources.getString(R.string.at_time);

        typeface = CalendarUtils.getTypeface(activity);

        TextView title = ((TextView) titleContainer.findViewById(R.id.title));
        title.setTypeface(typeface);

        doneButton = (TextView) titleContainer.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done = true;
                getDialog().hide();
                getDialog().dismiss();
            }
        });
        doneButton.setTypeface(typeface);

        scrollView = (ScrollView) titleContainer.findViewById(R.id.scroll_view);

        intervalEditText = (EditText) titleContainer.findViewById(R.id.interval);
        intervalEditText.addTextChangedListener(this);
        intervalEditText.setTypeface(typeface);

        timeView = (TextView) titleContainer.findViewById(R.id.time);
        timeGap = titleContainer.findViewById(R.id.time_gap);
        methodGap = titleContainer.findViewById(R.id.method_gap);
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });
        timeView.setTypeface(typeface);

        // methodValues stays unfiltered so its indexes keep matching the two method rows.
        methodValues = getIntegerList(resources, R.array.reminder_methods_values);
        ArrayList<String> named = getStringList(resources, R.array.reminder_methods_labels);
        // When present, a copy of the method values and the names are filtered with
        // ReminderUtils.filterAllowedMethods; methodValues keeps the row order.
        ArrayList<Integer> allowedValues = new ArrayList<>(this.methodValues);
        String allowedReminders = arguments.getString("allowed_reminders");
        if (allowedReminders != null)
            ReminderUtils.filterAllowedMethods(allowedValues, named, allowedReminders);

        // Label order matches the rows added next: notification first, email second.
        methodLabels.add(resources.getString(R.string.as_notification));
        methodLabels.add(resources.getString(R.string.as_email));

        methodSelector.addItem((ViewGroup) titleContainer.findViewById(R.id.as_notification));
        methodSelector.addItem((ViewGroup) titleContainer.findViewById(R.id.as_email));
        // Hides each method row whose value is not in allowedValues, and on a fresh dialog moves
        // the default to the other row, e.g. a hidden notification row turns index 0 into 1.
        for (int i = 0; i < 2; i++) {
            if (!allowedValues.contains(this.methodValues.get(i))) {
                titleContainer.findViewById(i == 0 ? R.id.as_notification : R.id.as_email)
                        .setVisibility(View.GONE);
                if (savedState == null && methodIndex == i) methodIndex = 1 - i;
            }
        }
        methodSelector.selectIndex(methodIndex);

        this.intervalValues = getIntegerList(resources, R.array.custom_notification_interval_values);
        this.intervalMaxValues = getIntegerList(resources, R.array.custom_notification_interval_max_values);

        // time exists even for timed events, so onSaveInstanceState can always read it.
        this.time = new Time();
        hideTime = false;

        // Without show_method the method rows, the time divider and both spacing views are hidden.
        if (hideMethodSelector) {
            titleContainer.findViewById(R.id.as_notification).setVisibility(View.GONE);
            titleContainer.findViewById(R.id.as_email).setVisibility(View.GONE);
            titleContainer.findViewById(R.id.time_divider).setVisibility(View.GONE);
            timeGap.setVisibility(View.GONE);
            methodGap.setVisibility(View.GONE);
        }

        // Timed events use minutes, hours, days and weeks rows, matching the full value lists
        // index for index.
        if (!arguments.getBoolean("all_day")) {
            interval = 10;

            timeView.setVisibility(View.GONE);
            titleContainer.findViewById(R.id.time_divider).setVisibility(View.GONE);
            unitSelector.addItem((ViewGroup) titleContainer.findViewById(R.id.minutes));
            unitSelector.addItem((ViewGroup) titleContainer.findViewById(R.id.hours));
        } else {
            // all day
            titleContainer.findViewById(R.id.minutes).setVisibility(View.GONE);
            titleContainer.findViewById(R.id.hours).setVisibility(View.GONE);

            // All-day events drop the first two entries of both lists so the days row becomes
            // index 0 and weeks index 1.
            this.intervalValues.remove(0);
            this.intervalValues.remove(0);

            this.intervalMaxValues.remove(0);
            this.intervalMaxValues.remove(0);

            interval = 1;

            // A saved time of 0 is treated as no saved time, and the hour defaults to 9.
            if (atTime != 0) {
                time.set(atTime);

            } else {
                // default time 09:00am
                time.hour = 9;
            }

            updateTimeText();

            // Marks the all-day case, which makes the initial count 1 rather than 10.
            hideTime = true;
        }

        unitSelector.addItem((ViewGroup) titleContainer.findViewById(R.id.days));
        unitSelector.addItem((ViewGroup) titleContainer.findViewById(R.id.weeks));

        unitSelector.selectIndex(unitIndex);

        // On a fresh dialog this setText runs updateInterval, which enables Done and builds the
        // labels; on recreation the field's text is not replaced here.
        if (savedState == null) {
            intervalEditText.setText(Integer.valueOf(hideTime ? 1 : 10).toString());
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setView(titleContainer)
                .create();
        alertDialog.setCanceledOnTouchOutside(true);
        // Waits half a second before focusing the field and asking for the keyboard; the checks
        // skip this if the field already has focus or the fragment has left its activity.
        intervalEditText.postDelayed(new Runnable() {
            public void run() {
                if (intervalEditText.hasFocus()) return;
                if (CustomNotificationRadioDialog.this.getActivity() == null) return;
                intervalEditText.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(intervalEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
        return alertDialog;
    }

    /**
     * Runs for both Done and cancellation (back or touching outside), restoring the keyboard mode
     * before notifying the callback.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Activity activity = getActivity();
        if (null != activity && !this.getArguments().getBoolean("window_intact"))
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (null != callback) {
            if (this.done) {
                callback.onSave(computeMinutes(), this.getSelectedMethod());
            } else {
                callback.onCancel();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("selectedUnitsIndex", unitSelector.getSelectedIndex());
        bundle.putInt("selectedMethodIndex", methodSelector.getSelectedIndex());
        bundle.putLong("atTime", time.toMillis(false));
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        setTime(hour, minute);
    }

    @Override
    public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int newHour, int newMinute, int newSecond) {
    }

    public void setCallback(ReminderCallback callback) {
        this.callback = callback;
    }

    /**
     * Method rows show a fixed label by row index, whatever their checked state.
     */
    private class ReminderMethodLabels extends RadioGroupSelector {
        @Override
        protected String buildLabel(int groupId, int i, boolean isSelected) {
            return methodLabels.get(i);
        }
    }

    /**
     * The checked unit row wraps its plural text in timed_reminder_time, while the others show
     * only the plural; interval selects the plural form, such as 1 day versus 3 days.
     */
    private class ReminderUnitLabels extends RadioGroupSelector {
        @Override
        protected String buildLabel(int groupId, int i, boolean isSelected) {
            if (isSelected) {
                if (groupId == R.id.minutes) {
                    return resources.getString(R.string.timed_reminder_time, String.format(resources.getQuantityString(R.plurals.minutes, interval)));
                } else if (groupId == R.id.hours) {
                    return resources.getString(R.string.timed_reminder_time, String.format(resources.getQuantityString(R.plurals.hours, interval)));
                } else if (groupId == R.id.days) {
                    return resources.getString(R.string.timed_reminder_time, String.format(resources.getQuantityString(R.plurals.days, interval)));
                } else if (groupId == R.id.weeks) {
                    return resources.getString(R.string.timed_reminder_time, String.format(resources.getQuantityString(R.plurals.weeks, interval)));
                }
            } else {
                if (groupId == R.id.minutes) {
                    return String.format(resources.getQuantityString(R.plurals.minutes, interval));
                } else if (groupId == R.id.hours) {
                    return String.format(resources.getQuantityString(R.plurals.hours, interval));
                } else if (groupId == R.id.days) {
                    return String.format(resources.getQuantityString(R.plurals.days, interval));
                } else if (groupId == R.id.weeks) {
                    return String.format(resources.getQuantityString(R.plurals.weeks, interval));
                }
            }
            // Row ids outside the four unit rows get an empty label.
            return "";
        }

        @Override
        protected void onSelectionChanged() {
            updateInterval(intervalEditText.getText().toString());
        }
    }

}
