/*
 * Builds nine colour tables, one entry for each theme index from 0 to 51, by asking the app's
 * palette for each role. The tables are filled once, when the object is first accessed, and are
 * indexed by theme number.
 */
package themes

import app.theme.ThemeColors as Palette

/** The month-by-week widget's colour themes, one entry a theme, taken from the app's palette. */
object ThemeColors {
    /**
     * The range holds 52 indices. todayColors and headerColors share the accent colour, and
     * eventTextColors and todayTextColors share the contrast colour.
     */
    private val themes = 0 until 52

    @JvmField val todayColors = themes.map { Palette.getAccentColor(it) }.toIntArray()
    @JvmField val backgroundColors = themes.map { Palette.getTintColor(it) }.toIntArray()
    @JvmField val headerColors = themes.map { Palette.getAccentColor(it) }.toIntArray()
    @JvmField val dateTextColors = themes.map { Palette.getTextShade(it) }.toIntArray()
    @JvmField val weekendTextColors = themes.map { Palette.getLightShade(it) }.toIntArray()
    @JvmField val gridColors = themes.map { Palette.getShadeColor(it) }.toIntArray()
    @JvmField val eventColors = themes.map { Palette.getIndicatorColor(it) }.toIntArray()
    @JvmField val eventTextColors = themes.map { Palette.getContrastColor(it) }.toIntArray()
    @JvmField val todayTextColors = themes.map { Palette.getContrastColor(it) }.toIntArray()
}
