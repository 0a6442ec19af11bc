/*
 * A palette swatch that shows three colors through a ColorPalette view plus a checkmark, and
 * reports a stored theme index rather than a color when clicked. Callers set the index with
 * setTheme and the colors with setColors after construction; until setTheme is called, a click
 * reports 0.
 */
package com.jalvivex.colorpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.android.colorpicker.ColorPickerSwatch;
import com.android.colorpicker.R;

public class ColorPalettePickerSwatch extends ColorPickerSwatch{
    private OnPaletteSelectedListener listener;
    private ImageView checkmark;
    private ColorPalette palette;
    private int color;
    private int theme;

    public ColorPalettePickerSwatch(Context context, int color, boolean checked, OnPaletteSelectedListener listener) {
        // A null listener is passed up; clicks are wired below to this class's onClick and its own
        // listener instead.
        super(context, color, checked, null);
        this.color = color;
        this.listener = listener;
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflates the palette layout into this view; the two findViewById lookups after it depend
        // on this.
        mInflater.inflate(R.layout.color_palette_picker_swatch, this);
        palette =  findViewById(R.id.color_palette);
        checkmark = findViewById(R.id.color_palette_picker_checkmark);
        setColor(color);
        setChecked(checked);
        setOnClickListener(this);
    }

  // A single color is ignored; the palette colors are set through setColors.
  @Override
  protected void setColor(int color) {

    }

    private void setChecked(boolean checked) {
        if(checked) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.GONE);
        }
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }
    /**
     * Handle a click on one of the color swatches.
     *
     * @param v
     */
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(theme);
        }
    }

    public void setColors(int[] colors) {
        // If the layout lacks the palette view, this is a no-op.
        if (palette != null) {
            palette.setColors(colors);
        }
    }

    public interface OnPaletteSelectedListener {
        void onColorSelected(int theme);
    }
}
