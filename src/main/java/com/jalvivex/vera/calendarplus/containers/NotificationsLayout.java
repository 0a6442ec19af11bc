/*
 * Builds a vertical list of reminder rows, each inflated from a layout holding a spinner of
 * reminder labels and a delete button. The constructor adds one row through init, addNotification
 * appends more, and a row's delete button removes that row. getNoficationTimes walks the rows in
 * display order and maps each spinner position through reminderValues, so it returns one value per
 * row currently shown. reminderValues is loaded while a row is set up, so it is filled before any
 * row can be read.
 */
package com.jalvivex.vera.calendarplus.containers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

public class NotificationsLayout extends LinearLayout {

	private int[] reminderValues = null;
	private String[] reminderLabels = null;
	private SharedPreferences preferences = null;
	private LayoutInflater inflater = null;

	public NotificationsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		preferences = CalendarUtils.getSharedPreferences(context);
		addNotification();
	}

	/**
	 * Gives a row's delete button a click handler that removes that row from this layout.
	 */
	private void setButtonEventHandler(ImageButton imageButton) {
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the whole notification row that holds the button
				View row = (View) v.getParent();
				// The button's parent is taken as the row, so the button must be a direct child of
				// the inflated row's root for the right view to be removed.
				removeView(row);
			}
		});
	}

    /**
     * Returns an empty array when every row has been deleted, since the loop then never runs.
     */
    public int[] getNoficationTimes() {
        int[] minutes = new int[getChildCount()];
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final LinearLayout layout = (LinearLayout) getChildAt(i);
            final Spinner s = (Spinner) layout.findViewById(R.id.notifications);
            // Labels and values are matched by index, so a spinner at position 2 yields
            // reminderValues[2].
            minutes[index] = reminderValues[s.getSelectedItemPosition()];
            index++;
        }
        return minutes;
    }



	private void setNotificationInfo(final Spinner spinner) {
		// Both arrays are reloaded from the same resources for every new row, and all rows share
		// these fields.
		reminderValues = getResources().getIntArray(
				R.array.preferences_default_reminder_values);
		reminderLabels = getResources().getStringArray(
				R.array.preferences_default_reminder_labels);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_dropdown_item, reminderLabels);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				spinner.setSelection(position);
				spinner.setPrompt(reminderLabels[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	public void addNotification() {
		// The inflater is looked up once and reused for later rows.
		if (inflater == null)
			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the row's root layout attributes are not applied, and addView gives it
		// default params.
		LinearLayout notificationView = (LinearLayout) inflater.inflate(
				R.layout.notification_layout, null);
		Spinner spinner = (Spinner) notificationView
				.findViewById(R.id.notifications);
		ImageButton button = (ImageButton) notificationView
				.findViewById(R.id.delete);
		setNotificationInfo(spinner);
		setButtonEventHandler(button);
		addView(notificationView);

	}
}
