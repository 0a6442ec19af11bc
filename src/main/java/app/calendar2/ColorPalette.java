package app.calendar2;

import android.graphics.Color;

/**
 * Colour maths for event and calendar colours: the shade shown for a colour in the chosen
 * highlight mode ("preferences_event_color_highlight_option"), alpha and contrast.
 */
public abstract class ColorPalette {

    private static int mode = 1;

    /** The highlight mode used by getVariant. */
    public static void setMode(int newMode) {
        mode = newMode;
    }

    /** The colour as shown in the current highlight mode. */
    public static int getVariant(int color) {
        return resolveColor(mode, false, color);
    }

    /**
     * Mode 0 keeps the colour as it is; any other mode shows a softer shade (less saturated,
     * brighter). With useAlpha (dark themes) the result is drawn at 80 % alpha.
     */
    public static int resolveColor(int colorMode, boolean useAlpha, int color) {
        int result = color | 0xFF000000;
        if (colorMode != 0) {
            float[] hsv = new float[3];
            Color.colorToHSV(result, hsv);
            hsv[1] = hsv[1] * 0.8f;
            hsv[2] = Math.min(1f, hsv[2] * 1.1f);
            result = Color.HSVToColor(hsv);
        }
        return useAlpha ? withAlpha(result, 204) : result;
    }

    /** The colour at 80 % of its brightness. */
    public static int getDarkerTone(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The colour with its alpha replaced (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** True when light text would not stand out on the fill, so a dark text colour is wanted. */
    public static boolean shouldTintText(int fillColor, int textColor) {
        return luminance(fillColor) > 0.6 && luminance(textColor) > 0.6;
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }
}
