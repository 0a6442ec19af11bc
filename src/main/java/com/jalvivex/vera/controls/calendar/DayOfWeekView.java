/*
 * Builds a horizontal header row of day-name cells: a week-number cell first, then one cell per
 * weekday starting at CalendarSettings.firstDayOfWeek. Weekday values wrap from 7 back to 1, and
 * Sunday and Saturday take their colours from WeekView. init sets the shared cell height and fills
 * the row once. updateCells and refreshDayNames then restyle the existing children by index, so
 * they need the row to hold getWeekDayCount() + 1 cells.
 */
package com.jalvivex.vera.controls.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvivex.R;
import com.jalvivex.base.utils.DateUtils2;
import com.jalvivex.base.utils.DensityUtils;
import com.jalvivex.vera.controls.DayNameCell;

import java.util.Calendar;

public class DayOfWeekView extends LinearLayout {

	/**
	 * Colour for weekday names other than Sunday and Saturday; it is reset from the theme on each
	 * populate or refresh.
	 */
	private int dayNameColor;

	private void populateDayNames() {
		int currentDayOfWeek = CalendarSettings.firstDayOfWeek;
		// Added extra day for WeekNumber
		int totalDays = WeekView.getWeekDayCount() + 1;
		boolean showWeekNumber = WeekView.isShowWeekNumber();
		CalendarUtils.init(getContext());
		int headerBackgroundColor = CalendarUtils.getHeaderColor(showWeekNumber);

		if (WeekView.isDarkTheme()) {
			dayNameColor = Color.WHITE;
		} else {
			dayNameColor = 0xff999999;
		}
		for (int i = 0; i < totalDays; i++) {
			LinearLayout.LayoutParams params;
			// Slot 0 is the week-number cell; it is always added, but hidden with GONE when week
			// numbers are off, so child indexes stay fixed.
			if (i == 0) {
				DayNameCell day =
						new DayNameCell(getContext(), headerBackgroundColor, CalendarUtils.cellHeight);
				if (!showWeekNumber) {
					day.setVisibility(View.GONE);
				}
				day.setShowStroke(true);
				this.addView(day);
				continue;
			}
			params =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, CalendarUtils.cellHeight);
			params.weight = 1;
			DayNameCell day = new DayNameCell(getContext());
			day.setLayoutParams(params);
			day.setShowStroke(true);
			String dayName = DateUtils2.getDayName(currentDayOfWeek, true).toUpperCase();
			day.setText(dayName);
			// Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7, the same numbering that this
			// counter walks through.
			if (currentDayOfWeek == Calendar.SUNDAY) {
				day.setTextColor(WeekView.sundayColor);
			} else if (currentDayOfWeek == Calendar.SATURDAY) {
				day.setTextColor(WeekView.saturdayColor);
			} else {
				day.setTextColor(dayNameColor);
			}
			currentDayOfWeek++;
			// Example: with firstDayOfWeek 2 (Monday) and seven days, the labels run 2 to 7 and
			// then wrap to 1, so Sunday comes last.
			if (currentDayOfWeek > 7) {
				currentDayOfWeek = 1;
			}
			this.addView(day);
		}
	}

	protected void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			context.getResources().getConfiguration().getLayoutDirection();
		}
		// cellHeight is a static field of CalendarUtils, so setting it to 20dp here also changes
		// the height that other users of CalendarUtils read.
		CalendarUtils.cellHeight = DensityUtils.dpToPixels(context, 20);
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, CalendarUtils.cellHeight);
		this.setLayoutParams(params);
		this.setOrientation(LinearLayout.HORIZONTAL);
		// Sets the row's direction and size first, then adds the cells that the later methods
		// reach by index.
		populateDayNames();
		this.setGravity(Gravity.FILL_HORIZONTAL);
		dayNameColor = getResources().getColor(R.color.month_day_names_color);

		if (WeekView.isDarkTheme()) {
			dayNameColor = Color.WHITE;
		} else {
			dayNameColor = 0xff999999;
		}
	}

	public DayOfWeekView(Context context) {
		super(context);

		init(context);
	}

	/**
	 * Uses the given height instead of the shared cellHeight, and changes only sizes and the
	 * visibility of the week-number cell, not the text.
	 */
	public void updateCells(int cellHeight) {
		int totalDays = WeekView.getWeekDayCount() + 1;
		boolean showWeekNumber = WeekView.isShowWeekNumber();
		int headerBackgroundColor = CalendarUtils.getHeaderColor(showWeekNumber);

		for (int i = 0; i < totalDays; i++) {
			LinearLayout.LayoutParams params;
			// A missing child would make this null and throw, so the row must already hold
			// totalDays cells.
			DayNameCell day = (DayNameCell) this.getChildAt(i);
			if (i == 0) {
				day.setColors(headerBackgroundColor, cellHeight);
				if (showWeekNumber) {
					day.setVisibility(View.VISIBLE);
				} else {
					day.setVisibility(View.GONE);
				}
				day.invalidate();
				continue;
			}
			params =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);
			params.weight = 1;
			day.setLayoutParams(params);
			day.invalidate();
		}
	}

	/**
	 * Rewrites the labels and colours of the existing cells in place, so a new firstDayOfWeek or
	 * theme shows without building the row again.
	 */
	public void refreshDayNames() {
		int currentDayOfWeek = CalendarSettings.firstDayOfWeek;
		// Added extra day for WeekNumber
		int totalDays = WeekView.getWeekDayCount() + 1;
		boolean showWeekNumber = WeekView.isShowWeekNumber();
		int headerBackgroundColor = CalendarUtils.getHeaderColor(showWeekNumber);

		if (WeekView.isDarkTheme()) {
			dayNameColor = Color.WHITE;
		} else {
			dayNameColor = 0xff999999;
		}
		for (int i = 0; i < totalDays; i++) {
			LinearLayout.LayoutParams params;
			DayNameCell day = (DayNameCell) this.getChildAt(i);
			if (i == 0) {
				day.setColors(headerBackgroundColor, CalendarUtils.cellHeight);
				if (showWeekNumber) {
					day.setVisibility(View.VISIBLE);
				} else {
					day.setVisibility(View.GONE);
				}
				continue;
			}

			params =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, CalendarUtils.cellHeight);
			params.weight = 1;
			day.setLayoutParams(params);
			day.setText(DateUtils2.getDayName(currentDayOfWeek, true).toUpperCase());
			day.setShowStroke(true);

			if (currentDayOfWeek == Calendar.SUNDAY) {
				day.setTextColor(WeekView.sundayColor);
			} else if (currentDayOfWeek == Calendar.SATURDAY) {
				day.setTextColor(WeekView.saturdayColor);
			} else {
				day.setTextColor(dayNameColor);
			}
			currentDayOfWeek++;
			if (currentDayOfWeek > 7) {
				currentDayOfWeek = 1;
			}
			day.invalidate();
		}
	}

	public void setTextSize(int textSize) {
		// Applies only when the row has seven weekday cells plus the week-number cell.
		if (this.getChildCount() == 8) {
			for (int i = 0; i < this.getChildCount(); i++) {
				((DayNameCell) this.getChildAt(i)).setTextSize(textSize);
			}
		}
	}

	public DayOfWeekView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}
}
