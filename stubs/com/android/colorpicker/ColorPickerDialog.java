// Stand-in for ColorPickerDialog of the Android colour picker library (com.android.colorpicker), which no registry serves.
package com.android.colorpicker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** A dialog that shows a palette of colours; a tap reports the colour and closes it. */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    protected AlertDialog mAlertDialog;
    protected int mTitleResId;
    protected int[] mColors;
    protected int mSelectedColor;
    protected int mColumns;
    protected int mSize;
    protected ColorPickerPalette mPalette;
    protected ProgressBar mProgress;
    protected ColorPickerSwatch.OnColorSelectedListener mListener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(titleResId, columns, size);
        dialog.setColors(colors, selectedColor);
        return dialog;
    }

    public void setArguments(int titleResId, int columns, int size) {
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putInt("columns", columns);
        args.putInt("size", size);
        setArguments(args);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitleResId = getArguments().getInt("title_id");
            mColumns = getArguments().getInt("columns");
            mSize = getArguments().getInt("size");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("colors")) {
            mColors = savedInstanceState.getIntArray("colors");
            mSelectedColor = savedInstanceState.getInt("selected_color");
        }
    }

    /** The dialog's content: the palette, with a progress bar shown until colours are set. */
    protected View createView() {
        // Builds the layout in code with 16dp padding, where the library inflates its own dialog
        // layout.
        FrameLayout view = new FrameLayout(requireActivity());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        mPalette = new ColorPickerPalette(requireActivity());
        mProgress = new ProgressBar(requireActivity());
        view.addView(mPalette);
        view.addView(mProgress);
        mPalette.setVisibility(View.GONE);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = createView();
        mPalette.init(mSize, mColumns, this);
        if (mColors != null) {
            showPaletteView();
        }
        mAlertDialog = new AlertDialog.Builder(requireActivity()).setTitle(mTitleResId).setView(view).create();
        return mAlertDialog;
    }

    @Override
    public void onColorSelected(int color) {
        // Only the listener set on this dialog hears the colour; the library also tells a target
        // fragment that implements the listener.
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        if (color != mSelectedColor) {
            mSelectedColor = color;
            refreshPalette();
        }
        dismiss();
    }

    public void showPaletteView() {
        if (mProgress != null && mPalette != null) {
            mProgress.setVisibility(View.GONE);
            refreshPalette();
            mPalette.setVisibility(View.VISIBLE);
        }
    }

    public void setColors(int[] colors, int selectedColor) {
        if (mColors != colors || mSelectedColor != selectedColor) {
            mColors = colors;
            mSelectedColor = selectedColor;
            refreshPalette();
        }
    }

    private void refreshPalette() {
        if (mPalette != null) {
            mPalette.drawPalette(mColors, mSelectedColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("colors", mColors);
        outState.putInt("selected_color", mSelectedColor);
    }
}
