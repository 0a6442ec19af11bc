package app.palette;

/**
 * The header colours a widget can take; the first is the plain white header that a print's theme
 * uses.
 */
public final class ColorPalette {
    public static final int[] colors = {0xFFFFFFFF};
}
