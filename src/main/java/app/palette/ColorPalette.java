package app.palette;

/**
 * The header colours a widget can take; the first is the widgets' default blue-grey header (the
 * first accent colour), which a print's theme uses under its white title.
 */
public final class ColorPalette {
    public static final int[] colors = {0xFF607D8B};
}
