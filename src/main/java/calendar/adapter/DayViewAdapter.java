/*
 * Feeds a ViewPager2 with DayAndWeekView pages that show one day or a block of numDays days. In
 * day mode a page position counts days from 1 January 1900. In other modes a position counts
 * blocks away from centerPosition, measured from selectedDate or from now. Each bind reads the
 * current settings, so the setters must run before binding. The page at initialPosition is
 * scrolled to the present time of day once, and later binds only refresh.
 */
package calendar.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.settings.CalendarSettings;

import com.android.calendar.CalendarController;
import com.jalvivex.vera.calendarplus.view.DayAndWeekView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DayViewAdapter extends RecyclerView.Adapter {
  private Context context = null;
  private int numDays = 1;
  private Calendar selectedDate = null;
  private int initialPosition = -1;
  private int weekStart = Calendar.SUNDAY;
  /**
   * In multi-day mode this page shows the block that contains selectedDate.
   */
  private int centerPosition = 5000; // Fixed center position
  private boolean rtl = false;
  private ArrayList events = new ArrayList();
  private String timeZone = null;
  private boolean showWeekNumbers = true;
  private boolean forceRefresh = false;
  /**
   * Set after the first bind at initialPosition, so the scroll to the current time happens once.
   */
  private boolean initialViewPositioned = false;
  private ViewPager2 pager;
  private CalendarController eventLoader;


  public DayViewAdapter(Context context, ViewPager2 pager) {
    this.context = context;
    this.pager = pager;
    eventLoader = CalendarController.getInstance(context);
  }

  public static int toJulianDay(Calendar calendar) {
    // Position 0 is 1 January 1900
    return app.calendar2.JulianDayUtils.getDayNumber(calendar) - 2415021;
  }

  // Helper method to get view at position
  private View getViewAt(int position) {
    // A ViewPager2's first child is its internal RecyclerView. The result is null when the page at
    // that position is not laid out, so callers of the next and previous views must handle null.
    RecyclerView recyclerView = (RecyclerView) pager.getChildAt(0);
    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
    return viewHolder != null ? viewHolder.itemView : null;
  }

  private boolean isDayMode() {
    return numDays == 1;
  }

  private boolean isWeekMode() {
    // The block snaps to weekStart only with seven days and week numbers shown. A seven-day block
    // with week numbers off starts on the selected date itself.
    return showWeekNumbers && numDays == 7;
  }

  public Calendar getDateForPosition(int position) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    // set keeps the current time of day, which day mode clears afterwards. For example, position
    // 31 gives 1 February 1900.
    calendar.set(1900, Calendar.JANUARY, 1);
    calendar.add(Calendar.DAY_OF_YEAR, position);
    return calendar;
  }

  public View getCurrentView() {
    return getViewAt(pager.getCurrentItem());
  }

  public View getNextView() {
    return getViewAt(pager.getCurrentItem() + 1);
  }

  public View getPreviousView() {
    return getViewAt(pager.getCurrentItem() - 1);
  }

  public long getTimeForPosition(int position) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    if (isDayMode()) {
      // Single day mode
      Calendar calDate = getDateForPosition(position);
      calDate.set(Calendar.HOUR_OF_DAY, 0);
      calDate.set(Calendar.MINUTE, 0);
      calDate.set(Calendar.SECOND, 0);
      calDate.set(Calendar.MILLISECOND, 0);
      long date = calDate.getTimeInMillis();
      return date;
    } else {
      // Multi-day mode
      if (selectedDate != null) {
        calendar.setTimeInMillis(selectedDate.getTimeInMillis());
      }
      if (isWeekMode()) {
        calendar.setFirstDayOfWeek(weekStart);
        calendar.set(Calendar.DAY_OF_WEEK, weekStart);
      }
      // For example, numDays 3 at position 5002 moves 6 days forward from the possibly snapped
      // start, and 4999 moves 3 days back.
      calendar.add(Calendar.DAY_OF_MONTH, (position - centerPosition) * numDays);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      return calendar.getTimeInMillis();
    }
  }

  public boolean isForceRefresh() {
    return forceRefresh;
  }

  public void bindDayView(DayViewHolder holder, int position) {
    long startTime = getTimeForPosition(position);
    DayAndWeekView dv = holder.dayView;

    // The hour label size in sp becomes pixels through scaledDensity. It is applied again on every
    // bind because holders are reused.
    float HOURS_TEXT_SIZE = CalendarSettings.getInstance().hourTextSize * context.getResources().getDisplayMetrics().scaledDensity;
    dv.setHourTextSize(HOURS_TEXT_SIZE);

    dv.setDisplayTime(startTime);

    dv.setIsRTL(rtl);
    dv.setWeek(showWeekNumbers);
    dv.setUpEvents(events);
    // context must implement DayAndWeekView.LongClickListener, or this cast throws.
    dv.setLongClickListener((DayAndWeekView.LongClickListener) context);

    if (!initialViewPositioned && position == initialPosition) {
      // Uses the day from selectedDate, or else from the page start, with the clock set to now, so
      // the initial page opens at the current hour.
      Calendar time = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
      if (selectedDate != null) {
        time.setTimeInMillis(selectedDate.getTimeInMillis());
      } else {
        time.setTimeInMillis(startTime);
      }
      Calendar now = Calendar.getInstance(TimeZone.getTimeZone(timeZone));

      // Set time to now
      time.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
      time.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
      time.set(Calendar.SECOND, now.get(Calendar.SECOND));

      dv.setIsInitialView(true);

      dv.goToTime(time);

      initialViewPositioned = true;
    } else {
      dv.refresh();
    }
    dv.setTag(position);
  }

  @Override
  public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // numDays is fixed when a page is created, so a later setNumDays affects only newly created
    // pages.
    DayAndWeekView view = new DayAndWeekView(context, eventLoader, this, numDays, -1L);
    float HOURS_TEXT_SIZE = CalendarSettings.getInstance().hourTextSize * context.getResources().getDisplayMetrics().scaledDensity;
    view.setHourTextSize(HOURS_TEXT_SIZE);
    view.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    return new DayViewHolder(view);
  }

  public void setSelectedDate(Calendar date) {
    selectedDate = date;
  }

  public void setInitialPosition(int position) {
    initialPosition = position;
  }

  public void setNumDays(int days) {
    numDays = days;
  }

  public void setEvents(ArrayList events) {
    this.events = events;
  }

  public void setWeekStart(int startDay) {
    weekStart = startDay;
  }

  public void setForceRefresh(boolean refresh) {
    forceRefresh = refresh;
  }

  public void setRtl(boolean rtl) {
    this.rtl = rtl;
  }

  public void setShowWeekNumbers(boolean showWeekNumbers) {
    this.showWeekNumbers = showWeekNumbers;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  @Override
  public int getItemCount() {
    if (isDayMode()) {
      // Day mode has a fixed page count. Other modes have 10000 pages, which centerPosition 5000
      // splits into 5000 backward and 4999 forward.
      return 73413;
    }
    return 10000;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindDayView((DayViewHolder) holder, position);
  }

  public static class DayViewHolder extends RecyclerView.ViewHolder {
    DayAndWeekView dayView;

    DayViewHolder(View itemView) {
      super(itemView);
      dayView = (DayAndWeekView) itemView;
    }
  }
}
