/*
 * Acts as a day-name cell that flips a checked flag on each click and repaints itself, using one
 * pair of background and text colors when checked and white with gray text when not.
 */
package com.jalvivex.vera.calendarplus.event;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.jalvivex.vera.controls.DayNameCell;

public class ByDayToggleView extends DayNameCell {

	/**
	 * Starts false, but no colors are applied until setChecked first runs.
	 */
	private boolean checked;

	public ByDayToggleView(Context context) {
		super(context);
		setupClickListener();
	}

	public interface CheckChangedListener {
	}

	protected void setupClickListener() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void setOnCheckChangedListener(
			CheckChangedListener checkChangedListener) {
	}

	public void toggle() {
		setChecked(!checked);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			setBackgroundColor(0x9933b5e5);
			setTextColor(0xffffffff);
		} else {
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.GRAY);
		}
	}

}
