/*
 * Shows one month as a vertical stack of WeekView rows and turns touches on those rows into day
 * selection, press highlighting and long-press callbacks. The grid's first day comes from the
 * selected date, the configured first weekday and either a six-week or a month-sized grid. Each
 * later row starts seven days after the one before it. Touches reach onTouch, go through a
 * GestureDetector and are then handed off to delayed runnables. The time zone is a static field
 * shared by every instance, and a global layout listener shares the view height among the rows.
 */
package com.jalvivex.vera.controls.calendar;

import android.content.Context;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.jalvivex.common.utils.DateUtils2;
import com.jalvivex.vera.domain.CalendarItem;

import java.util.List;

public class MonthView extends LinearLayout implements View.OnTouchListener {

	private Time time = null;
	/**
	 * Static, so each fetch in initialize, resetWeeks, setDate or timezoneRunnable overwrites the
	 * zone for every MonthView at once.
	 */
	private static String timezone;
	private int month;
	/**
	 * The selected day in millis, as worked out by setDate through a Julian day in the current
	 * zone.
	 */
	private long date;

	private MonthFragment fragment = null;
	private List<CalendarItem> events;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Handed to fetchTimeZone as a callback and passes itself again when it runs; it then moves
	 * time into the new zone and tells the fragment.
	 */
	private final Runnable timezoneRunnable = new Runnable() {
		@Override
		public void run() {
			timezone = CalendarView.fetchTimeZone(getContext(),
					timezoneRunnable);
			time.switchTimezone(timezone);
			fragment.onTimeZoneChanged();
		}
	};

	/*
	 * Touch and gesture handling
	 */
	private static int tapTimeout;
	/**
	 * Filled in by initialize, so the most recently built instance sets them for all.
	 */
	private static int longTapTimeout;
	private static float touchSlop;

	/**
	 * downWeek is the row under the last ACTION_DOWN and is read by onLongPress; pressedWeek waits
	 * for the long-press highlight; tappedWeek waits for selectRunnable; lastTappedWeek keeps its
	 * highlight until the next cancel.
	 */
	private WeekView downWeek;
	private WeekView pressedWeek;
	private WeekView tappedWeek;
	private WeekView lastTappedWeek;

	/**
	 * Set on ACTION_DOWN and read by both runnables, so each of them acts on the x of the most
	 * recent down.
	 */
	float touchX;
	long touchDownTime;
	protected GestureDetector gestureDetector;

	private boolean noEvents;

