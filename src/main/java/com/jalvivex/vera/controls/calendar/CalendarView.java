/*
 * Shows a paged calendar whose four MonthFragment slots are reused in turn by an infinite pager,
 * above a top navigator that shows the same time. A page change works out how many pages were
 * crossed, shifts timeInMillis by that many periods, and then redates the current slot and its two
 * neighbours. A period is a month when numOfWeeks is 6, and otherwise numOfWeeks weeks. The week
 * count, RTL flag, time-zone helper and cached time zone are static, so all instances share them.
 * setTimeZoneUtils must be called before any date math, and initAdapter must run before paging
 * works.
 */
package com.jalvivex.vera.controls.calendar;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.m;
import androidx.viewpager.widget.ViewPager;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.jalvivex.R;
import com.jalvivex.base.utils.DateUtils2;
import com.jalvivex.vera.domain.CalendarItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout implements ViewPager.j {

	private static String detailViewClassName;
	private static boolean isRtl;
	/**
	 * Static, so a change through setNumOfWeeks or updateNumOfWeeks applies to every CalendarView.
	 */
	private static int numOfWeeks = 6;
	private static com.android.calendar.CalendarConstants.EventController timeZoneUtils;
	private static String timeZone;
	/**
	 * Notified after every page change, sync, refresh or time update.
	 */
	private OnNavigationListener changeListener = null;
	// Starting page of the pager; the four fragments are addressed by page modulo 4
	private int currentIndex = 400;
	private int currentPage;
	private View.OnClickListener clickListener = view -> {
	};
	private HashMap<Integer, Fragment> fragments = new HashMap<>();
	m pagerAdapter;
	/**
	 * Signed count of pages crossed in the last move; positive means a higher pager item.
	 */
	private int pageOffset;
	private OnMonthChangedListener onMonthChangedListener;
	CalendarTopNavigator topNavigator;
	private long timeInMillis;
	/**
	 * The runnable passes itself as the callback, so if the helper calls it, it refreshes the
	 * shared timeZone and registers itself again.
	 */
	private final Runnable timeZoneCallback =
			new Runnable() {
				@Override
				public void run() {
					timeZone = timeZoneUtils.getTimeZone(getContext(), this);
				}
			};
	private ViewPager viewPager;

	public CalendarView(Context context, OnNavigationListener listener, long timeInMillis) {
		super(context);
		changeListener = listener;
		fragments.clear();
		// isRtl is static, so the view built last decides the direction used by every instance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			int layoutDirection = context.getResources().getConfiguration().getLayoutDirection();
			if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
				isRtl = true;
			} else {
				isRtl = false;
			}
		} else {
			isRtl = false;
		}

		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
		params.bottomMargin = 0;
		params.rightMargin = 0;
		params.topMargin = 0;
		params.leftMargin = 0;
		this.setLayoutParams(params);
		this.setOrientation(LinearLayout.VERTICAL);
		// topNavigator is still null here, so setTimeInMillis only stores the value; the navigator
		// then receives it through its constructor.
		setTimeInMillis(timeInMillis);
		CalendarUtils.init(context);
		this.addView(
				topNavigator = new CalendarTopNavigator(context, getTimeInMillis(), clickListener));
		// The context must be a FragmentActivity, or this cast throws ClassCastException.
		LinearLayout pagerLayout =
				(LinearLayout)
						((FragmentActivity) getContext())
								.getLayoutInflater()
								.inflate(R.layout.pager_layout, null);
		viewPager = (ViewPager) pagerLayout.findViewById(R.id.pager);
		this.addView(pagerLayout);
		setupHierarchyListener();
	}

	public static String getDetailViewClassName() {
		return detailViewClassName;
	}

	public static int getNumOfWeeks() {
		return numOfWeeks;
	}

	public static String formatTimeRange(Context context, long startMillis, long endMillis, int flags) {
		// Fails with a NullPointerException until setTimeZoneUtils has been called.
		return timeZoneUtils.formatTimeRange(context, startMillis, endMillis, flags);
	}

	/**
	 * In RTL the offset is negated, so a higher page means an earlier period. Six weeks steps
	 * whole months; other counts pass offset * numOfWeeks * 7 to addDays, e.g. offset 2 with 3
	 * weeks gives 42.
	 */
	private long computeTimeForOffset(int offset) {
		if (isRtl) {
			offset = -offset;
		}
		// Each call refreshes the shared timeZone before the date math, so a changed zone is used
		// at once.
		timeZone = timeZoneUtils.getTimeZone(getContext(), timeZoneCallback);
		if (numOfWeeks == 6) {
			return DateUtils2.addMonths(getTimeInMillis(), offset, timeZone);
		} else {
			return DateUtils2.addDays(getTimeInMillis(), offset * numOfWeeks * 7, timeZone);
		}
	}

	public static String fetchTimeZone(Context context, Runnable timeCallback) {
		return timeZoneUtils.getTimeZone(context, timeCallback);
	}

	public static boolean isRtl() {
		return isRtl;
	}

	private void refreshFragment(MonthFragment fragment) {
		if (fragment != null) fragment.reload();
	}

	public static void setDetailViewClassName(String detailViewClassName) {
		CalendarView.detailViewClassName = detailViewClassName;
	}

	public static void setNumOfWeeks(int numOfWeeks) {
		CalendarView.numOfWeeks = numOfWeeks;
	}

	public static void setTimeZoneUtils(com.android.calendar.CalendarConstants.EventController timeZoneUtils) {
		CalendarView.timeZoneUtils = timeZoneUtils;
	}

	// Moves the shown time by the distance between the pager's current item and the last known page
	@Override
	public void c(int position) {
		// Example: with currentIndex 400 and a swipe to item 401, the offset is 1 and the time
		// moves one period forward; a jump from 401 to 399 gives -2. In RTL the sign is flipped.
		currentPage = viewPager.getCurrentItem();
		pageOffset = currentPage - currentIndex;

		long time = computeTimeForOffset(pageOffset);

		setTimeInMillis(time);
		// This must come after the offset is computed and before getCurrentFragment, so the slot
		// lookup uses the new page.
		currentIndex = currentPage;

		MonthFragment currentFragment = getCurrentFragment();
		currentFragment.loadState = 0;
		if (currentFragment != null) {
			MonthFragment.activeFragment = currentFragment;
			currentFragment.setDate(time);
		}

		if (onMonthChangedListener != null) {
			onMonthChangedListener.onMonthChanged(time);
		}

		// The neighbours are redated from the new time, so a further swipe in either direction
		// already shows the right period.
		updateAdjacentFragments();

		if (changeListener != null) {
			changeListener.onNavigationChanged();
		}
	}

	/**
	 * Scroll progress and scroll-state changes are ignored; only a settled page change moves the
	 * time.
	 */
	@Override
	public void a(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void b(int state) {}

	public long getBaseTimeInMillis() {
		// Returns -1 when no fragment exists yet, for example before setAdapter.
		MonthFragment fragment = getCurrentFragment();
		if (fragment != null) {
			return fragment.getDate();
		} else {
			return -1;
		}
	}

	/**
	 * Gets the current fragment which is active
	 */
	public MonthFragment getCurrentFragment() {
		// 400 % 4 is 0, so the starting page maps to slot 0.
		int index = currentIndex % 4;
		return getFragment(index);
	}

	/**
	 * Gets the current index. Current index is used to get the current page/fragment to display
	 */
	public int getCurrentIndex() {
		return currentIndex % 4;
	}

	/**
	 * Get the next fragment
	 */
	public MonthFragment getNextFragment() {
		return getFragment(getNextIndex());
	}

	/**
	 * Returns the next index, this index help get the position or which is the next page/fragment
	 */
	public int getNextIndex() {
		// Example: currentIndex 403 gives 404 % 4 = 0. Java's % keeps the sign of the dividend, so
		// a negative result is moved back into 0..3.
		int index = (currentIndex + 1) % 4;
		return index < 0 ? index + 4 : index;
	}

	public OnMonthChangedListener getOnMonthChangedListener() {
		return onMonthChangedListener;
	}

	/**
	 * Get Previous fragment
	 */
	public MonthFragment getPreviousFragment() {
		return getFragment(getPreviousIndex());
	}

	/**
	 * Gets the previous index, this index help get the position or which is the previous page/fragment
	 */
	public int getPreviousIndex() {
		// Example: currentIndex 400 gives 399 % 4 = 3, so slot 3 holds the previous period.
		int index = (currentIndex - 1) % 4;
		return index < 0 ? index + 4 : index;
	}

	/**
	 * Get the start and end time for events.
	 *
	 * @return a map with two values. "begin" time and "end" time
	 */
	public Map<String, Long> getStartEndRetrieveTime() {
		HashMap<String, Long> result = new HashMap<String, Long>();
		// computeTimeForOffset negates offsets in RTL, so swapping 1 and -1 here keeps "begin" one
		// period before the current time and "end" one period after, in both directions.
		if (isRtl) {
			result.put("begin", computeTimeForOffset(1));
			result.put("end", computeTimeForOffset(-1));
		} else {
			result.put("begin", computeTimeForOffset(-1));
			result.put("end", computeTimeForOffset(1));
		}
		return result;
	}

	public long getTimeInMillis() {
		return timeInMillis;
	}

	/**
	 * Sets events in each view
	 */
	public void setEvents(List<CalendarItem> events) {
		int itemCount = 4;
		for (int i = 0; i < itemCount; i++) {
			MonthFragment fragment = getFragment(i);
			if (fragment != null) {
				// 0, -1 and 1 are the marks that c and updateAdjacentFragments give to the
				// current, previous and next slots; any other value is changed to -2 before the
				// events are applied.
				if (fragment.loadState != 0
						&& fragment.loadState != -1
						&& fragment.loadState != 1) {
					fragment.loadState = -2;
				}
				fragment.setEvents(events);
			}
		}
	}

	public MonthFragment getFragment(int index) {
		// If the map has no entry, the adapter's v builds a new fragment, which also stores it in
		// the map. Before setAdapter this returns null.
		MonthFragment fragment = (MonthFragment) fragments.get(index);
		if (fragment == null && pagerAdapter != null) {
			fragment = (MonthFragment) pagerAdapter.v(index);
		}
		return fragment;
	}

	public void updateNumOfWeeks(int numOfWeeks) {
		// This changes the static count first, so the offsets the fragments compute next use the
		// new period length.
		setNumOfWeeks(numOfWeeks);
		for (int i = 0; i < 4; i++) {
			MonthFragment monthFragment = getFragment(i);
			if (monthFragment != null) monthFragment.updateNumOfWeeks(numOfWeeks);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	public void onScrollChanged(int l) {
		// Reloads all four slots before moving the navigator's scroll position and redrawing.
		int itemCount = 4;
		for (int i = 0; i < itemCount; i++) {
			MonthFragment fragment = getFragment(i);
			refreshFragment(fragment);
		}

		topNavigator.setScrollPosition(l);
		invalidate();
	}

	public void initAdapter(FragmentManager fragmentManager) {
		// The adapter must be set before syncCurrentPage reads the pager's current item.
		setAdapter(fragmentManager);
		topNavigator.refresh();
		syncCurrentPage();
	}

	public void refreshCurrent() {
		MonthFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.refresh();
		}
		updateAdjacentFragments();
		if (changeListener != null) {
			changeListener.onNavigationChanged();
		}
	}

	public void setAdapter(FragmentManager fragmentManager) {
		// Runs only once; a later call, even with another FragmentManager, leaves the first
		// adapter in place.
		if (pagerAdapter == null) {

			pagerAdapter =
					new m(fragmentManager) {
						@Override
						public Fragment v(int position) {
							MonthFragment fragment = new MonthFragment();
							fragment.setCalendarView(CalendarView.this);
							fragments.put(position, fragment);
							Bundle args = new Bundle();

							// Slots are placed relative to currentIndex. Example: at 400, slot 1
							// is next (+1 period), slot 3 is previous (-1) and slot 0 is current.
							// Slot 2 matches none of these, so it gets no "date" argument but is
							// still dated at offset 0.
							int nextWeek = (currentIndex + 1) % 4;
							int previousWeek = (currentIndex - 1) % 4;
							int currentWeek = currentIndex % 4;

							long time = computeTimeForOffset(0);
							if (position == nextWeek) {
								time = computeTimeForOffset(1);
								args.putLong("date", time);

							} else if (position == previousWeek) {
								time = computeTimeForOffset(-1);
								args.putLong("date", time);

							} else if (position == currentWeek) {
								args.putLong("date", time);
							}
							fragment.setArguments(args);
							fragment.setDate(time);
							fragment.prepareView();

							return fragment;
						}

						@Override
						public int f() {
							// There are four real pages; InfinitePagerAdapter repeats them so that
							// paging has no end.
							return 4;
						}
					};

			InfinitePagerAdapter tempInfinViewPager =
					new InfinitePagerAdapter(pagerAdapter);
			viewPager.setAdapter(tempInfinViewPager);
			// Registering this view is what routes page changes to c.
			viewPager.setOnPageChangeListener(this);
		}
	}

	public void setOnMonthChangedListener(OnMonthChangedListener onMonthChangedListener) {
		this.onMonthChangedListener = onMonthChangedListener;
	}

	public void setTimeInMillis(long timeInMillis) {
		// The navigator is null only while the constructor runs; after that, every time change is
		// mirrored in it.
		this.timeInMillis = timeInMillis;
		if (topNavigator != null) {
			topNavigator.setTimeInMillis(timeInMillis);
		}
	}

	/** Force refresh of all fragments, if they are not null */
	public void refreshAll() {
		final int itemCount = 4;
		for (int i = 0; i < itemCount; i++) {
			MonthFragment fragment = getFragment(i);
			if (fragment != null) {
				fragment.forceRefresh();
			}
		}
	}

	public void updateAdjacentFragments() {

		// The previous slot gets the time one period back and the next slot one period ahead, each
		// with the load mark that setEvents keeps.
		int previousIndex = getPreviousIndex();
		int nextIndex = getNextIndex();

		MonthFragment previousFragment = getFragment(previousIndex);
		if (previousFragment != null) {
			previousFragment.setDate(computeTimeForOffset(-1));
			previousFragment.loadState = -1;
		}

		MonthFragment nextFragment = getFragment(nextIndex);
		if (nextFragment != null) {
			long time = computeTimeForOffset(1);
			nextFragment.loadState = 1;
			nextFragment.setDate(time);
		}

	}

	/**
	 * Protected, so a subclass can override it; both callbacks here do nothing.
	 */
	protected void setupHierarchyListener() {
		viewPager.setOnHierarchyChangeListener(
				new ViewGroup.OnHierarchyChangeListener() {
					@Override

					public void onChildViewAdded(View parent, View child) {}

					@Override
					public void onChildViewRemoved(View parent, View child) {}
				});
	}

	public void updateTimeInMillis(long i) {
		setTimeInMillis(i);
		// Unlike c, onMonthChanged fires only when a current fragment exists.
		MonthFragment currentFragment = getCurrentFragment();
		if (currentFragment != null) {
			currentFragment.setDate(i);
			if (onMonthChangedListener != null) {
				onMonthChangedListener.onMonthChanged(i);
			}
		}
		updateAdjacentFragments();

		if (changeListener != null) {
			changeListener.onNavigationChanged();
		}
	}

	public void syncCurrentPage() {
		// Same offset math as c, so after initAdapter a pager item k pages away from 400 shifts
		// the time by k periods. It does not set loadState or call onMonthChanged.
		currentPage = viewPager.getCurrentItem();
		pageOffset = currentPage - currentIndex;
		setTimeInMillis(computeTimeForOffset(pageOffset));

		currentIndex = currentPage;
		MonthFragment currentFragment = getCurrentFragment();
		if (currentFragment != null) {
			currentFragment.setDate(timeInMillis);
		}

		updateAdjacentFragments();
		if (changeListener != null) {
			changeListener.onNavigationChanged();
		}
	}

	public interface OnMonthChangedListener {
		void onMonthChanged(long timeInMillis);
	}

	public interface OnNavigationListener {
		void onNavigationChanged();
	}
}
