package com.jalvivex.vera.calendarplus.activities;

/**
 * PopupEventListActivity under the dark theme: the month widget service starts this twin when the
 * app's dark theme is on. Each theme the screen sets gets the dark colours laid over it.
 */
public class PopupEventListDarkActivity extends PopupEventListActivity {

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
        getTheme().applyStyle(com.google.android.material.R.style.ThemeOverlay_MaterialComponents_Dark, true);
    }
}
