/*
 * Lays out a horizontal strip of seven ByDayToggleView cells, one per weekday starting with
 * Monday. Each cell gets an equal share of the width through weight and a fixed height of 40dp.
 * setTextSize forwards one text size to all cells.
 */
package com.jalvivex.vera.calendarplus.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.jalvivex.vera.controls.DayNameCell;

import java.util.Calendar;

import app.calendar2.DateHelper;
import app.recurrence2.DeviceUtils;

public class ByDayToggleViewContainer extends LinearLayout {

	int buttonHeight;

	public ByDayToggleViewContainer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {

		// 40dp is turned into device pixels and used both for the strip's height and for each
		// cell's height.
		buttonHeight = DeviceUtils.dpToPixels(context, 40);
		setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				buttonHeight));
		setOrientation(LinearLayout.HORIZONTAL);
		addDayToggles();
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	private void addDayToggles() {
		// This one params object is shared by all seven cells, so changing it later would affect
		// every cell.
		LayoutParams params = new LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
		params.weight = 1.0f;

		// Starts on Monday and wraps from Saturday to Sunday
		int weekday = Calendar.MONDAY;
		for (int i = 0; i < 7; i++) {
			ByDayToggleView toggle = new ByDayToggleView(getContext());
			toggle.setLayoutParams(params);
			toggle.setText(DateHelper.getDayOfWeekLabel(weekday, true));
			toggle.setShowStroke(true);
			// Moves to the next day after the label is set: Monday through Saturday follow each
			// other, then Saturday plus one passes SATURDAY and wraps to SUNDAY, giving the order
			// Mon to Sat, then Sun.
			if (++weekday > Calendar.SATURDAY)
				weekday = Calendar.SUNDAY;
			addView(toggle);
		}

	}

    @Override
	public void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
	}


	public void setTextSize(int textSize){
		// Only acts when exactly seven children exist, so each cast below meets a day cell. With
		// any other count the call does nothing.
		if (getChildCount() == 7) {
			for (int i = 0; i < 7; i++) {
				DayNameCell toggle = (DayNameCell) getChildAt(i);
				toggle.setTextSize(textSize);
			}
		}
	}
}
