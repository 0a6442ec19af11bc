/*
 * Pages through years in a ViewPager2 using the YearAdapter inherited from YearFragment. It reacts
 * to controller event type 32 by swiping to the year of the event's start time, and it sends event
 * type 1024 with January 1 of each newly selected year. All date math uses the time zone ID held
 * in tag, which is read in onCreateView and can be re-read later through timeZoneLoader. Colors
 * and the first day of the week come from shared preferences and CalendarSettings. They are pushed
 * to the adapter on resume and again whenever the adapter is recreated.
 */
package app.calendar.dayweek;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.settings.CalendarSettings;
import app.theme.ThemeColors;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarController.EventHandler;
import com.android.calendar.CalendarController.EventInfo;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.Calendar;
import java.util.TimeZone;

import mitavio.yearview.YearAdapter;
import mitavio.yearview.YearFragment;

public class YearViewFragment extends YearFragment implements EventHandler {
  private int firstDayOfWeek = -1;

  /**
   * Passed to CalendarUtils.getTimeZone. When run, it re-reads the zone into tag, but skips this
   * if the fragment is detached.
   */
  private final Runnable timeZoneLoader = new Runnable() {
    @Override
    public void run() {
      FragmentActivity context = getActivity();
      if (context != null) {
        tag = CalendarUtils.getTimeZone(context, this);
      }
    }
  };

  @Override
  public void handleEvent(EventInfo event) {
    // Only event type 32 is handled, matching getSupportedEventTypes.
    if (event.eventType == 32L) {
      if (adapter == null) return;

      // swipe to the requested year
      if (tag == null) {
        // Falls back to the device zone if tag has not been loaded yet.
        tag = Time.getCurrentTimezone();
      }
      // The year is taken in tag's zone, so instants near New Year can differ by zone. For
      // example, 2024-01-01 02:00 UTC is still 2023 in a UTC-5 zone.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tag));
      calendar.setTimeInMillis(event.startTime.getTimeInMillis());
      int year = calendar.get(Calendar.YEAR);
      int position = adapter.indexOfYear(year);
      viewPager.setCurrentItem(position);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    applyViewSettings();
  }

  /**
   * Recreates the adapter and keeps the current page.
   */
  @Override
  public void refreshAdapter() {
    // Saves the page before setAdapter resets it, then restores it without animation once the
    // settings are applied.
    int savedPosition = viewPager.getCurrentItem();
    this.adapter = new YearAdapter(getActivity(), createYearList());
    adapter.setMonthGestureListener(this);
    viewPager.setAdapter(adapter);
    applyViewSettings();
    viewPager.setCurrentItem(savedPosition, false);
  }

  /**
   * Needs a non-null adapter and an attached activity.
   */
  protected void applyViewSettings() {
    SharedPreferences prefs = CalendarUtils.getSharedPreferences(getActivity());
    int firstDayOfWeek = prefs.getInt("firstDayOfWeek", Calendar.SUNDAY);

    adapter.setFirstDayOfWeek(firstDayOfWeek);
    boolean dark = getActivity().getResources().getBoolean(R.bool.dark);
    int dayLabelColor = prefs.getInt("preferences_day_label_color", Integer.MIN_VALUE);
    // Integer.MIN_VALUE marks an unset color. The fallback is white on a dark theme and gray
    // otherwise.
    if (dayLabelColor == Integer.MIN_VALUE) {
      dayLabelColor = dark ? Color.WHITE : Color.GRAY;
    }
    adapter.setFirstDayOfWeek(firstDayOfWeek);
    adapter.setDayLabelColor(dayLabelColor);

    // day text
    CalendarSettings cs = CalendarSettings.getInstance();
    // Missing weekend colors are filled from resources once and written back into the
    // CalendarSettings singleton, so later calls reuse them.
    if (cs.saturdayColor == Integer.MIN_VALUE) {
      cs.saturdayColor = getResources().getColor(R.color.month_saturday);
    }
    adapter.setSaturdayColor(cs.saturdayColor);

    if (cs.sundayColor == Integer.MIN_VALUE) {
      cs.sundayColor = getResources().getColor(R.color.month_sunday);
    }
    adapter.setSundayColor(cs.sundayColor);

    adapter.setSimpleDayTextColor(cs.weekdayColor);

    // today highlight color
    int highlightColor = prefs.getInt("preferences_today_highlight_color", Integer.MIN_VALUE);
    // Only when there is no custom highlight does it use the theme accent and set a matching today
    // text color. With a custom highlight, the today text color is left as it was.
    if (highlightColor == Integer.MIN_VALUE) {
      highlightColor = ThemeColors.getAccentColorPrimary(getActivity());
      adapter.setTodayTextColor(dark ? 0xFF1F1B16 : 0xFFF9EFE7);
    }
    // The zone is reapplied on every call, so a zone loaded later by timeZoneLoader takes effect
    // on the next resume or refresh.
    adapter.setTimezone(tag);
    adapter.setTodayBackgroundColor(highlightColor);
  }

  @Override
  public long getSupportedEventTypes() {
    return 32L;
  }

  @Override
  public void goToTime(long time) {
    // Converts the time in tag's zone and sends it to the controller as event type 32, with this
    // fragment as the sender.
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tag));
    calendar.setTimeInMillis(time);
    CalendarController.getInstance(getActivity()).sendEvent(this, 32L, calendar,
        null, -1L, 5);
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    final View view = super.onCreateView(inflater, container, bundle);

    SharedPreferences prefs = CalendarUtils.getSharedPreferences(getActivity());
    int firstDayOfWeek = prefs.getInt("firstDayOfWeek", Calendar.SUNDAY);
    int dayLabelColor = prefs.getInt("preferences_day_label_color", Integer.MIN_VALUE);
    boolean dark = getActivity().getResources().getBoolean(R.bool.dark);
    view.setBackgroundColor(CalendarSettings.getInstance().lastVisibleHour);
    if (dayLabelColor == Integer.MIN_VALUE) {
      dayLabelColor = dark ? Color.WHITE : Color.GRAY;
    }
    adapter.setFirstDayOfWeek(firstDayOfWeek);
    adapter.setDayLabelColor(dayLabelColor);
    // Reads the zone now and passes timeZoneLoader so that tag can be refreshed when that runnable
    // runs.
    this.tag = CalendarUtils.getTimeZone(getActivity(), this.timeZoneLoader);
    viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int position) {
        super.onPageSelected(position);
        //  get the selected year
        int selectedPosition = viewPager.getCurrentItem();
        int selectedYear = adapter.getYear(selectedPosition);
        // notify the controller of the first day of the selected year
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tag));
        // Moves to January 1 of the selected year while keeping the current time of day. Paging to
        // 2025 at 15:30 gives 2025-01-01 15:30 in tag's zone.
        calendar.set(Calendar.YEAR, selectedYear);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DATE, 1);
        CalendarController controller = CalendarController.getInstance(getActivity());
        // Sends event type 1024 with the same calendar as both start and end.
        controller.sendEvent(this, 1024L, calendar, calendar,
            null, -1L, 0, 0L, null, null);
      }
    });
    this.firstDayOfWeek = firstDayOfWeek;
    return view;
  }
}
