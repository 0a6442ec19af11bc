// Stand-in for SurfaceColors of newer Material Components (1.5+), which 1.4.0 lacks.
package com.google.android.material.elevation;

import android.content.Context;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

/**
 * The surface colour at each elevation level, with the theme's elevation overlay applied.
 */
public enum SurfaceColors {
    SURFACE_0(0f), SURFACE_1(1f), SURFACE_2(3f), SURFACE_3(6f), SURFACE_4(8f), SURFACE_5(12f);

    private final float elevationDp;

    SurfaceColors(float elevationDp) {
        this.elevationDp = elevationDp;
    }

    public int getColor(Context context) {
        return getColorForElevation(context, elevationDp * context.getResources().getDisplayMetrics().density);
    }

    public static int getColorForElevation(Context context, float elevation) {
        return new ElevationOverlayProvider(context)
                .compositeOverlay(MaterialColors.getColor(context, R.attr.colorSurface, 0), elevation);
    }
}
