/*
 * Shows the phone's calendars, ordered by id, as a checkable list in an AlertDialog. Each tap is
 * written straight to the calendar provider as that calendar's visible flag, so OK only closes the
 * dialog. The ids, names and flags are read once into parallel lists that share the adapter's row
 * order. Whichever way the dialog is closed, onDismiss tells the listener afterwards.
 */
package chooser;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's calendars, listed in the given row layout with the widget's theme, each checked when it
 * is visible; a tap toggles its visible flag in the provider. The screen is told when the list is closed.
 */
public class CalendarChooserFragment extends DialogFragment {

    public interface OnDismissListener {
        void onDismiss();
    }

    private int rowLayout;
    private int style;
    private OnDismissListener onDismissListener;

    public CalendarChooserFragment() {
    }

    public CalendarChooserFragment(int rowLayout, boolean isFromWidget) {
        this.rowLayout = rowLayout;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Long> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Boolean> visible = new ArrayList<>();
        try (Cursor cursor = requireContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.VISIBLE}, null, null,
                CalendarContract.Calendars._ID)) {
            // A null cursor leaves the lists empty, and the dialog shows no rows.
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1));
                visible.add(cursor.getInt(2) == 1);
            }
        }
        // The adapter gets no click listener of its own. Taps are handled on the ListView below,
        // which create() has already built.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setAdapter(new ArrayAdapter<>(requireContext(), rowLayout, android.R.id.text1, names), null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        ListView list = dialog.getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The dialog sets its adapter when shown, which clears the checks: they are set after.
        dialog.setOnShowListener(shown -> {
            for (int i = 0; i < ids.size(); i++) {
                list.setItemChecked(i, visible.get(i));
            }
        });
        // In multiple choice mode the ListView flips the row's check before calling this, so the
        // written flag is the new state: tapping a checked calendar stores 0.
        list.setOnItemClickListener((parent, view, position, id) -> {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.VISIBLE, list.isItemChecked(position) ? 1 : 0);
            // The change is stored at once, before OK, and it stays if the dialog is dismissed
            // some other way.
            requireContext().getContentResolver().update(
                    ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, ids.get(position)), values, null, null);
        });
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base has handled the dismissal. Without a listener nothing else happens.
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
