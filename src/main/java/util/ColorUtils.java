package util;

import android.content.Context;
import android.util.TypedValue;

import app.theme.ThemeColors;

/** The widget header's default colours and theme colours. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The header tint: 0 for a light grid, 1 for a dark one. */
    public static int getDefaultHeaderColor(int index) {
        return ThemeColors.getTintColor(index);
    }

    public static int getHeaderTextColor(int theme, int scheme) {
        return ThemeColors.getOutlineColor(theme, scheme);
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
