package app.recurrence2;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

import com.jalvivex.vera.domain.CalendarVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps between the app's objects and the columns of the phone's calendar provider.
 */
public class CalendarCursorMapper {

    private static final String[] CALENDAR_PROJECTION = {
            Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.NAME, Calendars.CALENDAR_COLOR,
            Calendars.VISIBLE, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE,
            Calendars.CALENDAR_ACCESS_LEVEL};

    /** Fills vo from the calendar row the cursor is on; columns the cursor lacks are left as they are. */
    public static void map(Cursor cursor, CalendarVO vo) {
        int i = cursor.getColumnIndex(Calendars._ID);
        if (i >= 0) vo.setId(cursor.getString(i));
        i = cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
        if (i >= 0) {
            String name = cursor.getString(i);
            int n = cursor.getColumnIndex(Calendars.NAME);
            if (name == null && n >= 0) name = cursor.getString(n);
            vo.setTitle(name);
            vo.setText(name);
        }
        i = cursor.getColumnIndex(Calendars.CALENDAR_COLOR);
        if (i >= 0) vo.setColor(cursor.getInt(i));
        i = cursor.getColumnIndex(Calendars.VISIBLE);
        if (i >= 0) vo.setVisible(cursor.getInt(i));
        i = cursor.getColumnIndex(Calendars.OWNER_ACCOUNT);
        if (i >= 0) vo.setOwnerAccount(cursor.getString(i));
        i = cursor.getColumnIndex(Calendars.ACCOUNT_NAME);
        if (i >= 0) vo.setAccountName(cursor.getString(i));
        i = cursor.getColumnIndex(Calendars.ACCOUNT_TYPE);
        if (i >= 0) vo.setAccountType(cursor.getString(i));
        i = cursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL);
        if (i >= 0) vo.accessLevel = cursor.getInt(i);
    }

    /** The calendars the user may add events to, in the provider's order. */
    public static List<CalendarVO> getCalendars(Context context) {
        List<CalendarVO> calendars = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[]{String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR)}, Calendars._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                CalendarVO vo = new CalendarVO();
                map(cursor, vo);
                calendars.add(vo);
            }
        }
        return calendars;
    }

    /** The calendar new events go to when none is chosen: the first one the user may add events to, or null. */
    public static CalendarVO getDefaultCalendar(Context context) {
        List<CalendarVO> calendars = getCalendars(context);
        return calendars == null || calendars.isEmpty() ? null : calendars.get(0);
    }

    /** The type of an event the user creates: a plain event. */
    public static int defaultEventType = 0;
}
