/*
 * Base activity that gives subclasses one shared screen with a Material top app bar. onCreate
 * applies palette and theme, inflates the common toolbar layout, installs the toolbar as the
 * action bar, colors the bar and then fits the main frame to the window insets. The protected
 * helpers are hooks that onCreate calls in that order, so overrides run during creation and may
 * rely on appBarLayout and toolbar, which are assigned before any of them.
 */
package com.jalvivex.calendar.common.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.calendar.CalendarUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.elevation.SurfaceColors;
import com.jalvivex.calendar.common.R;

import app.theme.AppUtils;
import app.theme.ThemeColors;

public class ImmersiveActivityCommon extends AppCompatActivity {

    protected AppBarLayout appBarLayout;
    protected Toolbar toolbar;

    /**
     * Needs the common layout to be inflated and appBarLayout to be assigned, because main_frame
     * is looked up in that layout.
     */
    protected void applyFrameInsets() {
        ViewGroup frame = findViewById(R.id.main_frame);
        AppUtils.applyWindowInsets(this, appBarLayout, frame);

    }

    /**
     * Resolved against this activity's theme at call time, so it should be called after the theme
     * setup in onCreate.
     */
    protected int getOnSurfaceColor(){
        return ThemeColors.resolveThemeColor(this, com.google.android.material.R.attr.colorOnSurface);
    }

    protected void applyDefaultAppBarColor() {
        setAppBarColor(SurfaceColors.SURFACE_2.getColor(this));
    }

    protected void setAppBarColor(int color) {
        AppUtils.applyToolbarColor(this, appBarLayout, color);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyPaletteNoActionBar(this);
        CalendarUtils.setupTheme(this);
        setContentView(R.layout.fullscreen_with_common_toolbar);

        // Set up the top app bar and its color during creation
        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getOnSurfaceColor());
        setSupportActionBar(toolbar);
        // Must follow the appBarLayout lookup, since setAppBarColor passes that field on.
        applyDefaultAppBarColor();

        applyFrameInsets();
    }

}
