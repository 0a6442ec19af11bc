/*
 * Supplies month or multi-week pages as MonthAndCustomWeekView items. In month mode a page
 * position is a month index from January 1900 across 201 years. In week mode there are
 * Integer.MAX_VALUE positions, and CENTER_POSITION is the page holding selectedDate. Each bind
 * computes the page start with getTimeForPosition and hands the current events and handler to the
 * view.
 */
package calendar.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvivex.vera.calendarplus.view.MonthAndCustomWeekView;
import com.jalvivex.vera.calendarplus.view.WeekView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class MonthViewAdapter extends RecyclerView.Adapter {
  private static final int BASE_YEAR = 1900;
  private static final int EXTENDED_YEAR_RANGE = 100;
  private static final int TOTAL_YEARS = EXTENDED_YEAR_RANGE * 2 + 1; // 201 years
  private static final int TOTAL_MONTHS = TOTAL_YEARS * 12; // 2412 months
  private static final int CENTER_POSITION = Integer.MAX_VALUE / 2;

  // Number of weeks per page; six weeks means month mode
  private int viewMode = 6;

  private Calendar selectedDate = null;
  private int weekStart = Calendar.SUNDAY;
  private List events = null;
  private WeekView.EventHandler eventHandler = null;
  private String timeZone = null;
  private Context context;

  public MonthViewAdapter(Context context) {
    this.context = context;
  }

  public static int yearMonthToIndex(int year, int month) {
    // Valid years are 1900 to 2100 and valid months are 0 to 11. For example, March 2024 (month 2)
    // gives 124*12+2 = 1490.
    if (year < BASE_YEAR ||
        year > (BASE_YEAR + TOTAL_YEARS - 1) ||
        month < Calendar.JANUARY ||
        month > Calendar.DECEMBER) {
      throw new IllegalArgumentException("Invalid year or month");
    }
    return (year - BASE_YEAR) * 12 + month;
  }


  public static int[] indexToYearMonth(int index) {
    // This is the inverse mapping: 1490 gives 1900+124 = 2024 and month 1490 % 12 = 2.
    if (index < 0 || index > TOTAL_MONTHS - 1) {
      throw new IllegalArgumentException("Invalid index");
    }
    int year = BASE_YEAR + (index / 12);
    int month = index % 12;
    return new int[]{year, month};
  }

  private boolean isMonthMode() {
    return viewMode == 6;
  }

  public long getTimeForPosition(int position) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));

    if (isMonthMode()) {
      // Derive the year and month from the scroll position
      int[] yearMonth = indexToYearMonth(position);
      calendar.set(calendar.YEAR, yearMonth[0]);
      calendar.set(calendar.MONTH, yearMonth[1]);
      calendar.set(calendar.DAY_OF_MONTH, 1); // Set to the first day of the month
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      return calendar.getTimeInMillis();
    } else {
      // Week mode
      if (selectedDate != null) {
        calendar.setTimeInMillis(selectedDate.getTimeInMillis());
      }
      // Steps back to the latest weekStart on or before the date before paging.
      int daysSinceWeekStart = (calendar.get(Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;
      calendar.add(Calendar.DAY_OF_MONTH, -daysSinceWeekStart);
      calendar.add(Calendar.DAY_OF_MONTH, (position - CENTER_POSITION) * viewMode * 7);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      return calendar.getTimeInMillis();
    }
  }

  public void bindMonthView(MonthViewHolder holder, int position) {
    long startMillis = getTimeForPosition(position);
    MonthAndCustomWeekView monthView = holder.monthView;
    monthView.setTimeInMillis(startMillis);
    // events stays null until setEvents is called and is passed on as it is.
    monthView.refreshWithEvents(events);
    monthView.setEventHandler(eventHandler);
  }

  @Override
  public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // viewMode is read when the page is created, so later mode changes reach only new pages.
    MonthAndCustomWeekView view = new MonthAndCustomWeekView(context, viewMode);
    return new MonthViewHolder(view);
  }

  public void setSelectedDate(Calendar date) {
    selectedDate = date;
  }


  public void setEventHandler(WeekView.EventHandler handler) {
    eventHandler = handler;
  }

  public void setEvents(List events) {
    this.events = events;
  }

  public void setWeekStart(int startDay) {
    weekStart = startDay;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public void setViewMode(int mode) {
    viewMode = mode;
  }

  @Override
  public int getItemCount() {
    if (isMonthMode()) {
      return TOTAL_MONTHS;
    }
    return Integer.MAX_VALUE; // For week mode
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindMonthView((MonthViewHolder) holder, position);
  }

  public static class MonthViewHolder extends RecyclerView.ViewHolder {
    MonthAndCustomWeekView monthView;

    MonthViewHolder(View itemView) {
      super(itemView);
      monthView = (MonthAndCustomWeekView) itemView;
    }
  }
}
