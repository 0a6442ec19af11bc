/*
 * Shows a horizontally paged list of years, one YearAdapter page per year from 1970 to 2100, and
 * opens on the year passed in the fragment arguments. On a configuration change it builds a fresh
 * adapter and returns to the page it was showing.
 */
package mitavio.yearview;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

public class YearFragment extends Fragment implements YearView.MonthGestureListener {

    protected YearAdapter adapter;
    protected ViewPager2 viewPager;
    protected String tag = null;

    private boolean initialized = false;

    protected ArrayList createYearList() {

        ArrayList years = new ArrayList();
        // The inclusive bounds give 131 entries, and the page index equals the year minus 1970, so
        // 2024 sits at index 54.
        for (int year = 1970; year <= 2100; year++) {
            years.add(year);
        }
        return years;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {

        View v = inflater.inflate(R$layout.year_fragment_layout, container, false);
        viewPager = (ViewPager2) v.findViewById(R$id.viewPager);

        adapter = new YearAdapter(getActivity(), createYearList());
        adapter.setMonthGestureListener(this);

        viewPager.setAdapter(adapter);
        scrollToSelectedYear();
        return v;
    }

    public void refreshAdapter() {
        int index = viewPager.getCurrentItem();
        // The new adapter starts with default colors, first day of week and time zone, since only
        // the gesture listener is set again.
        adapter = new YearAdapter(getActivity(), createYearList());
        adapter.setMonthGestureListener(this);
        viewPager.setAdapter(adapter);
        // Passing false jumps to the saved index without a smooth-scroll animation.
        viewPager.setCurrentItem(index, false);
    }

    /**
     * getArguments must be non-null. A missing "year" key reads as 0, indexOfYear then returns -1,
     * and the pager stays on index 0, the year 1970.
     */
    protected void scrollToSelectedYear() {
        if (adapter != null) {
            Bundle bundle = getArguments();
            int selectedYear = bundle.getInt("year");
            int index = adapter.indexOfYear(selectedYear);
            if (index > -1) {
                viewPager.setCurrentItem(index, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshAdapter();
    }

    @Override
    public void onMonthClick(long timeStamp) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
