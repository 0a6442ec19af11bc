package com.jalvivex.vera.calendarplus.fragments;

/**
 * One row of the side menu: a view's name, its date range and its icon.
 */
class MenuItem2 {
    String title;
    String subtitle;
    final int iconRes;

    MenuItem2(MenuFragment menu, String title, String subtitle, int iconRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
    }
}
