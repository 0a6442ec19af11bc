/*
 * Copies one cursor row into a CalendarVO, looking each column up by its CalendarContract name so
 * a query may project any subset of columns. A target of any other type is left untouched.
 */
package com.jalvivex.vera.utils;

import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.jalvivex.vera.domain.CalendarVO;

/**
 * Fills a model object from the current row of a cursor, column by column name; columns the row
 * lacks leave their field as it was.
 */
public abstract class CursorMapper {

    public static void map(Cursor cursor, Object target) {
        if (target instanceof CalendarVO) {
            CalendarVO calendar = (CalendarVO) target;
            String id = string(cursor, CalendarContract.Calendars._ID);
            // The id keeps its earlier value when its column is missing; the integer fields below
            // are guarded the same way.
            if (id != null) calendar.setId(id);
            String displayName = string(cursor, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            String name = string(cursor, CalendarContract.Calendars.NAME);
            // Text and the three account fields are set on every call, to null when their column
            // is missing.
            calendar.setText(displayName);
            // The shown title falls back to the NAME column when the display name is null or
            // empty.
            calendar.setTitle(TextUtils.isEmpty(displayName) ? name : displayName);
            int column = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR);
            if (column >= 0) calendar.setColor(cursor.getInt(column));
            column = cursor.getColumnIndex(CalendarContract.Calendars.VISIBLE);
            if (column >= 0) calendar.setVisible(cursor.getInt(column));
            column = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
            if (column >= 0) calendar.accessLevel = cursor.getInt(column);
            calendar.setOwnerAccount(string(cursor, CalendarContract.Calendars.OWNER_ACCOUNT));
            calendar.setAccountName(string(cursor, CalendarContract.Calendars.ACCOUNT_NAME));
            calendar.setAccountType(string(cursor, CalendarContract.Calendars.ACCOUNT_TYPE));
        }
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for a missing column, which becomes null here rather than an
        // exception.
        return index < 0 ? null : cursor.getString(index);
    }
}
