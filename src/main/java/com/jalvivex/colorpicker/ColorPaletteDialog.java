/*
 * A color-picker dialog whose choices are three-color palettes rather than single colors, and
 * which returns the chosen palette's index to the listener. init stores the groups and keeps a
 * flattened copy in flatColors, so that onSaveInstanceState can save them as one int array.
 * onCreate rebuilds the groups from that array after recreation. onCreateDialog builds the view,
 * fills the palette grid when groups exist, and adds a neutral button that reports -1 for the
 * default palette.
 */
package com.jalvivex.colorpicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import ui.dialog.MaterialAlertDialogBuilder;

import com.android.colorpicker.R;

import java.util.ArrayList;

public class ColorPaletteDialog extends com.android.colorpicker.ColorPickerDialog implements
        ColorPalettePickerSwatch.OnPaletteSelectedListener{
    private int selectedPalette;
    /**
     * Each element is an int[3]; flattenColors and buildColorGroups both assume exactly three
     * entries per group.
     */
    private ArrayList colorGroups;
    protected int[] flatColors;

    private void buildColorGroups() {
        if (flatColors == null)
            return;

        colorGroups = new ArrayList();
        // Walks in steps of three, so a flatColors of length 6 yields two groups: {f[0],f[1],f[2]}
        // and {f[3],f[4],f[5]}. The length must therefore be a multiple of three.
        for (int i=0; i<flatColors.length; i+=3) {
            int[] colors = new int[3];
            colors[0] = flatColors[i];
            colors[1] = flatColors[i+1];
            colors[2] = flatColors[i+2];
            colorGroups.add(colors);
        }
    }

    public static com.android.colorpicker.ColorPickerDialog newInstance(
            int titleResId, ArrayList colorGroups, int selectedColor, int columns, int size) {

        ColorPaletteDialog ret = new ColorPaletteDialog();
        ret.init(titleResId, colorGroups, selectedColor, columns, size);
        return ret;
    }

    private void flattenColors() {
        if (colorGroups == null) {
            return;
        }
        int size = colorGroups.size();
        // Two groups give a six-entry array, filled group by group in order.
        flatColors = new int[size*3];
        int index = 0;
        for (int i=0;i<size; i++) {
            int[] colors = (int[]) colorGroups.get(i);
            for (int j=0; j<3; j++) {
                flatColors[index++] = colors[j];
            }
        }
    }

    public void updatePaletteView() {
        // Update UI
        if (mProgress != null && mPalette != null) {
            mProgress.setVisibility(View.GONE);
            mPalette.setThemeColors(colorGroups);
            mPalette.setCurrentTheme(selectedPalette);
            showPaletteView();
            mPalette.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Groups are saved flattened so they fit one int array; buildColorGroups rebuilds them.
        outState.putIntArray("palette_colors", flatColors);
        outState.putInt("selected_palette", selectedPalette);
    }

    @Override
    public void onColorSelected(int theme) {
        // The listener hears the index before it is stored and before the dialog is dismissed.
        if (mListener != null) {
            mListener.onColorSelected(theme);
        }

        selectedPalette = theme;

        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity= getActivity();
        View view = createView();
        // Without groups the grid is neither initialized nor shown.
        if (colorGroups != null) {
            mPalette.init(mSize,mColumns, this);
            updatePaletteView();
        }
        mAlertDialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(mTitleResId)
                .setView(view)
                .create();

        String defaultText = getString(R.string.set_to_default_palette_colors);
        mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, defaultText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // -1 marks a reset to the default palette colors rather than a palette index.
                ColorPaletteDialog.this.onColorSelected(-1);
            }
        });

        return mAlertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            flatColors = savedInstanceState.getIntArray("palette_colors");
            buildColorGroups();
            selectedPalette = savedInstanceState.getInt("selected_palette");
        }
    }


    public void init(
            int titleResId, ArrayList colorGroups, int selectedPalette,
            int columns, int size) {

        this.colorGroups = colorGroups;
        setArguments(titleResId, columns, size);
        // Flattening after the groups are assigned keeps flatColors matched to them for saving.
        flattenColors();
        this.selectedPalette = selectedPalette;
    }
}
