/*
 * Extends the colorpicker library's palette dialog with two modes, chosen by whether the arguments
 * hold a "color" key. In calendar mode the base builds the dialog, and a tap writes an opaque
 * colour to that calendar's row in the provider before the base handles the tap. In pick mode,
 * onCreate and onCreateDialog set up a four-column small palette in the app's own AlertDialog.
 * There a tap only moves mSelectedColor, which the caller's button listeners read through
 * getSelectedColor.
 */
package colorpicker;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.colorpicker.ColorPickerPalette;
import com.android.colorpicker.ColorPickerSwatch;
import com.jalvivex.vera.calendarplus.library.R;

/**
 * The app's colour picker. Made by newInstance(calendarId, tablet) it picks a calendar's colour:
 * a tap stores the colour in that calendar (none for id -1), reports it and closes. Made with the
 * "color" argument and the button listeners it picks any colour: a tap only selects, the
 * buttons decide, and getSelectedColor tells the choice.
 */
public class ColorPickerDialog extends com.android.colorpicker.ColorPickerDialog {

    public interface OnColorSelectedListener extends ColorPickerSwatch.OnColorSelectedListener {
    }

    /** The colours offered, as stored. */
    static final int[] COLORS = {
            0xFFD50000, 0xFFE67C73, 0xFFF4511E, 0xFFF6BF26, 0xFF33B679, 0xFF0B8043,
            0xFF039BE5, 0xFF3F51B5, 0xFF7986CB, 0xFF8E24AA, 0xFF616161, 0xFF795548};

    /**
     * -1 means no calendar, so a tap writes nothing.
     */
    private long calendarId = -1;
    /**
     * When set, the provider update uses this context instead of the fragment's own.
     */
    private Context context;
    private int titleResId = R.string.calendar_color_picker_dialog_title;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener neutralListener;
    private CharSequence neutralText;

    /**
     * The palette has four columns. setColors(COLORS, 0) selects 0, which matches none of the
     * opaque COLORS, so no swatch starts checked.
     */
    public static ColorPickerDialog newInstance(long calendarId, boolean isTablet) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(R.string.calendar_color_picker_dialog_title, 4,
                isTablet ? ColorPickerPalette.SIZE_LARGE : ColorPickerPalette.SIZE_SMALL);
        dialog.setCalendarId(calendarId);
        dialog.setColors(COLORS, 0);
        return dialog;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
    }

    public void setNeutralListener(DialogInterface.OnClickListener listener) {
        neutralListener = listener;
    }

    public void setNeutralText(CharSequence text) {
        neutralText = text;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    /** The colour as the calendar stores it: opaque. */
    public int toStoredColor(int color) {
        // For example, 0x00336699 becomes 0xFF336699. The colours in COLORS already have full
        // alpha and pass through unchanged.
        return color | 0xFF000000;
    }

    private boolean picksAnyColor() {
        return getArguments() != null && getArguments().containsKey("color");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (picksAnyColor()) {
            mColumns = 4;
            mSize = ColorPickerPalette.SIZE_SMALL;
            // This runs only on first creation, so a recreated dialog keeps the selection it had
            // instead of going back to the argument.
            if (savedInstanceState == null) {
                setColors(COLORS, getArguments().getInt("color"));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (!picksAnyColor()) {
            return super.onCreateDialog(savedInstanceState);
        }
        // The palette is filled before the builder takes the view, so the dialog opens with its
        // swatches drawn.
        View view = createView();
        mPalette.init(mSize, mColumns, this);
        showPaletteView();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setTitle(titleResId).setView(view)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, negativeListener);
        // Without neutral text the dialog has only OK and Cancel.
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        mAlertDialog = builder.create();
        return mAlertDialog;
    }

    @Override
    public void onColorSelected(int color) {
        if (picksAnyColor()) {
            // Redraws the same colours with the tapped one checked. The dialog stays open and no
            // listener is told.
            setColors(mColors, color);
            return;
        }
        if (calendarId != -1) {
            ContentValues values = new ContentValues();
            values.put(Calendars.CALENDAR_COLOR, toStoredColor(color));
            Context ctx = context != null ? context : requireContext();
            ctx.getContentResolver().update(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId),
                    values, null, null);
        }
        // The base then reports the colour and closes, in calendar mode whether or not a row was
        // written.
        super.onColorSelected(color);
    }
}
