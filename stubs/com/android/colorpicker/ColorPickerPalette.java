// Stand-in for ColorPickerPalette of the Android colour picker library (com.android.colorpicker), which no registry serves.
package com.android.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.jalvivex.colorpicker.ColorPalettePickerSwatch;

import java.util.List;

/**
 * A table of swatches, a given number a row: single colours (drawPalette), or, once theme colours
 * are set, colour palettes of three colours each, whose index is reported.
 */
public class ColorPickerPalette extends TableLayout {

    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private ColorPickerSwatch.OnColorSelectedListener listener;
    private int swatchLength;
    private int margin;
    private int columns;
    private List themeColors;
    private int currentTheme;

    public ColorPickerPalette(Context context) {
        super(context);
    }

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
        this.columns = columns;
        this.listener = listener;
        float density = getResources().getDisplayMetrics().density;
        swatchLength = (int) ((size == SIZE_LARGE ? 64 : 48) * density);
        margin = (int) ((size == SIZE_LARGE ? 8 : 4) * density);
    }

    public void setThemeColors(List themeColors) {
        this.themeColors = themeColors;
    }

    public void setCurrentTheme(int currentTheme) {
        this.currentTheme = currentTheme;
    }

    public void drawPalette(int[] colors, int selectedColor) {
        removeAllViews();
        int count = themeColors != null ? themeColors.size() : colors == null ? 0 : colors.length;
        TableRow row = null;
        for (int i = 0; i < count; i++) {
            if (i % columns == 0) {
                row = new TableRow(getContext());
                addView(row);
            }
            View swatch;
            if (themeColors != null) {
                ColorPalettePickerSwatch palette = new ColorPalettePickerSwatch(getContext(), 0,
                        i == currentTheme, (ColorPalettePickerSwatch.OnPaletteSelectedListener) listener::onColorSelected);
                palette.setTheme(i);
                palette.setColors((int[]) themeColors.get(i));
                swatch = palette;
            } else {
                swatch = new ColorPickerSwatch(getContext(), colors[i], colors[i] == selectedColor, listener);
            }
            TableRow.LayoutParams params = new TableRow.LayoutParams(swatchLength, swatchLength);
            params.setMargins(margin, margin, margin, margin);
            // Swatches run left to right on every row, with no blank fillers in a short last row
            // and no content descriptions, whereas the library reverses alternate rows, pads the
            // last row and labels each swatch for accessibility.
            row.addView(swatch, params);
        }
    }
}
