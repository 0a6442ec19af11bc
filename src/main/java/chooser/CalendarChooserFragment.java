package chooser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's calendars, listed in the given row layout with the widget's theme; the screen is told
 * when the list is closed.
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
        List<String> names = new ArrayList<>();
        try (Cursor cursor = requireContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null, null,
                CalendarContract.Calendars._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setAdapter(new ArrayAdapter<>(requireContext(), rowLayout, android.R.id.text1, names), null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
