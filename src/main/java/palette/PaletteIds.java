package palette;

/**
 * The colour palettes offered in the settings, by index into ThemeColors.resolvePaletteTriplet.
 */
public abstract class PaletteIds {

    public static final int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
}
