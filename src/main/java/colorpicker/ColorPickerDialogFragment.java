/*
 * Shows an alert dialog holding a palette of the COLORS swatches, with the colour from the "color"
 * argument marked. Tapping a swatch stores it, reports it to the colour listener as a
 * positive-button click, then dismisses. The neutral button runs the default-click listener. The
 * setters must be called before the dialog is created, because onCreateDialog reads the label,
 * listeners and title at that point.
 */
package colorpicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.colorpicker.ColorPickerPalette;

/**
 * A palette of colours to pick one from (argument "color": the current one), with a button that
 * goes back to the default colour.
 */
public class ColorPickerDialogFragment extends DialogFragment {
    private static final int[] COLORS = {0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
            0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B,
            0xFF000000, 0xFFFFFFFF};

    /**
     * Holds the "color" argument at first, then the last tapped swatch, so a listener can read
     * getSelectedColor.
     */
    private int selectedColor;
    private int titleResource;
    private String defaultButtonLabel;
    private DialogInterface.OnClickListener colorSelectedListener;
    private DialogInterface.OnClickListener defaultClickListener;
    private DialogInterface.OnCancelListener cancelListener;

    public void setDefaultButtonLabel(String label) {
        defaultButtonLabel = label;
    }

    public void setOnColorSelectedListener(DialogInterface.OnClickListener listener) {
        colorSelectedListener = listener;
    }

    public void setOnDefaultClickListener(DialogInterface.OnClickListener listener) {
        defaultClickListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * Runs only on a real cancel, such as back or a touch outside; the dismiss() after a tap does
     * not reach it.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setTitleResource(int titleResource) {
        this.titleResource = titleResource;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Integer.MIN_VALUE stands in when no colour was passed; requireArguments throws if the
        // fragment has no arguments at all.
        selectedColor = requireArguments().getInt("color", Integer.MIN_VALUE);
        ColorPickerPalette palette = new ColorPickerPalette(requireActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setView(palette)
                .setNeutralButton(defaultButtonLabel, defaultClickListener);
        // A title resource of 0 means none was set, so no title is shown.
        if (titleResource != 0) {
            builder.setTitle(titleResource);
        }
        AlertDialog dialog = builder.create();
        // The dialog is built first because the tap callback needs it for the listener call.
        palette.init(ColorPickerPalette.SIZE_SMALL, 5, color -> {
            // This is set before the listener runs, so getSelectedColor already returns the tapped
            // colour.
            selectedColor = color;
            if (colorSelectedListener != null) {
                colorSelectedListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
            dismiss();
        });
        palette.drawPalette(COLORS, selectedColor);
        return dialog;
    }
}
