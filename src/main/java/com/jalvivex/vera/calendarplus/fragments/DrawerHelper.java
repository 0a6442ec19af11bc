/*
 * Drives a navigation drawer that lists five calendar views, each with a date subtitle, and
 * highlights the selected row. A tap closes the drawer and asks the hosting activity to switch
 * views. setup must run first: it resolves colours, reads preferences, binds the views (which also
 * starts the profile queries) and fills the adapter. After that, setTime, refresh and
 * setSelectedIndex change shared state and post a redraw to the list. The profile header is filled
 * by a chain of asynchronous queries on one handler: synced calendars (token 0), then contacts
 * matching owner e-mails (token 1), then photo ids (token 2), then updateProfile. All date strings
 * share one StringBuilder-backed Formatter, which each method clears before formatting.
 */
package com.jalvivex.vera.calendarplus.fragments;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.android.contacts.photo.ContactPhotoManager;
import com.google.android.material.navigation.NavigationView;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarItem;
import com.jalvivex.vera.domain.CalendarVO;
import com.jalvivex.vera.utils.CalendarTimeUtils;
import com.jalvivex.vera.utils.CursorMapper;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class DrawerHelper implements AdapterView.OnItemClickListener {
    /**
     * Null until setup runs; refresh, setTime and setSelectedIndex test it before posting a
     * redraw.
     */
    RowAdapter adapter;
    private Context context = null;
    /**
     * Tints the selected row's icon with selectedColor; built in setup and used by
     * RowAdapter.getView.
     */
    private PorterDuffColorFilter selectedFilter = null;
    private CalendarQueryHandler queryHandler = null;

    /**
     * -1 marks these colours as not yet resolved, so setup resolves selectedColor and
     * normalTextColor only on its first run; selectedBgColor is reset on every run.
     */
    private int selectedColor = -1;
    private int normalTextColor = -1;
    private int selectedBgColor = -1;
    private SharedPreferences prefs;
    /**
     * The formatter appends to this builder, so each date method sets its length to 0 first;
     * without that, each returned string would contain all earlier ones.
     */
    private final StringBuilder formatBuilder = new StringBuilder(50);
    private Formatter formatter;
    private String[] buttonLabels;
    /**
     * Millis given to setTime; it drives the week and month subtitles and stays 0 until setTime is
     * called.
     */
    private long displayTime;
    private String timeZone;
    /**
     * The empty string means no contact name yet; the contact query fills it only while
     * TextUtils.isEmpty is true.
     */
    private String displayName = "";
    /**
     * Handed to CalendarUtils.getTimeZone each time the zone is read. When run, it rereads the zone and
     * redraws the list.
     */
    private final Runnable timeZoneCallback = new Runnable() {
        @Override
        public void run() {
            refresh(getContext());
        }
    };

    /**
     * Posted to the list's message queue so notifyDataSetChanged runs on the UI thread after the
     * current work ends.
     */
    Runnable adapterNotifier = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Nine labels for the custom-range row, built once by buildCustomViewLabels and indexed by the
     * stored custom view type index.
     */
    private String[] dayLabels = null;
    private ImageView profileImage;
    private TextView userNameView, emailView;
    private ListView listView;
    private ImageButton settingsButton;
    /**
     * Stays -1 until the contact query returns a row; while it is -1, tapping the profile image
     * does nothing.
     */
    private long contactId = -1;
    /**
     * Null when the calendar query finds no rows; queryOwnerContacts then falls back to the
     * default avatar.
     */
    private List<CalendarItem> calendars = null;
    private String primaryAccount;
    /**
     * Row that getView highlights; it is 0 until setSelectedIndex is called.
     */
    private int selectedIndex;

    private ContactPhotoManager photoLoader;

    /**
     * Reused by getCustomRangeString and created lazily on its first call.
     */
    private Time rangeStart;
    private Time rangeEnd;

    /**
     * Only stores the context and builds the default-locale formatter; prefs, views and adapter
     * stay null until setup.
     */
    public DrawerHelper(Context context) {
        this.context = context;
        formatter = new Formatter(formatBuilder, Locale.getDefault());

    }

    private Context getContext() {
        return context;
    }

    /**
     * The view must be a NavigationView, because bindViews casts it. The stored language is
     * applied before any string resources are read, so the labels built below use it.
     */
    public void setup(Context context, View view) {
        initPhotoManager(context);

        if (selectedColor == -1) {
            selectedColor = context.getResources().getColor(R.color.google_blue);
        }

        if (normalTextColor == -1) {
            // textColorPrimary may resolve to something other than a plain colour int, such as a
            // colour state list; in that case the colour falls back to white or black by theme
            // darkness.
            TypedValue tv = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                normalTextColor = tv.data;
            } else if (CalendarUtils.isDarkTheme(context)) {
                normalTextColor = Color.WHITE;
            } else {
                normalTextColor = Color.BLACK;
            }
        }

        if (CalendarUtils.isDarkTheme(context)) {
            selectedBgColor = 0xFF3E3E3E;
        } else {
            selectedBgColor = 0xFFF5F5F5;
        }
        selectedFilter = new PorterDuffColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);

        prefs = CalendarUtils.getSharedPreferences(getContext());

        String lang = prefs.getString("preferences_default_language", null);
        if (lang != null) {
            CalendarUtils.setLocale(context, lang);
        }

        bindViews(view);

        // Passing the callback lets a later time-zone change trigger refresh.
        timeZone = CalendarUtils.getTimeZone(getContext(), timeZoneCallback);

        adapter = new RowAdapter(getContext());

        buttonLabels = getContext().getResources().getStringArray(R.array.buttons_list);

        buildCustomViewLabels();

        // The index must lie in 0..8 to fit dayLabels. The default 6 selects the first week label,
        // formatted with 2 (two weeks).
        int viewTypeIndex = prefs.getInt("preference_customViewTypeIndex", 6);
        buttonLabels[3] = dayLabels[viewTypeIndex];

        // Only indices 0..4 get rows; any further entries in buttons_list are ignored.
        for (int i = 0; i < buttonLabels.length; i++) {
            switch (i) {
                case 0:
                    adapter.add(new Row(buttonLabels[i], getCurrentDateString(), R.drawable.ic_view_day_grey600_24dp));
                    break;

                case 1:
                    adapter.add(new Row(buttonLabels[i], getWeekRangeString(), R.drawable.ic_view_week_grey600_24dp));
                    break;

                case 2:
                    adapter.add(
                            new Row(buttonLabels[i], getDisplayDateString(), R.drawable.ic_view_module_grey600_24dp));
                    break;
                case 3:
                    // Row 3 starts with the current date; updateSubtitles replaces it with the
                    // custom range string and refreshes its title.
                    adapter.add(
                            new Row(buttonLabels[i], getCurrentDateString(), R.drawable.ic_view_array_grey600_24dp));
                    break;
                case 4:
                    adapter.add(
                            new Row(buttonLabels[i], getCurrentDateString(), R.drawable.ic_view_stream_grey600_24dp));
                    break;

            }
        }

        // Without a list view the adapter is still filled, but the subtitles are not refreshed and
        // taps are not wired.
        if (listView != null) {
            listView.setAdapter(adapter);
            updateSubtitles();
            listView.setOnItemClickListener(this);
        }
    }

    /**
     * Rereads the zone and redraws the rows, but does not recompute subtitles, so they keep the
     * zone used when they were last built.
     */
    public void refresh(Context context) {
        timeZone = CalendarUtils.getTimeZone(context, timeZoneCallback);
        if (adapter != null) {
            listView.post(adapterNotifier);
        }
    }

    /**
     * Subtitles are recomputed synchronously; only the redraw is posted.
     */
    public void setTime(long timeMillis) {
        timeZone = CalendarUtils.getTimeZone(getContext(), timeZoneCallback);
        displayTime = timeMillis;

        updateSubtitles();
        if (adapter != null) {
            if (listView != null) {
                listView.post(adapterNotifier);
            }
        }
    }

    /**
     * Returns early on null. Otherwise it casts to NavigationView and, at its end, starts the
     * calendar query chain. Each call creates a new query handler.
     */
    public void bindViews(View view) {
        if (view == null) {
            return;
        }

        NavigationView navigationView = (NavigationView) view;
        listView = (ListView) navigationView.findViewById(android.R.id.list);
        profileImage = (ImageView) navigationView.findViewById(R.id.profile);
        userNameView = (TextView) navigationView.findViewById(R.id.user_name);
        emailView = (TextView) navigationView.findViewById(R.id.email);
        settingsButton = (ImageButton) navigationView.findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws if the context is not a CalendarPlusActivity; the null check
                // only covers a null context.
                CalendarPlusActivity activity = (CalendarPlusActivity) getContext();
                if (activity != null) {
                    activity.closeDrawer();
                    Intent intent = new Intent(activity, PreferencesActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        setupProfileClick();
        startCalendarQuery();
    }

    private void buildCustomViewLabels() {
        if (dayLabels == null) {
            dayLabels = new String[9];
            Resources res = getContext().getResources();

            // The plural form chosen for quantity 2 is reused as the pattern for every count
            // formatted below.
            String dayPattern = res.getQuantityString(R.plurals.Ndays, 2);
            String weekPattern = res.getQuantityString(R.plurals.Nweeks, 2);

            // Labels 2..7 days first, then 2..4 weeks.
            int daysCount = 2;
            int weeksCount = 2;
            for (int i = 0; i < dayLabels.length; i++) {
                // Indices 0..5 give six day labels (2..7 days); indices 6..8 give three week
                // labels (2..4 weeks).
                if (i <= 5) {
                    dayLabels[i] = String.format(dayPattern, daysCount);
                    daysCount++;
                } else {
                    dayLabels[i] = String.format(weekPattern, weeksCount);
                    weeksCount++;
                }
            }
        }
    }

    private void setupProfileClick() {
        // The navigation drawer's default-account picker, when it is set, keeps the tap.
        if (profileImage.hasOnClickListeners()) {
            return;
        }
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The contact URI is built only once the contact query has set contactId.
                if (contactId != -1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            String.valueOf(contactId));
                    intent.setData(uri);
                    Activity activity = (Activity) getContext();
                    if (activity != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

    private boolean isValidEmail(final CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Updates rows 0..4 in place by position; row 4 gets the same current-date string as row 0.
     * Row 3 also rereads its title from preferences, so a changed custom view type shows up on the
     * next setTime.
     */
    private void updateSubtitles() {

        if (adapter != null) {
            for (int i = 0; i < 5; i++) {
                Row row = adapter.getItem(i);

                if (row == null) {
                    continue;
                }

                if (i == 0 || i == 4) {
                    row.subtitle = getCurrentDateString();
                } else if (i == 1) {
                    row.subtitle = getWeekRangeString();
                } else if (i == 2) {
                    row.subtitle = getDisplayDateString();
                } else if (i == 3) {
                    int viewTypeIndex = prefs.getInt("preference_customViewTypeIndex",
                            6);
                    buttonLabels[i] = dayLabels[viewTypeIndex];
                    row.title = buttonLabels[i];
                    row.subtitle = getCustomRangeString();
                }
            }
        }
    }

    /**
     * Uses the CalendarController's time rather than displayTime, with the same value as start and
     * end, so the result is a single date without the year.
     */
    private String getCurrentDateString() {
        formatBuilder.setLength(0);
        long startMilli = CalendarController.getInstance(getContext()).getTime();
        long endMilli = CalendarController.getInstance(getContext()).getTime();
        return DateUtils
                .formatDateRange(getContext(), formatter, startMilli, endMilli,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR,
                        timeZone).toString();
    }

    private String getWeekRangeString() {
        Time date = new Time(timeZone);
        date.set(displayTime);
        // setJulianDay moves the time to midnight of that day, so the week starts at 00:00.
        date.setJulianDay(Time.getJulianDay(displayTime, date.gmtoff));
        long rangeBeginning;
        long rangeEnding;
        int firstDayOfWeek = prefs.getInt("firstDayOfWeek", 1);
        int monthLength;

        // Calculate the start of the week, taking into account the
        // "first day of week" setting.
        int dayOfWeek = CalendarTimeUtils.getDayOfWeek(date, timeZone);
        // Days to step back to the first day of the week. For example, dayOfWeek 3 with
        // firstDayOfWeek 1 gives 2 days back; dayOfWeek 0 with firstDayOfWeek 1 gives -1, which
        // wraps to 6 days back.
        int diff = dayOfWeek - firstDayOfWeek;
        if (diff != 0) {
            if (diff < 0) {
                diff += 7;
            }
            date.monthDay -= diff;
            date.normalize(true /* ignore isDst */);
        }
        rangeBeginning = CalendarTimeUtils.toMillis(date, timeZone);
        // Seven days are added to the start to reach the same weekday in the following week.
        monthLength = 7;

        // Calculate the end of the week.
        Time endOfRange = new Time(timeZone);
        endOfRange.set(rangeBeginning);
        endOfRange.monthDay += monthLength;
        // Change the date to 00:00:00 of the day after the end.
        endOfRange.normalize(true);
        endOfRange.second = 0;
        endOfRange.minute = 0;
        endOfRange.hour = 0;
        endOfRange.normalize(false /* use isDst */);
        // Subtracting one second moves the end from the next week's 00:00 to 23:59:59 of the
        // seventh day. Without it, formatDateRange would include an eighth day.
        rangeEnding = CalendarTimeUtils.toMillis(endOfRange, timeZone) - DateUtils.SECOND_IN_MILLIS;
        // Resetting endOfRange to the last moment makes the month comparison below use the week's
        // last day.
        endOfRange.set(rangeEnding);

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        // Abbreviate the month name when the week spans two months.
        if (date.month != endOfRange.month) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH;
        }

        formatBuilder.setLength(0);
        return DateUtils.formatDateRange(getContext(), formatter, rangeBeginning, rangeEnding, flags, timeZone)
                .toString();
    }

    /**
     * FORMAT_NO_MONTH_DAY together with FORMAT_SHOW_DATE yields just the month of displayTime.
     */
    private String getDisplayDateString() {
        formatBuilder.setLength(0);
        return DateUtils.formatDateRange(getContext(), formatter, displayTime, displayTime,
                DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR,
                timeZone).toString();
    }

    /**
     * Only stores the index and posts a redraw; getView applies the highlight.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        if (adapter != null) {
            if (listView != null) {
                listView.post(adapterNotifier);
            }
        }
    }

    /**
     * Fields are public and mutable so that updateSubtitles can edit rows in place without
     * rebuilding the adapter.
     */
    private class Row {
        public String subtitle;
        public String title;
        public int iconRes;

        public Row(String title, String subtitle, int iconRes) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
        }
    }

    /**
     * The resource id 0 is never used for inflation, because getView inflates R.layout.row itself.
     */
    public class RowAdapter extends ArrayAdapter<Row> {
        public RowAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.row, null);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.row_icon);
            imageView.setImageResource(getItem(position).iconRes);

            TextView titleView = (TextView) convertView.findViewById(R.id.row_title);
            titleView.setText(getItem(position).title);

            View bg = convertView.findViewById(R.id.bg);

            // The selected row gets the tinted icon, blue title and visible background; other rows
            // reset each of these, since convertView may come from a previously selected row.
            if (selectedIndex == position) {
                imageView.setColorFilter(selectedFilter);
                titleView.setTextColor(selectedColor);
                convertView.setSelected(true);
                bg.setBackgroundColor(selectedBgColor);
                bg.setVisibility(View.VISIBLE);
            } else {
                imageView.setColorFilter(null);
                titleView.setTextColor(normalTextColor);
                convertView.setSelected(false);
                bg.setVisibility(View.GONE);
            }

            // Runs on every getView call and uses the outer class's listView, so the list is told
            // to select selectedIndex again on each row bind.
            listView.setSelection(selectedIndex);

            ViewGroup vg = (ViewGroup) convertView;
            vg.setPressed(true);

            TextView sub = (TextView) convertView.findViewById(R.id.sub_title);
            sub.setText(getItem(position).subtitle);

            return convertView;
        }
    }

    /**
     * Maps positions 0..4 to view types 2, 3, 5, 4 and 1; for example, tapping the custom-range
     * row at position 3 requests type 4. Any other position is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        int viewType = -1;
        switch (position) {
            case 0:
                viewType = 2;
                break;

            case 1:
                viewType = 3;
                break;

            case 2:
                viewType = 5;
                break;

            case 3:
                viewType = 4;
                break;

            case 4:
                viewType = 1;
                break;
        }
        if (viewType != -1) {
            switchView(viewType);
        }
    }

    /**
     * Does nothing unless the context is a CalendarPlusActivity; the drawer is closed before the
     * view changes.
     */
    private void switchView(final int viewType) {
        if (getContext() == null) {
            return;
        }

        if (getContext() instanceof CalendarPlusActivity) {
            CalendarPlusActivity activity = (CalendarPlusActivity) getContext();
            activity.closeDrawer();
            activity.changeView(viewType);
        }
    }

    protected void initPhotoManager(Context context) {
        if (context == null) {
            return;
        }

        // The photo manager is fetched once and reused by updateProfile.
        if (photoLoader == null) {
            photoLoader = ContactPhotoManager.getInstance(context);
        }
    }

    /**
     * customVT is the range length in days, default 14, read from a different preference key than
     * the index that picks row 3's title. The start is the controller's day at midnight. It moves
     * back to the first day of the week only when customVT exceeds 7. For example, 14 spans two
     * weeks from the week start, and 5 runs from today to 23:59:59 four days later.
     */
    private String getCustomRangeString() {

        int customVT = prefs.getInt("preference_customViewType", 14);
        if (rangeStart == null) {
            rangeStart = new Time(timeZone);
        }
        // The reused Time may still carry the zone of an earlier call, so it is switched before
        // set.
        rangeStart.switchTimezone(timeZone);
        long startMillis = CalendarController.getInstance(getContext()).getTime();
        rangeStart.set(startMillis);
        int julianDay = Time.getJulianDay(startMillis, rangeStart.gmtoff);
        rangeStart.setJulianDay(julianDay);
        // Ranges longer than a week start on the first day of the week.
        if (customVT > 7) {
            int firstDayOfWeek = prefs.getInt("firstDayOfWeek", 1);
            // Calculate the start of the week, taking into account the
            // "first day of week" setting.
            int dayOfWeek = CalendarTimeUtils.getDayOfWeek(rangeStart, timeZone);
            int diff = dayOfWeek - firstDayOfWeek;
            if (diff != 0) {
                if (diff < 0) {
                    diff += 7;
                }
                rangeStart.monthDay -= diff;
                rangeStart.normalize(true /* ignore isDst */);
            }
        }

        long rangeBeginning = CalendarTimeUtils.toMillis(rangeStart, timeZone);

        if (rangeEnd == null) {
            rangeEnd = new Time(timeZone);
        }
        rangeEnd.switchTimezone(timeZone);
        rangeEnd.set(rangeBeginning);
        rangeEnd.monthDay += customVT;
        // Change the date to 00:00:00 of the day after the end.
        rangeEnd.normalize(true);
        rangeEnd.second = 0;
        rangeEnd.minute = 0;
        rangeEnd.hour = 0;
        rangeEnd.normalize(false);

        // As in the week range, one second is taken off so that the range ends on its last day
        // rather than at the following midnight.
        long rangeEnding = CalendarTimeUtils.toMillis(rangeEnd, timeZone) - DateUtils.SECOND_IN_MILLIS;
        rangeEnd.set(rangeEnding);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

        // Abbreviate the month name when the range spans two months.
        if (rangeStart.month != rangeEnd.month) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH;
        }
        formatBuilder.setLength(0);
        return DateUtils.formatDateRange(getContext(), formatter, rangeBeginning, rangeEnding, flags, timeZone)
                .toString();
    }

    /**
     * Token 0 starts the profile chain. Only calendars with SYNC_EVENTS = 1 are returned.
     */
    private void startCalendarQuery() {
        queryHandler = new CalendarQueryHandler(getContext().getContentResolver());

        String[] projection = {BaseColumns._ID, Calendars.CALENDAR_DISPLAY_NAME,
                Calendars.NAME, Calendars.CALENDAR_COLOR, Calendars.VISIBLE,
                Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME,
                Calendars.ACCOUNT_TYPE};

        StringBuilder where = new StringBuilder();
        where.append(CalendarContract.Calendars.SYNC_EVENTS + " = 1");

        queryHandler.startQuery(0, null, CalendarContract.Calendars.CONTENT_URI, projection, where.toString(), null,
                null);
    }

    /**
     * Returns null rather than an empty list when the cursor is null or has no rows; the cursor is
     * closed on both paths.
     */
    private List<CalendarItem> readCalendars(Cursor cursor) {

        List<CalendarItem> calendars = new ArrayList<CalendarItem>();

        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            do {

                CalendarVO calendar = new CalendarVO();
                // CursorMapper fills the value object from the projected columns; every element is
                // a CalendarVO, which makes the later cast hold.
                CursorMapper.map(cursor, calendar);
                calendars.add(calendar);
            } while (cursor.moveToNext());

            if (cursor != null) {
                cursor.close();
            }

            return calendars;
        }
        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    // Looks up the contacts whose e-mail matches an owner account of a synced calendar.
    private void queryOwnerContacts() {
        // With no calendars, the header shows the default avatar at once. When calendars exist but
        // no owner e-mail passes, no contact query starts and the header is left unchanged.
        if (calendars == null) {
            updateProfile(-1);
            return;
        }

        final int length = calendars.size();
        List<String> emails = null;
        for (int i = 0; i < length; i++) {
            CalendarVO calendar = (CalendarVO) calendars.get(i);
            if (calendar.isOwnerAccountCalendar()) {

                // E-mails must match Patterns.EMAIL_ADDRESS; duplicates are skipped, so each
                // address appears once, in calendar order.
                if (isValidEmail(calendar.getOwnerAccount())) {
                    if (emails == null) {
                        emails = new ArrayList<String>();
                    }
                    if (calendar.getOwnerAccount() != null &&
                            !emails.contains(calendar.getOwnerAccount())) {
                        emails.add(calendar.getOwnerAccount());
                    }
                }
            }
        }
        if (emails != null && emails.size() > 0) {
            // The filter joins equality clauses with OR and puts the e-mail text inside single
            // quotes; for example, two addresses a and b give DATA='a' OR DATA='b'.
            StringBuilder where = new StringBuilder();

            final int count = emails.size();
            for (int i = 0; i < count; i++) {
                if (emails.get(i) != null) {
                    where.append(ContactsContract.CommonDataKinds.Email.DATA);
                    where.append("='");
                    where.append(emails.get(i));
                    where.append("'");
                    if (i != count - 1) {
                        where.append(" OR ");
                    }
                }
            }

            // The first distinct owner address found becomes the e-mail shown under the name.
            primaryAccount = emails.get(0);

            String query = where.toString().trim();
            // Strips a trailing OR, which could only be left if the last entry had been skipped as
            // null.
            if (query.endsWith("OR")) {
                query = query.substring(0, query.lastIndexOf("OR"));
            }

            String[] projection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY
            };

            // Token 1. Sorting by IS_PRIMARY descending puts primary e-mail rows first, so the
            // first row read supplies contactId.
            queryHandler.startQuery(1, null, ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, query, null,
                    ContactsContract.CommonDataKinds.Email.IS_PRIMARY
                            + " DESC"
            );
        }
    }

    /**
     * Builds a CONTACT_ID IN (...) filter from the comma-joined ids; for example, ids 5 and 9 give
     * CONTACT_ID IN (5,9). The query is sent with token 2.
     */
    private void queryContactPhotos(List<Long> ids) {
        final int length = ids.size();
        StringBuilder where = new StringBuilder();

        for (int i = 0; i < length; i++) {
            where.append(ids.get(i));
            if (i != length - 1) {
                where.append(",");
            }
        }
        String query = where.toString();
        if (query.endsWith(",")) {
            query = query.substring(0, query.length() - 1);
        }

        String[] projection = {ContactsContract.Data.PHOTO_ID
        };
        query = ContactsContract.Data.CONTACT_ID + " IN (" + query + ")";

        queryHandler.startQuery(2, null, ContactsContract.Data.CONTENT_URI, projection, query, null, null);
    }

    /**
     * A photo id above 0 loads that thumbnail; any other value requests the default image built
     * from displayName. The name is saved as userName only if none is stored yet.
     */
    private void updateProfile(long photoId) {

        boolean useDefault = false;

        if (photoId > 0) {
            photoLoader.loadThumbnail(profileImage, photoId, false, true, null);
        } else {
            useDefault = true;
        }

        if (useDefault) {
            ContactPhotoManager.DefaultImageRequest details =
                    getDefaultImageRequest(" ", displayName);
            photoLoader.loadPhoto(profileImage, null, false, true, details);
        }

        if (prefs.getString("userName", null) == null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("userName", displayName);
            // commit writes synchronously on the calling thread.
            ed.commit();
        }

        userNameView.setText(displayName);
        emailView.setText(primaryAccount);
    }

    public ContactPhotoManager.DefaultImageRequest getDefaultImageRequest(String displayPhotoUri,
                                                                            String displayLetters) {

        return new ContactPhotoManager.DefaultImageRequest(displayPhotoUri, displayLetters, true);
    }

    /**
     * Dispatches each result by token, and tokens 0 and 1 start the next query, so the three
     * queries run one after another.
     */
    private class CalendarQueryHandler extends AsyncQueryHandler {

        public CalendarQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case 0:
                    calendars = readCalendars(cursor);
                    queryOwnerContacts();
                    break;

                case 1:
                    if (cursor != null) {
                        // Moving to -1 lets the moveToNext loop begin at the first row.
                        cursor.moveToPosition(-1);
                        List<Long> ids = new ArrayList<Long>();

                        try {
                            while (cursor.moveToNext()) {
                                ids.add(cursor.getLong(0));
                                // Only the first row sets contactId, and only while it is -1, so a
                                // later run of the chain keeps the earlier contact.
                                if (contactId == -1) {
                                    contactId = cursor.getLong(0);
                                }
                                // The first non-null display name is kept; later rows do not
                                // overwrite it.
                                if(cursor.getString(1) != null && TextUtils.isEmpty(displayName)) {
                                    displayName = cursor.getString(1);
                                }
                            }

                        } catch (Exception e) {
                        } finally {
                            cursor.close();
                        }

                        // Photo ids are looked up for every matched contact, not only for
                        // contactId.
                        queryContactPhotos(ids);
                    } else {
                        // A null cursor ends the chain with the default avatar.
                        updateProfile(-1);
                    }
                    break;

                case 2:
                    // The first row whose photo id is above 0 wins. updateProfile treats any id of
                    // 0 or less as no photo.
                    long id = -1;
                    if (cursor != null) {
                        cursor.moveToPosition(-1);

                        try {
                            while (cursor.moveToNext()) {
                                id = cursor.getLong(0);
                                if (id > 0) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            cursor.close();
                        }
                    }
                    // The id stays -1 when the cursor is null or empty. If no row has a positive
                    // id, it holds the last value read, which is 0 or less.
                    updateProfile(id);
                    break;
            }
        }
    }
}