	private final Runnable selectRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs after a confirmed tap: loads the day under touchX, then clears the highlight
			// left on an earlier tapped row.
			if (tappedWeek != null) {
				Time t = tappedWeek.getTimeAt(touchX);
				if (t != null) {
					loadEventsFor(t);
				}
				// cancel previously tapped week
				if (lastTappedWeek != null && lastTappedWeek != tappedWeek) {
					cancelPress(lastTappedWeek);
				}
				lastTappedWeek = tappedWeek;
				tappedWeek = null;
			}
		}

	};

	/**
	 * Handles the Long Press functionality
	 */
	private final Runnable longPressRunnable = new Runnable() {

		@Override
		public void run() {
			// pressedWeek is nulled after drawing, so a second run does nothing until ACTION_DOWN
			// or loadEventsFor sets it again; the lock on the row is the same one cancelPress
			// uses.
			if (pressedWeek != null) {
				synchronized (pressedWeek) {
					pressedWeek.handlePress(touchX, noEvents);
				}
				pressedWeek.invalidate();
				pressedWeek = null;
			}
		}
	};

	/**
	 * onSingleTapUp returning true is the signal onTouch uses to take the tap path. onLongPress
	 * turns the day under the finger into millis in the shared zone and passes them to WeekView's
	 * static long-press listener.
	 */
	protected class MonthGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

			if (downWeek != null) {
				Time time = downWeek.getTimeAt(e.getX());
				if (time != null) {
					long start = DateUtils2.toMillis(time, timezone);
					WeekView.getLongPressListener().onLongPress(downWeek, start);
				}
			}

		}

	}

	public MonthView(Context context, MonthFragment fragment) {
		super(context);
		// initialize has to run first because setDate uses time; fragment is assigned before
		// setDate so that its selected time is read, and addWeeks comes last because it needs date
		// and month.
		initialize();
		this.fragment = fragment;
		long date = fragment.getSelectedTime();
		setDate(date);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);
		addWeeks(CalendarConfig.firstDayOfWeek);
	}

	/**
	 * The parameter shadows the field, which is why this.downWeek is used to clear the field
	 * itself.
	 */
	private void cancelPress(WeekView downWeek) {
		removeCallbacks(longPressRunnable);

		synchronized (downWeek) {
			downWeek.clearPressed();
		}

		pressedWeek = null;
		this.downWeek = null;
	}

	/**
	 * Builds the rows once. In each loop pass, monthDay is moved forward 7 and normalize rolls any
	 * overflow into the next month, so Jan 29 becomes Feb 5.
	 */
	private void addWeeks(int firstDayOfWeek) {
		long startTime;
		if (CalendarView.getNumOfWeeks() == 6) {
			startTime = DateUtils2.getSixWeekGridStart(getDate(), firstDayOfWeek,
					timezone);
		} else {
			startTime = DateUtils2.getMonthGridStart(getDate(), firstDayOfWeek,
					timezone);
		}
		int numWeeks = CalendarView.getNumOfWeeks();
		Time t = new Time(timezone);
		t.set(startTime);
		startDate = startTime;

		for (int i = 0; i < numWeeks; i++) {

			long weekStart = DateUtils2.toMillis(t, timezone);
			WeekView c = new WeekView(getContext(), month, weekStart);
			c.setClickable(true);
			c.setOnTouchListener(this);
			c.setIndex(i);
			t.monthDay += 7;
			t.normalize(true);
			this.addView(c);
		}

		// The reference is kept so that the attach and detach hooks can remove it. A height of 600
		// with 6 rows gives each row 100; pages that are not current, and a zero size, are
		// skipped.
		this.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener =
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// only lay out weeks while this month is the current page
						if (fragment != null) {
							CalendarView calendarView = fragment.getCalendarView();
							if (calendarView != null
									&& calendarView.getCurrentFragment() != fragment) {
								return;
							}
						}
						int num = MonthView.this.getChildCount();
						int w = MonthView.this.getWidth();
						int finalHeight = MonthView.this.getHeight();
						if (w == 0 || finalHeight == 0)
							return;
						finalHeight = finalHeight / num;
						for (int i = 0; i < num; i++) {
							WeekView v = (WeekView) MonthView.this
									.getChildAt(i);
							v.setCellHeight(finalHeight);
						}
						if (MonthView.this.getViewTreeObserver().isAlive())
							MonthView.this.invalidate();
					}
				});
	}

	private void initialize() {
		gestureDetector = new GestureDetector(getContext(),
				new MonthGestureListener());
		final ViewConfiguration vc = ViewConfiguration.get(getContext());
		tapTimeout = ViewConfiguration.getTapTimeout();
		MonthView.touchSlop = vc.getScaledTouchSlop();
		// If tapTimeout were 100, a select would wait for at least 200 ms after the down.
		longTapTimeout = tapTimeout + 100;

		// Sets the time zone
		timezone = CalendarView.fetchTimeZone(getContext(),
				timezoneRunnable);
		time = new Time(timezone);
	}

	private long startDate = 0;

	private static boolean hideDeclinedEvents;

	public static void setHideDeclinedEvents(boolean hide) {
		hideDeclinedEvents = hide;
	}

	public static boolean getHideDeclinedEvents() {
		return hideDeclinedEvents;
	}

	/**
	 * Reuses the existing rows without changing how many there are: it only recalculates the grid
	 * start from date and gives each row its month and week start.
	 */
	private void resetWeeks() {
		timezone = CalendarView.fetchTimeZone(getContext(),
				null);

		int num = this.getChildCount();
		month = time.month;

		if (CalendarView.getNumOfWeeks() == 6) {
			startDate = DateUtils2.getSixWeekGridStart(date, CalendarConfig.firstDayOfWeek,
					timezone);
		} else {
			startDate = DateUtils2.getMonthGridStart(date, CalendarConfig.firstDayOfWeek,
					timezone);
		}

		Time t = new Time(timezone);
		t.set(startDate);

		for (int i = 0; i < num; i++) {
			WeekView c = (WeekView) this.getChildAt(i);
			c.setMonth(month);
			long weekStart = DateUtils2.toMillis(t, timezone);
			c.setWeekStart(weekStart);
			t.monthDay += 7;
			t.normalize(true);
		}
	}

	public long getDate() {
		return date;
	}

	public long getStartDate() {
		return startDate;
	}

	@Override
	public void invalidate() {
		// Rows draw themselves, so invalidating only this container would leave them stale.
		super.invalidate();
		int num = this.getChildCount();
		for (int i = 0; i < num; i++) {
			WeekView v = (WeekView) this.getChildAt(i);
			v.invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing before adding keeps the listener registered just once across repeated attaches.
		if (layoutListener != null) {
			getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (layoutListener != null) {
			getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
		super.onDetachedFromWindow();
	}

	public void release() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!(v instanceof WeekView))
			return false;

		final int action = event.getAction();
		boolean handled = gestureDetector.onTouchEvent(event);

		// A tap is run once longTapTimeout has passed since the down. With a 200 ms timeout, an up
		// at 80 ms posts after 120 ms and an up at 250 ms posts at once.
		if (handled) {
			tappedWeek = (WeekView) v;
			long eventTime = System.currentTimeMillis();
			long timeDiff = eventTime - touchDownTime;
			postDelayed(selectRunnable, timeDiff > longTapTimeout ? 0
					: longTapTimeout - timeDiff);
			return true;
		}

		switch (action) {
		// An up, cancel or scroll clears the highlight on this row and on any row that stayed
		// highlighted from an earlier tap.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_SCROLL:
			cancelPress((WeekView) v);

			if (lastTappedWeek != null) {
				cancelPress(lastTappedWeek);
			}
			break;
		case MotionEvent.ACTION_DOWN:

			// The long-press highlight is only scheduled when x lands on a day, and noEvents
			// records whether that day had no events.
			pressedWeek = downWeek = (WeekView) v;

			touchX = event.getX();
			touchDownTime = System.currentTimeMillis();
			Time time = pressedWeek.getTimeAt(touchX);

			if (time != null) {
				noEvents = pressedWeek.getEventsAt(event) != null ? false
						: true;
				postDelayed(longPressRunnable, tapTimeout);
			}

			break;

		case MotionEvent.ACTION_MOVE: {

			float dx = event.getX();
			float movementX = Math.abs(dx - touchX);

			// Only horizontal movement is measured against the slop.
			if (movementX > MonthView.touchSlop) {
				cancelPress((WeekView) v);

				if (lastTappedWeek != null) {
					cancelPress(lastTappedWeek);
					return false;
				}
			}

			break;
		}

		}

		// Returning false lets the row's own touch handling go on.
		return false;
	}

	public void reload() {
		// Same as setEventList, but it reuses the events that were stored before.
		resetWeeks();
		setDataProvider(this.events);
		invalidate();
	}

	public void setEventList(List<CalendarItem> events) {
		this.events = events;
		resetWeeks();
		setDataProvider(events);
		invalidate();
	}

	public void setDataProvider(List<CalendarItem> events) {
		int num = this.getChildCount();
		for (int i = 0; i < num; i++) {
			WeekView c = (WeekView) this.getChildAt(i);
			c.setMonthDataProvider(events);
		}
	}

	public void setDate(long date) {
		// The fragment's selected time is used only to get gmtoff; the day itself is taken from
		// the date argument's Julian day, so the result is that day in the current zone.
		long selectedTime = fragment != null ? fragment.getSelectedTime() : date;
		timezone = CalendarView.fetchTimeZone(getContext(),
				null);
		time.switchTimezone(timezone);
		time.set(selectedTime);
		int julianDay = Time.getJulianDay(date, time.gmtoff);
		time.setJulianDay(julianDay);
		this.date = DateUtils2.toMillis(time, timezone);
		month = time.month;
		invalidate();
	}

	public void setMonthFragment(MonthFragment monthFragment) {
		fragment = monthFragment;

	}

	public void setNumWeeks(int numWeeks) {
		int currChildCount = this.getChildCount();
		// New rows carry on the 7-day steps from startDate, starting after the last row that
		// already exists.
		if (numWeeks > currChildCount) {
			int i = getChildCount() - 1;
			Time t = new Time(timezone);
			t.set(startDate);
			t.monthDay += 7 * currChildCount;
			t.normalize(true);
			while (getChildCount() < numWeeks) {
				long weekStart = DateUtils2.toMillis(t, timezone);
				WeekView c = new WeekView(getContext(), month, weekStart);
				c.setClickable(true);
				c.setOnTouchListener(this);
				c.setIndex(i++);
				this.addView(c);
				t.monthDay += 7;
				t.normalize(true);
			}
		} else if (numWeeks < currChildCount) {
			while (getChildCount() > numWeeks) {
				this.removeViewAt(getChildCount() - 1);
			}
		}

		int num = this.getChildCount();
		// Every row is then given an equal share of the height and a new index.
		int finalHeight = this.getHeight() / num;

		for (int i = 0; i < num; i++) {
			WeekView v = (WeekView) this.getChildAt(i);
			v.setCellHeight(finalHeight);
			v.setIndex(i);
			v.refreshLayout();
		}
	}

	protected void loadEventsFor(Time t) {

		List<CalendarItem> items = tappedWeek.getEventsForDay(t);
		// Running longPressRunnable directly draws the highlight at once, and the dialog opens
		// only when the day has items.
		pressedWeek = tappedWeek;

		if (items == null) {
			noEvents = true;
			longPressRunnable.run();
		} else {
			noEvents = false;
			longPressRunnable.run();
			tappedWeek.showEventDialog(t, items);
		}

	}

	public void clearEvents() {
		resetWeeks();
		// A null provider leaves the rows with no events.
		setDataProvider(null);
		invalidate();

	}

}
