// Stand-in for ViewPagerIndicator: the served build (apklib 2.4.1) is written for the old support library's ViewPager, not androidx's.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
