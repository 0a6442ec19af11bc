package com.android.calendar.event;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.List;

import app.recurrence2.CalendarCursorMapper;

/**
 * The body of the quick new-event dialogs: the date line (R.id.date), the title field
 * (R.id.content) and a chooser of the calendars the user may write to, preset to the default
 * calendar.
 */
public class LongPressAddView extends LinearLayout {

    private final Spinner calendarSpinner;
    private final List<String> calendarIds = new ArrayList<>();

    public LongPressAddView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.long_press_add_view, this, true);
        calendarSpinner = findViewById(R.id.calendar_spinner);

        List<String> names = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                CalendarContract.Calendars.VISIBLE + "=1 AND "
                        + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                CalendarContract.Calendars._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                calendarIds.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calendarSpinner.setAdapter(adapter);

        String defaultId = CalendarUtils.getSharedPreferences(context).getString("defaultCalendarId", null);
        if (defaultId == null || !calendarIds.contains(defaultId)) {
            defaultId = CalendarCursorMapper.getDefaultCalendarId(context);
        }
        if (defaultId != null && calendarIds.contains(defaultId)) {
            calendarSpinner.setSelection(calendarIds.indexOf(defaultId));
        }
    }

    /** The id of the chosen calendar; null when the user may write to none. */
    public String getSelectedCalendarId() {
        int position = calendarSpinner.getSelectedItemPosition();
        return position >= 0 && position < calendarIds.size() ? calendarIds.get(position) : null;
    }

    /**
     * Ties the view to its dialog: the keyboard opens with it, and the keyboard's done key
     * presses the dialog's OK button.
     */
    public void setDialog(final AlertDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        EditText content = findViewById(R.id.content);
        content.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
            return false;
        });
    }
}
