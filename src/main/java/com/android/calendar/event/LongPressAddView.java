package com.android.calendar.event;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of the quick new-event dialog: the event's title ("content"), its time ("date") and a
 * picker of the calendars the user may write to, set to the default calendar
 * ("defaultCalendarId") when there is one.
 */
public class LongPressAddView extends LinearLayout {

    private final List<String> calendarIds = new ArrayList<>();
    private final Spinner calendars;
    private AlertDialog dialog;

    public LongPressAddView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.long_press_add_view, this, true);
        calendars = findViewById(R.id.calendars);

        List<String> names = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{Integer.toString(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                calendarIds.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calendars.setAdapter(adapter);
        int selected = calendarIds.indexOf(CalendarUtils.getSharedPreferences(context).getString("defaultCalendarId", null));
        if (selected >= 0) {
            calendars.setSelection(selected);
        }
    }

    /** The id of the chosen calendar, or null when the user has none to write to. */
    public String getSelectedCalendarId() {
        int position = calendars.getSelectedItemPosition();
        return position >= 0 && position < calendarIds.size() ? calendarIds.get(position) : null;
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
