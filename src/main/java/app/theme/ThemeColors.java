/*
 * Supplies colors and theme style resource ids, chosen by a palette index or a color-role type.
 * Static int tables hold fixed colors, read by palette index without bounds checks. The
 * Context-taking methods resolve Material theme attributes through resolveThemeValue and
 * resolveThemeColor. Several of them branch on AppUtils.getPaletteTheme returning -1 and on
 * whether the context is an Activity, and pick a different attribute when neither a fixed palette
 * nor an Activity theme applies. The style methods map indices 0 to 15 onto numbered style
 * resources and send any other index to a default; resolvePaletteTriplet does the same for
 * three-color palettes.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.jalvivex.calendar.common.R;

import palette.PaletteIds;
import com.google.android.material.elevation.SurfaceColors;

import java.util.ArrayList;
import java.util.List;

public abstract class ThemeColors {
    /**
     * Fixed accent colors, one per palette index, read directly by getAccentColor; an index
     * outside the array throws ArrayIndexOutOfBoundsException.
     */
    private static int[] accentColors = new int[]{-10453621, -10453621, -13211507, -5815990, -16497473, -10197595, -10994130, -15126949, -16511986, -4269819, -5987137, -6072211, -8344105, -945381, -14221055, -16513521, -9100493, -14739903, -9671820, -10927290, -11391371, -15001308, -2815149, -4008998, -8951036, -14930856, -4515548, -16761485, -10732218, -11150912, -9270109, -16318450, -4374907, -8681161, -2663578, -10999264, -16514292, -6077347, -14412530, -15728628, -965541, -3826469, -16773847, -1774606, -15453604, -7416844, -10837118, -2037520, -2499368, -4310203, -4292000, -11633753};
    /**
     * Holds only -1 and -16777216, opaque white and opaque black as ARGB ints, per palette index.
     * getContrastValue reads it, and so does getIconColor for type 0.
     */
    private static int[] contrastColors = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -16777216, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -16777216, -1, -1, -1, -1, -1, -16777216, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -1, -16777216, -1, -16777216, -16777216, -16777216, -16777216, -1, -16777216, -1};
    /**
     * Black at index 0 and white at index 1; getContrastColor clamps larger indices to the last
     * entry.
     */
    private static int[] blackWhitePair = new int[]{-16777216, -1};
    /**
     * Black-or-white text color per palette index, read through getTextShade and by
     * getOnSurfaceColor for type 0.
     */
    private static int[] textColors = new int[]{-16777216, -1, -1, -1, -1, -16777216, -16777216, -16777216, -1, -16777216, -1, -1, -16777216, -16777216, -1, -1, -1, -16777216, -1, -1, -1, -1, -16777216, -1, -16777216, -1, -16777216, -1, -16777216, -16777216, -1, -1, -1, -16777216, -1, -1, -1, -1, -16777216, -16777216, -1, -1, -16777216, -1, -16777216, -1, -16777216, -1, -1, -1, -1, -1};
    /**
     * Holds only black or white per index, whatever the getter names suggest. getLightShade reads
     * it, and so do getBackgroundColor and getSurfaceVariant for type 0.
     */
    private static int[] surfaceColors = new int[]{-16777216, -1, -16777216, -1, -16777216, -1, -16777216, -1, -1, -16777216, -16777216, -1, -16777216, -16777216, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -16777216, -16777216, -1, -16777216, -16777216, -16777216, -16777216, -1, -16777216, -16777216, -16777216, -1, -1, -16777216, -1, -1, -1, -16777216, -16777216, -1, -1, -16777216, -16777216, -16777216, -1, -1, -16777216, -16777216, -16777216};
    /**
     * Per-index colors returned only by getShadeColor.
     */
    private static int[] shadeColors = new int[]{-1, -13290187, -4039419, -11126728, -5794188, -792213, -4220785, -876284, -5990514, -2378534, -7828410, -759218, -4219526, -797536, -9027838, -4112323, -7447523, -4472939, -14604764, -11133416, -9351619, -12635598, -4602874, -14212060, -856863, -7709351, -5260580, -4172224, -1575458, -11674707, -7385338, -7721982, -7515106, -730687, -4214880, -7038554, -13094592, -13952706, -857111, -2439508, -1034715, -9430267, -4415091, -9347506, -728143, -10859188, -544392, -7728114, -7657441, -4313045, -9158357, -5795713};
    /**
     * Per-index colors returned only by getDarkShade.
     */
    private static int[] darkShadeColors = new int[]{-1, -14606047, -799483, -14145754, -1183143, -9865818, -925482, -16747457, -4288413, -7100410, -857363, -10728846, -16073312, -7376549, -9306089, -16566978, -16500573, -16703118, -13750210, -14606297, -16644081, -9152195, -723980, -920590, -730733, -12494535, -8946520, -1191568, -10713459, -3672340, -9191180, -1127283, -2778323, -9735114, -14470052, -4296622, -3487785, -15923954, -12637667, -11445423, -2505807, -2109199, -15627125, -11373765, -11298599, -1774606, -8857940, -11427111, -6576313, -1017451, -2641771, -2978021};
    /**
     * Per-index colors returned only by getTintColor.
     */
    private static int[] tintColors = new int[]{-1, -13619152, -947964, -9794942, -16415502, -1025993, -10922123, -14850650, -11379882, -2192144, -15326374, -751797, -2827095, -4181171, -2511830, -16608091, -16436594, -16480552, -11245681, -905464, -11380449, -2303546, -8237913, -8281177, -9419772, -724303, -1151871, -16222044, -6701142, -15699888, -1642509, -2665468, -15589568, -2674943, -935352, -868221, -725647, -2802628, -7445944, -1071289, -7035821, -5866748, -963255, -8084396, -5948869, -13464150, -4348120, -11288336, -2789328, -5927289, -14336165, -4869186};
    /**
     * Per-index colors returned only by getIndicatorColor.
     */
    private static int[] indicatorColors = new int[]{-1118482, -12434878, -745723, -6063065, -16076815, -882128, -5527873, -9264448, -15523290, -2448678, -14011305, -806822, -1314070, -2727537, -2566781, -5792621, -16499316, -16405293, -7235138, -7524573, -6064547, -4865612, -5733695, -10986922, -12436991, -790582, -1011035, -14757930, -3615030, -16637156, -793402, -1012941, -15194537, -1007988, -4355516, -925999, -7698940, -7525034, -7572382, -7572153, -10128565, -790826, -887701, -8287633, -2528500, -7698813, -9420025, -4594189, -877237, -790029, -11570546, -2895654};
    /**
     * Black-or-white per index, read through getIconShade; getIconColor reads contrastColors
     * instead, not this table.
     */
    private static int[] iconColors = new int[]{-16777216, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -16777216, -1, -16777216, -1, -1, -1, -1, -1, -1, -16777216, -1, -16777216, -1, -16777216, -1, -1, -16777216, -1, -16777216, -1, -1, -1, -16777216, -16777216, -16777216, -1, -1, -16777216, -16777216, -16777216, -1, -1, -1, -1, -16777216, -1, -1, -16777216, -1, -16777216};

    /**
     * Like the other single-table getters, indexes the array directly, so callers must pass an
     * index within its range.
     */
    public static int getDarkShade(int i) {
        return darkShadeColors[i];
    }

    public static int getLightShade(int i) {
        return surfaceColors[i];
    }

    public static int getIconShade(int i) {
        return iconColors[i];
    }

    /**
     * True when the dark bool resource and the colorOnError comparison agree, meaning both are
     * true or both are false. getAccentColorPrimary uses this result to choose between
     * colorPrimary and colorPrimaryInverse.
     */
    private static boolean isDarkThemeActive(Context context) {
        return context.getResources().getBoolean(R.bool.dark) == (resolveThemeColor(context, com.google.android.material.R.attr.colorOnError) == -10480624);
    }

    /**
     * Color literals stored inline in the theme come straight from data. Any other type is treated
     * as naming a color resource, which ContextCompat.getColor loads.
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = resolveThemeValue(context, attr);
        int resId = value.resourceId;
        // resourceId is 0 when the resolved value carried no resource reference, so data is used
        // as the id instead.
        if (resId == 0) {
            resId = value.data;
        }
        int type = value.type;
        // color literal types (TYPE_FIRST_COLOR_INT..TYPE_LAST_COLOR_INT)
        if (type >= 28 && type <= 31) {
            return value.data;
        }
        return ContextCompat.getColor(context, resId);
    }

    /**
     * Allocates a fresh TypedValue on each call and passes resolveRefs as true, so references
     * through other attributes or resources are followed to their final value.
     */
    public static TypedValue resolveThemeValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    public static void applyStatusBarColor(Context context) {
        // Does nothing unless SdkVersion allows status bar colors and the context is an Activity;
        // that Activity's window then takes Material's SURFACE_2 tonal color.
        if (SdkVersion.supportsStatusBarColor() && (context instanceof Activity)) {
            ((Activity) context).getWindow().setStatusBarColor(SurfaceColors.SURFACE_2.getColor(context));
        }
    }

    /**
     * Delegates to getColorPrimary, so both return colorPrimary from the context's theme.
     */
    public static int getPrimaryColor(Context context) {
        return getColorPrimary(context);
    }

    /**
     * Builds one int[3] per entry of PaletteIds.ids, in the same order. Each id value, not the
     * loop index, goes to resolvePaletteTriplet, and the raw List holds those int arrays.
     */
    public static List getPaletteColors(Context context) {
        List arrayList = new ArrayList();
        for (int i = 0; i < PaletteIds.ids.length; i++) {
            arrayList.add(resolvePaletteTriplet(context, PaletteIds.ids[i]));
        }
        return arrayList;
    }

    /**
     * Clamps the index: 0 gives black, while 1 and any larger index give white, the last entry. A
     * negative index still throws.
     */
    public static int getContrastColor(int index) {
        int[] colors = blackWhitePair;
        if (index < colors.length) {
            return colors[index];
        }
        return colors[colors.length - 1];
    }

    public static int getShadeColor(int i) {
        return shadeColors[i];
    }

    public static int getTextShade(int i) {
        return textColors[i];
    }

    /**
     * Type 0 reads surfaceColors at palette index i. Types 1 and 6 give white, and every other
     * type gives black, with i ignored. getSurfaceVariant returns the same value for every input.
     */
    public static int getBackgroundColor(int type, int i) {
        if (type == 0) {
            return getLightShade(i);
        }
        if (type == 1 || type == 6) {
            return -1;
        }
        return -16777216;
    }

    /**
     * Type 0 reads textColors at i. Types 1, 2, 4 and 5 give white; any other type gives black.
     */
    public static int getOnSurfaceColor(int type, int i) {
        if (type == 0) {
            return getTextShade(i);
        }
        if (type == 1 || type == 2 || type == 4 || type == 5) {
            return -1;
        }
        return -16777216;
    }

    public static int getSurfaceVariant(int type, int i) {
        if (type == 0) {
            return getLightShade(i);
        }
        if (type == 1 || type == 6) {
            return -1;
        }
        return -16777216;
    }

    /**
     * Type 0 goes through getContrastColor, so i selects from the clamped two-entry pair rather
     * than a palette table. Types 1 and 6 give white; the rest give black.
     */
    public static int getOutlineColor(int type, int i) {
        if (type == 0) {
            return getContrastColor(i);
        }
        if (type == 1 || type == 6) {
            return -1;
        }
        return -16777216;
    }

    /**
     * Type 0 reads contrastColors, not iconColors. Types 2, 3 and 8 give white; the rest give
     * black.
     */
    public static int getIconColor(int type, int i) {
        if (type == 0) {
            return getContrastValue(i);
        }
        if (type == 8 || type == 2 || type == 3) {
            return -1;
        }
        return -16777216;
    }

    public static int getAccentColor(int i) {
        return accentColors[i];
    }

    public static int getContrastValue(int i) {
        return contrastColors[i];
    }

    /**
     * Indices 0 to 15 select the numbered theme. Any other value, negative or above 15, falls to
     * the dynamic-colors default style.
     */
    public static int getThemeStyle(int index) {
        switch (index) {
            case 0:
                return R.style.AppTheme0;
            case 1:
                return R.style.AppTheme1;
            case 2:
                return R.style.AppTheme2;
            case 3:
                return R.style.AppTheme3;
            case 4:
                return R.style.AppTheme4;
            case 5:
                return R.style.AppTheme5;
            case 6:
                return R.style.AppTheme6;
            case 7:
                return R.style.AppTheme7;
            case 8:
                return R.style.AppTheme8;
            case 9:
                return R.style.AppTheme9;
            case 10:
                return R.style.AppTheme10;
            case 11:
                return R.style.AppTheme11;
            case 12:
                return R.style.AppTheme12;
            case 13:
                return R.style.AppTheme13;
            case 14:
                return R.style.AppTheme14;
            case 15:
                return R.style.AppTheme15;
            default:
                return R.style.AppTheme_DynamicColors_Default;
        }
    }

    /**
     * Same 0 to 15 range; an index outside it gets the unnumbered bottom sheet style.
     */
    public static int getBottomSheetStyle(int index) {
        switch (index) {
            case 0:
                return R.style.AppTheme_NoActionBar_BottomSheet0;
            case 1:
                return R.style.AppTheme_NoActionBar_BottomSheet1;
            case 2:
                return R.style.AppTheme_NoActionBar_BottomSheet2;
            case 3:
                return R.style.AppTheme_NoActionBar_BottomSheet3;
            case 4:
                return R.style.AppTheme_NoActionBar_BottomSheet4;
            case 5:
                return R.style.AppTheme_NoActionBar_BottomSheet5;
            case 6:
                return R.style.AppTheme_NoActionBar_BottomSheet6;
            case 7:
                return R.style.AppTheme_NoActionBar_BottomSheet7;
            case 8:
                return R.style.AppTheme_NoActionBar_BottomSheet8;
            case 9:
                return R.style.AppTheme_NoActionBar_BottomSheet9;
            case 10:
                return R.style.AppTheme_NoActionBar_BottomSheet10;
            case 11:
                return R.style.AppTheme_NoActionBar_BottomSheet11;
            case 12:
                return R.style.AppTheme_NoActionBar_BottomSheet12;
            case 13:
                return R.style.AppTheme_NoActionBar_BottomSheet13;
            case 14:
                return R.style.AppTheme_NoActionBar_BottomSheet14;
            case 15:
                return R.style.AppTheme_NoActionBar_BottomSheet15;
            default:
                return R.style.AppTheme_NoActionBar_BottomSheet;
        }
    }

    /**
     * Same 0 to 15 range; an index outside it gets the dynamic-colors dialog style, not a numbered
     * palette dialog.
     */
    public static int getDialogStyle(int index) {
        switch (index) {
            case 0:
                return R.style.PaletteTheme_Dialog0;
            case 1:
                return R.style.PaletteTheme_Dialog1;
            case 2:
                return R.style.PaletteTheme_Dialog2;
            case 3:
                return R.style.PaletteTheme_Dialog3;
            case 4:
                return R.style.PaletteTheme_Dialog4;
            case 5:
                return R.style.PaletteTheme_Dialog5;
            case 6:
                return R.style.PaletteTheme_Dialog6;
            case 7:
                return R.style.PaletteTheme_Dialog7;
            case 8:
                return R.style.PaletteTheme_Dialog8;
            case 9:
                return R.style.PaletteTheme_Dialog9;
            case 10:
                return R.style.PaletteTheme_Dialog10;
            case 11:
                return R.style.PaletteTheme_Dialog11;
            case 12:
                return R.style.PaletteTheme_Dialog12;
            case 13:
                return R.style.PaletteTheme_Dialog13;
            case 14:
                return R.style.PaletteTheme_Dialog14;
            case 15:
                return R.style.PaletteTheme_Dialog15;
            default:
                return R.style.AppTheme_DynamicColors_Default_Dialog;
        }
    }

    /**
     * Same 0 to 15 range; an index outside it gets the unnumbered no-action-bar style.
     */
    public static int getNoActionBarStyle(int index) {
        switch (index) {
            case 0:
                return R.style.AppTheme_NoActionBar0;
            case 1:
                return R.style.AppTheme_NoActionBar1;
            case 2:
                return R.style.AppTheme_NoActionBar2;
            case 3:
                return R.style.AppTheme_NoActionBar3;
            case 4:
                return R.style.AppTheme_NoActionBar4;
            case 5:
                return R.style.AppTheme_NoActionBar5;
            case 6:
                return R.style.AppTheme_NoActionBar6;
            case 7:
                return R.style.AppTheme_NoActionBar7;
            case 8:
                return R.style.AppTheme_NoActionBar8;
            case 9:
                return R.style.AppTheme_NoActionBar9;
            case 10:
                return R.style.AppTheme_NoActionBar10;
            case 11:
                return R.style.AppTheme_NoActionBar11;
            case 12:
                return R.style.AppTheme_NoActionBar12;
            case 13:
                return R.style.AppTheme_NoActionBar13;
            case 14:
                return R.style.AppTheme_NoActionBar14;
            case 15:
                return R.style.AppTheme_NoActionBar15;
            default:
                return R.style.AppTheme_NoActionBar;
        }
    }

    /**
     * Same 0 to 15 range; an index outside it gets the unnumbered wallpaper style.
     */
    public static int getWallpaperStyle(int index) {
        switch (index) {
            case 0:
                return R.style.AppTheme_NoActionBar_WallPaper0;
            case 1:
                return R.style.AppTheme_NoActionBar_WallPaper1;
            case 2:
                return R.style.AppTheme_NoActionBar_WallPaper2;
            case 3:
                return R.style.AppTheme_NoActionBar_WallPaper3;
            case 4:
                return R.style.AppTheme_NoActionBar_WallPaper4;
            case 5:
                return R.style.AppTheme_NoActionBar_WallPaper5;
            case 6:
                return R.style.AppTheme_NoActionBar_WallPaper6;
            case 7:
                return R.style.AppTheme_NoActionBar_WallPaper7;
            case 8:
                return R.style.AppTheme_NoActionBar_WallPaper8;
            case 9:
                return R.style.AppTheme_NoActionBar_WallPaper9;
            case 10:
                return R.style.AppTheme_NoActionBar_WallPaper10;
            case 11:
                return R.style.AppTheme_NoActionBar_WallPaper11;
            case 12:
                return R.style.AppTheme_NoActionBar_WallPaper12;
            case 13:
                return R.style.AppTheme_NoActionBar_WallPaper13;
            case 14:
                return R.style.AppTheme_NoActionBar_WallPaper14;
            case 15:
                return R.style.AppTheme_NoActionBar_WallPaper15;
            default:
                return R.style.AppTheme_NoActionBar_WallPaper;
        }
    }

    /**
     * Resolves from the context's own theme, so a non-Activity context reports whatever theme it
     * carries.
     */
    public static int getColorPrimary(Context context) {
        return resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary);
    }

    /**
     * With a fixed palette, or with an Activity context, returns colorPrimaryContainer. Other
     * contexts choose by two flags: the dark bool resource and whether colorOnError matches a
     * fixed value.
     */
    public static int getPrimaryContainerColor(Context context) {
        int curVal;
        if (AppUtils.getPaletteTheme(context) == -1) {
            if (context instanceof Activity) {
                curVal = resolveThemeColor(context, com.google.android.material.R.attr.colorPrimaryContainer);
            } else {
                // Four outcomes follow from the two flags. Dark and matching gives
                // colorPrimaryContainer. Dark and not matching gives colorPrimary. Not dark and
                // matching gives colorOnPrimaryContainer. Not dark and not matching gives
                // colorPrimaryContainer.
                boolean isDarkTheme = resolveThemeColor(context, com.google.android.material.R.attr.colorOnError) == -10480624;
                boolean isDarkMode = context.getResources().getBoolean(R.bool.dark);
                if (isDarkMode) {
                    curVal = isDarkTheme ? resolveThemeColor(context, com.google.android.material.R.attr.colorPrimaryContainer) : resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary);
                } else {
                    curVal = isDarkTheme ? resolveThemeColor(context, com.google.android.material.R.attr.colorOnPrimaryContainer) : resolveThemeColor(context, com.google.android.material.R.attr.colorPrimaryContainer);
                }
            }
        } else {
            curVal = resolveThemeColor(context, com.google.android.material.R.attr.colorPrimaryContainer);
        }
        return curVal;
    }

    public static int getTintColor(int i) {
        return tintColors[i];
    }

    public static int getTextColorPrimary(Context context) {
        // Passes a raw framework attribute id, so the result is whatever color the context's theme
        // assigns to that attribute.
        return resolveThemeColor(context, 16842806);
    }

    public static int getIndicatorColor(int index) {
        return indicatorColors[index];
    }

    /**
     * Returns a color, not a size: Material's surface color for an elevation of 2.0f in the
     * context's theme.
     */
    public static int getSpacingSmall(Context context) {
        return SurfaceColors.getColorForElevation(context, 2.0f);
    }

    /**
     * Same as getSpacingSmall, but for an elevation of 5.0f.
     */
    public static int getSpacingLarge(Context context) {
        return SurfaceColors.getColorForElevation(context, 5.0f);
    }

    /**
     * A fixed palette or an Activity context returns colorPrimary. For other contexts,
     * isDarkThemeActive picks colorPrimary when its two flags agree and colorPrimaryInverse when
     * they differ.
     */
    public static int getAccentColorPrimary(Context context) {
        int curVal;
        int paletteTheme = AppUtils.getPaletteTheme(context);
        if (paletteTheme != -1) {
            return resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary);
        }
        if (context instanceof Activity) {
            curVal = resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary);
        } else if (isDarkThemeActive(context)) {
            curVal = resolveThemeColor(context, com.google.android.material.R.attr.colorPrimary);
        } else {
            curVal = resolveThemeColor(context, com.google.android.material.R.attr.colorPrimaryInverse);
        }
        return curVal;
    }

    /**
     * Returns primary, secondary and tertiary colors, in that order, from the numbered color
     * resources for index 0 to 15. Colors are read through the single-argument Resources.getColor,
     * which applies no theme.
     */
    public static int[] resolvePaletteTriplet(Context context, int index) {
        int[] result = new int[3];
        Resources res = context.getResources();
        switch (index) {
            case 0:
                result[0] = res.getColor(R.color.colorPrimary_0);
                result[1] = res.getColor(R.color.colorSecondary_0);
                result[2] = res.getColor(R.color.colorTertiary_0);
                break;
            case 1:
                result[0] = res.getColor(R.color.colorPrimary_1);
                result[1] = res.getColor(R.color.colorSecondary_1);
                result[2] = res.getColor(R.color.colorTertiary_1);
                break;
            case 2:
                result[0] = res.getColor(R.color.colorPrimary_2);
                result[1] = res.getColor(R.color.colorSecondary_2);
                result[2] = res.getColor(R.color.colorTertiary_2);
                break;
            case 3:
                result[0] = res.getColor(R.color.colorPrimary_3);
                result[1] = res.getColor(R.color.colorSecondary_3);
                result[2] = res.getColor(R.color.colorTertiary_3);
                break;
            case 4:
                result[0] = res.getColor(R.color.colorPrimary_4);
                result[1] = res.getColor(R.color.colorSecondary_4);
                result[2] = res.getColor(R.color.colorTertiary_4);
                break;
            case 5:
                result[0] = res.getColor(R.color.colorPrimary_5);
                result[1] = res.getColor(R.color.colorSecondary_5);
                result[2] = res.getColor(R.color.colorTertiary_5);
                break;
            case 6:
                result[0] = res.getColor(R.color.colorPrimary_6);
                result[1] = res.getColor(R.color.colorSecondary_6);
                result[2] = res.getColor(R.color.colorTertiary_6);
                break;
            case 7:
                result[0] = res.getColor(R.color.colorPrimary_7);
                result[1] = res.getColor(R.color.colorSecondary_7);
                result[2] = res.getColor(R.color.colorTertiary_7);
                break;
            case 8:
                result[0] = res.getColor(R.color.colorPrimary_8);
                result[1] = res.getColor(R.color.colorSecondary_8);
                result[2] = res.getColor(R.color.colorTertiary_8);
                break;
            case 9:
                result[0] = res.getColor(R.color.colorPrimary_9);
                result[1] = res.getColor(R.color.colorSecondary_9);
                result[2] = res.getColor(R.color.colorTertiary_9);
                break;
            case 10:
                result[0] = res.getColor(R.color.colorPrimary_10);
                result[1] = res.getColor(R.color.colorSecondary_10);
                result[2] = res.getColor(R.color.colorTertiary_10);
                break;
            case 11:
                result[0] = res.getColor(R.color.colorPrimary_11);
                result[1] = res.getColor(R.color.colorSecondary_11);
                result[2] = res.getColor(R.color.colorTertiary_11);
                break;
            case 12:
                result[0] = res.getColor(R.color.colorPrimary_12);
                result[1] = res.getColor(R.color.colorSecondary_12);
                result[2] = res.getColor(R.color.colorTertiary_12);
                break;
            case 13:
                result[0] = res.getColor(R.color.colorPrimary_13);
                result[1] = res.getColor(R.color.colorSecondary_13);
                result[2] = res.getColor(R.color.colorTertiary_13);
                break;
            case 14:
                result[0] = res.getColor(R.color.colorPrimary_14);
                result[1] = res.getColor(R.color.colorSecondary_14);
                result[2] = res.getColor(R.color.colorTertiary_14);
                break;
            case 15:
                result[0] = res.getColor(R.color.colorPrimary_15);
                result[1] = res.getColor(R.color.colorSecondary_15);
                result[2] = res.getColor(R.color.colorTertiary_15);
                break;
            default:
                // Any other index uses the system accent1 to accent3 palettes where
                // SdkVersion.supportsDynamicColors() allows. It takes tone 200 when the dark bool
                // is set and tone 600 otherwise, or the default color resources when dynamic
                // colors are not supported.
                if (SdkVersion.supportsDynamicColors()) {
                    boolean isDarkMode = res.getBoolean(R.bool.dark);
                    if (isDarkMode) {
                        result[0] = res.getColor(android.R.color.system_accent1_200);
                        result[1] = res.getColor(android.R.color.system_accent2_200);
                        result[2] = res.getColor(android.R.color.system_accent3_200);
                    } else {
                        result[0] = res.getColor(android.R.color.system_accent1_600);
                        result[1] = res.getColor(android.R.color.system_accent2_600);
                        result[2] = res.getColor(android.R.color.system_accent3_600);
                    }
                } else {
                    result[0] = res.getColor(R.color.colorPrimary_default);
                    result[1] = res.getColor(R.color.colorSecondary_default);
                    result[2] = res.getColor(R.color.colorTertiary_default);
                }
                break;
        }
        return result;
    }
}
