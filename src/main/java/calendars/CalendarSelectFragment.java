/*
 * Lists the phone's calendars from the calendar provider, ordered by id, in a ListView whose rows
 * use rowLayout and check either one row or several. The starting checks come from the
 * comma-separated selection, or, when it is null, from each calendar's visible flag. OK joins the
 * ids of the checked rows in list order and hands that string to the listener, while Cancel
 * reports nothing. The three lists are filled in the adapter's row order, so row i always stands
 * for ids.get(i).
 */
package calendars;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.dialog.MaterialAlertDialogBuilder;

/**
 * The phone's calendars with a check box each: the ones a widget shows. The selection is their
 * ids separated by commas, or null for the calendars that are visible in the app.
 */
public class CalendarSelectFragment extends DialogFragment {

    public interface OnSelectListener {
        void onSelectionChanged(String selection);
    }

    private int rowLayout;
    private boolean multiple;
    private String selection;
    private OnSelectListener listener;

    public CalendarSelectFragment() {
    }

    public CalendarSelectFragment(int rowLayout, boolean multiple) {
        this.rowLayout = rowLayout;
        this.multiple = multiple;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Boolean> visible = new ArrayList<>();
        try (Cursor cursor = requireContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.VISIBLE}, null, null, CalendarContract.Calendars._ID)) {
            // The query can return null, and the dialog then lists no calendars.
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(0));
                names.add(cursor.getString(1));
                visible.add(cursor.getInt(2) == 1);
            }
        }
        // Ids are matched as whole strings: selection "3,7" checks the rows with ids 3 and 7,
        // while "3, 7" would not check id 7.
        List<String> selected = selection == null ? null : Arrays.asList(selection.split(","));
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), rowLayout, android.R.id.text1, names));
        list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < ids.size(); i++) {
            list.setItemChecked(i, selected == null ? visible.get(i) : selected.contains(ids.get(i)));
        }
        return new MaterialAlertDialogBuilder(requireContext()).setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    StringBuilder chosen = new StringBuilder();
                    for (int i = 0; i < ids.size(); i++) {
                        if (list.isItemChecked(i)) {
                            // A comma goes before every id but the first, so checked ids 1 and 4
                            // give "1,4". With nothing checked the listener gets an empty string,
                            // not null.
                            chosen.append(chosen.length() > 0 ? "," : "").append(ids.get(i));
                        }
                    }
                    if (listener != null) {
                        listener.onSelectionChanged(chosen.toString());
                    }
                }).create();
    }
}
