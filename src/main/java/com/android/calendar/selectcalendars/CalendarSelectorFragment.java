/*
 * Lists every calendar from the calendar provider, ordered by id, in a multiple-choice list whose
 * rows are checked from the comma-separated id string in selected. The row layout and the
 * selection are written to the saved state and read back in onCreateDialog, so they survive
 * recreation through the empty constructor. On OK the checked positions are mapped back to ids and
 * handed to the host, which must be a CalendarListWidgetSettingsActivity for the cast to succeed.
 */
package com.android.calendar.selectcalendars;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.calendar.widget.CalendarListWidgetSettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the calendars a widget shows: the phone's calendars, each a checked row of the given
 * layout. OK hands the chosen ids, comma-separated, to the configure screen (null: all of them).
 */
public class CalendarSelectorFragment extends DialogFragment {

    /**
     * Layout resource for each row; the adapter writes the calendar name into its
     * android.R.id.text1 view, so the layout must contain one.
     */
    private int rowLayout;
    /**
     * Comma-separated calendar ids to check, or null to check every calendar.
     */
    private String selected;

    public CalendarSelectorFragment() {
    }

    public CalendarSelectorFragment(int rowLayout, boolean multiple) {
        this.rowLayout = rowLayout;
    }

    public void setSelectedCalendars(String calendarIds) {
        selected = calendarIds;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("rowLayout", rowLayout);
        outState.putString("selected", selected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty constructor used on recreation leaves both fields at defaults, so they are
        // restored here; the current values serve as fallbacks when a key is absent.
        if (savedInstanceState != null) {
            rowLayout = savedInstanceState.getInt("rowLayout", rowLayout);
            selected = savedInstanceState.getString("selected", selected);
        }
        final List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // ids and names grow in step, so a list position indexes both.
        try (Cursor cursor = requireContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                null, null, CalendarContract.Calendars._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
        }
        final ListView list = new ListView(requireContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), rowLayout, android.R.id.text1, names));
        // Matching is by exact string: with selected "3,7" and ids [1, 3, 5], only position 1 is
        // checked, and 7 is ignored.
        List<String> chosen = selected == null ? ids : Arrays.asList(selected.split(","));
        for (int i = 0; i < ids.size(); i++) {
            list.setItemChecked(i, chosen.contains(ids.get(i)));
        }
        return new AlertDialog.Builder(requireContext())
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    List<String> picked = new ArrayList<>();
                    SparseBooleanArray checked = list.getCheckedItemPositions();
                    // With ids [1, 3, 5], checking 1 and 5 passes "1,5"; checking all three passes
                    // null rather than "1,3,5".
                    for (int i = 0; i < ids.size(); i++) {
                        if (checked.get(i)) {
                            picked.add(ids.get(i));
                        }
                    }
                    ((CalendarListWidgetSettingsActivity) requireActivity()).setVisibleCalendars(
                            picked.size() == ids.size() ? null : TextUtils.join(",", picked));
                })
                .create();
    }
}
