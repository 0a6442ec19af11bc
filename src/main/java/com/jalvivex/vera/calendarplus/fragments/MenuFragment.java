/*
 * Builds a navigation drawer panel with a five-row menu of calendar views. Each row carries a
 * date-range subtitle, and a header shows the device account's email, contact name and photo. The
 * constructor inflates the layout, reads preferences and the time zone, and adds the rows. It then
 * starts a worker thread that looks up the first account email in the contacts provider and hands
 * the results to the UI thread. setTime, setSelectedIndex and time zone changes post
 * updateRunnable, which recomputes the subtitles. Tapping a row asks the hosting
 * CalendarPlusActivity to close the drawer and switch views.
 */
package com.jalvivex.vera.calendarplus.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.CalendarController;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.R;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;
import com.jalvivex.vera.calendarplus.activities.PreferencesActivity;
import com.jalvivex.vera.utils.AccountUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Row positions 0 to 4 are day, week, month, custom and list. The VIEW_TYPE codes below are what
 * changeView receives, and their numbering does not follow row order.
 */
public class MenuFragment extends FrameLayout implements AdapterView.OnItemClickListener {
    private static final int VIEW_TYPE_LIST = 1;
    private static final int VIEW_TYPE_DAY = 2;
    private static final int VIEW_TYPE_WEEK = 3;
    private static final int VIEW_TYPE_CUSTOM = 4;
    private static final int VIEW_TYPE_MONTH = 5;
    /**
     * Day count used by formatCustomRange when the "preference_customViewType" preference is
     * missing.
     */
    private static final int DEFAULT_CUSTOM_DAYS = 14;

    MenuAdapter menuAdapter;
    private ListView listView;
    TextView userNameView;
    TextView emailView;
    ImageView profileImage;
    String userName;
    String email;

    /**
     * Set only by setTime and read by the week and month subtitles; the day and custom subtitles
     * take the CalendarController's time instead. It is 0 until setTime is called.
     */
    private long time;
    /**
     * Created on first use by formatCustomRange and reused on later calls, with the time zone
     * switched before each use.
     */
    private Time customStartTime;
    private Time customEndTime;
    private String timeZone;
    int selectedIndex;

    /**
     * Built once by initDayCountLabels and indexed by the stored "preference_customViewTypeIndex",
     * which must be 0 to 8.
     */
    private String[] dayCountLabels = null;
    private String[] buttonLabels;
    private View contentView;
    /**
     * Backing buffer of formatter. DateUtils.formatDateRange appends into it, so every format
     * method clears it first; otherwise each result would carry the previous text.
     */
    private final StringBuilder formatBuilder = new StringBuilder(50);
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    SharedPreferences preferences;
    /**
     * -1 means no matching contact. Written by the worker thread and read when the profile picture
     * is tapped.
     */
    long selectedContactId = -1;

    public MenuFragment(Context context) {
        this(context, null, 0);
    }

    public MenuFragment(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run first, because it assigns listView, profileImage and the header text views that
        // later steps and the worker thread use. The result is attached by addView just below.
        contentView = createView(inflater, null, null);

        addView(contentView);

        preferences = CalendarUtils.getSharedPreferences(getContext());

        timeZone = CalendarUtils.getTimeZone(getContext(), changeListener);

        menuAdapter = new MenuAdapter(this, getContext());
        buttonLabels = getResources().getStringArray(R.array.buttons_list);
        initDayCountLabels();
        // The default index 6 is the first week label (i = 6 gives startWeekIndex 2), so with no
        // saved choice the custom row is titled with the two-weeks count.
        int index = preferences.getInt("preference_customViewTypeIndex", 6);
        buttonLabels[3] = dayCountLabels[index];

        // Adds one row per label in order; labels past the fifth get no row, since only cases 0 to
        // 4 exist. Rows 3 and 4 start with the day subtitle until updateItems gives row 3 the
        // custom range.
        for (index = 0; index < buttonLabels.length; index++) {
            switch (index) {
                case 0:
                    menuAdapter.add(new MenuItem2(this, buttonLabels[index],
                            formatDayRange(), R.drawable.main_menu_day));
                    break;
                case 1:
                    menuAdapter.add(new MenuItem2(this, buttonLabels[index],
                            formatWeekRange(), R.drawable.main_menu_week));
                    break;
                case 2:
                    menuAdapter.add(new MenuItem2(this, buttonLabels[index],
                            formatMonthRange(), R.drawable.main_menu_month));
                    break;
                case 3:
                    menuAdapter.add(new MenuItem2(this, buttonLabels[index],
                            formatDayRange(), R.drawable.main_menu_custom));
                    break;
                case 4:
                    menuAdapter.add(new MenuItem2(this, buttonLabels[index],
                            formatDayRange(), R.drawable.main_menu_list));
                    break;
            }
        }

        // listView is null when the layout has no android.R.id.list; then the rows are never shown
        // or clickable.
        if (listView != null) {
            listView.setAdapter(menuAdapter);
            updateItems();
            listView.setOnItemClickListener(this);
        }

        // The context must be an Activity or this cast throws. It is captured so the worker thread
        // can post view updates back to the UI thread.
        final Activity activity = (Activity) getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread because it queries accounts and contacts; only the
                // first email in the list is used.
                List<String> emailAddresses = AccountUtils.getAccountEmails(getContext());

                // Proceed only if the email address exists and has at least one entry
                if (emailAddresses != null &&
                        emailAddresses.size() > 0) {
                    email = emailAddresses.get(0);
                } else {
                    return;
                }

                String[] projection = new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                };

                // Matches email rows whose address equals the account email. Sorting by IS_PRIMARY
                // descending puts rows marked primary first.
                String selection = ContactsContract.CommonDataKinds.Email.DATA + " = ?";
                Cursor cursor = getContext().getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                projection, selection, new String[]{email},
                                ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");

                if (cursor != null) {
                    // Places the cursor before the first row so the loop's first moveToNext lands
                    // on row 0.
                    cursor.moveToPosition(-1);
                } else {
                    return;
                }

                selectedContactId = -1;

                // Records each visited row's contact id and stops at the first row with a display
                // name. For rows (5, null) then (9, "A"), the result is id 9 and name "A". If no
                // row has a name, the last row's id is kept and userName stays null.
                while (cursor.moveToNext()) {
                    selectedContactId = cursor.getLong(0);
                    if (cursor.getString(1) != null) {
                        userName = cursor.getString(1);
                        break;
                    }
                }
                cursor.close();

                // Load the contact photo if a matching contact was found
                if (selectedContactId != -1) {
                    loadContactPhoto(selectedContactId);
                } else if (profileImage != null) {
                    if (getContext() != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // No contact was found, so show the default picture
                                profileImage.setImageResource(R.drawable.ic_contact_picture);
                            }
                        });
                    }
                }

                // The preference write and the header text updates happen on the UI thread.
                // userName is stored under "userName" even when it is null.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor.putString("userName", userName);
                        prefEditor.commit();
                        userNameView.setText(userName);
                        emailView.setText(email);
                    }
                });
            }
        }).start();
    }

    /**
     * Passed to CalendarUtils.getTimeZone as its callback, so a time zone change reruns updateTimeZone.
     */
    private final Runnable changeListener = new Runnable() {
        public void run() {
            updateTimeZone(getContext());
        }
    };

    /**
     * Rereads the zone with the same callback and posts a refresh so the subtitles are rebuilt on
     * the view's thread.
     */
    public void updateTimeZone(Context context) {
        timeZone = CalendarUtils.getTimeZone(context, changeListener);
        if (menuAdapter != null) {
            post(updateRunnable);
        }
    }

    /**
     * Refreshes the rows at once on the caller's thread and again through the posted
     * updateRunnable.
     */
    public void setTime(long time) {
        timeZone = CalendarUtils.getTimeZone(getContext(), changeListener);
        this.time = time;
        updateItems();
        if (menuAdapter != null) {
            post(updateRunnable);
        }
    }

    // Labels for the custom view lengths: 2 to 7 days, then 2 to 4 weeks
    private void initDayCountLabels() {
        // All labels use the format string picked for quantity 2, so every count is formatted with
        // the plural form chosen for two.
        if (dayCountLabels == null) {
            dayCountLabels = new String[9];

            Resources res = getContext().getResources();
            int startDayIndex = 2;
            int startWeekIndex = 2;
            String format = res.getQuantityString(R.plurals.Ndays, startDayIndex);
            String format2 = res.getQuantityString(R.plurals.Nweeks, startWeekIndex);

            for (int i = 0; i < 9; i++) {
                if (i <= 5) {
                    dayCountLabels[i] = String.format(format, startDayIndex++);
                } else {
                    dayCountLabels[i] = String.format(format2, startWeekIndex++);
                }
            }

        }
    }

    /**
     * Opens the user's contact card when the profile picture is tapped
     */
    private void bindProfileClick() {
        // A tap does nothing until the worker thread has set selectedContactId. After that it
        // opens the contact through ACTION_VIEW on the Contacts URI with the id appended.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedContactId == -1) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(selectedContactId)));

                Activity activity = (Activity) getContext();
                if (activity != null) {
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Posted with post() so the refresh runs on the UI thread whichever thread asked for it.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateItems();
        }
    };

    /**
     * Mutates the first five items in place and then calls invalidateViews so the list redraws
     * with the new titles and subtitles.
     */
    private void updateItems() {
        if (menuAdapter != null) {
            for (int i = 0; i < 5; i++) {
                MenuItem2 item = menuAdapter.getItem(i);
                if (item != null) {
                    switch (i) {
                        case 0:
                            item.subtitle = formatDayRange();
                            break;
                        case 1:
                            item.subtitle = formatWeekRange();
                            break;
                        case 2:
                            item.subtitle = formatMonthRange();
                            break;
                        case 3:
                            // The custom row's title is re-read on each refresh, so a changed
                            // custom length shows without rebuilding the adapter.
                            int index = preferences.getInt(
                                    "preference_customViewTypeIndex", 6);
                            buttonLabels[3] = dayCountLabels[index];
                            item.title = buttonLabels[3];
                            item.subtitle = formatCustomRange();
                            break;
                        case 4:
                            item.subtitle = formatDayRange();
                            break;
                    }
                }
            }
            if (listView != null) {
                listView.invalidateViews();
            }
        }
    }

    /**
     * Both ends are the controller's time, so the result is a single date without the year.
     */
    private String formatDayRange() {
        formatBuilder.setLength(0);

        String text = DateUtils.formatDateRange(getContext(),
                formatter,
                CalendarController.getInstance(getContext()).getTime(),
                CalendarController.getInstance(getContext()).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR,
                timeZone).toString();

        return text;
    }

    /**
     * The start is midnight of the week containing time. Example: time falls on a Wednesday
     * (weekDay 3) with startDay 0, so delta is 3 and the start moves back to Sunday. With startDay
     * 1 on a Sunday, delta is -1, becomes 6, and the start moves back to the previous Monday.
     */
    private String formatWeekRange() {
        Time newTime = new Time(timeZone);
        newTime.set(time);
        newTime.second = 0;
        newTime.minute = 0;
        newTime.hour = 0;

        // The preference counts days from 1, while Time.weekDay counts from 0 for Sunday, so the
        // default 1 gives Sunday.
        int startDay = preferences.getInt("firstDayOfWeek", 1) - 1;

        int delta = newTime.weekDay - startDay;
        if (delta != 0) {
            if (delta < 0) {
                delta += 7;
            }
            newTime.monthDay -= delta;
            // Rolls a monthDay of zero or below into the previous month, for example day 2 minus 3
            // becomes the second-to-last day of the prior month.
            newTime.normalize(true /* ignore isDst */);
        }
        long firstWeekMillis = newTime.toMillis(true /* use isDst */);
        // Ends one second before the next week begins, so the range shows seven dates and not the
        // eighth.
        long endWeekMillis = firstWeekMillis + DateUtils.WEEK_IN_MILLIS - DateUtils.SECOND_IN_MILLIS;

        Time temp = new Time(timeZone);
        temp.set(endWeekMillis);

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        // Abbreviate the month names when the range spans two months
        if (newTime.month != temp.month) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH;
        }

        formatBuilder.setLength(0);
        return DateUtils.formatDateRange(getContext(), formatter, firstWeekMillis,
                endWeekMillis, flags, timeZone).toString();
    }

    /**
     * With both ends at time and the day and year suppressed, the result is just the month name.
     */
    private String formatMonthRange() {
        formatBuilder.setLength(0);
        return DateUtils
                .formatDateRange(
                        getContext(),
                        formatter,
                        time,
                        time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY
                                | DateUtils.FORMAT_NO_YEAR, timeZone).toString();
    }

    /**
     * Called from the worker thread, so the bitmap is decoded off the UI thread and only the image
     * change is posted back. If the stream cannot be opened, the default contact picture is shown.
     */
    private void loadContactPhoto(long contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        InputStream inputStream = null;

        // Open a stream of the contact's photo bytes
        Activity activity = (Activity) getContext();
        try {
            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    getContext().getContentResolver(),
                    uri);
        } catch (Exception e) {
            if (profileImage != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profileImage.setImageResource(R.drawable.ic_contact_picture);
                    }
                });
                return;
            }
        }

        // Check that the input stream is valid, then display the contact photo
        if (inputStream != null) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            try {
                // The stream is closed right after decoding; a failed close is ignored because the
                // bitmap is already read.
                inputStream.close();
            } catch (IOException e) {
                // Nothing more to release
            }
            if (profileImage != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profileImage.setImageBitmap(bitmap);
                    }
                });
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    profileImage.setImageResource(R.drawable.ic_contact_picture);
                }
            });
        }
    }

    private ImageButton settingsButton;

    /**
     * The container and saved state are not used. The layout is inflated without a parent, and
     * this must run before bindProfileClick because that method uses profileImage.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(R.layout.list, null);

        listView = (ListView) contentView.findViewById(android.R.id.list);

        profileImage = (ImageView) contentView.findViewById(R.id.profile);
        userNameView = (TextView) contentView.findViewById(R.id.user_name);
        emailView = (TextView) contentView.findViewById(R.id.email);
        settingsButton = (ImageButton) contentView.findViewById(R.id.settings);
        // The cast requires the context to be a CalendarPlusActivity. The drawer is closed before
        // the preferences screen starts.
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarPlusActivity activity = (CalendarPlusActivity) getContext();
                activity.closeDrawer();
                Intent intent = new Intent(activity, PreferencesActivity.class);
                if (activity != null) {
                    activity.startActivity(intent);
                }
            }
        });

        bindProfileClick();

        return contentView;
    }

    /**
     * Stores the index and posts a refresh of the rows.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        if (menuAdapter != null) {
            post(updateRunnable);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stays -1 for any position outside 0 to 4, so such clicks open nothing.
        int viewType = -1;
        switch (position) {
            case 0: // Day
                viewType = VIEW_TYPE_DAY;
                break;
            case 1: // Week
                viewType = VIEW_TYPE_WEEK;
                break;
            case 2: // Month
                viewType = VIEW_TYPE_MONTH;
                break;
            case 3: // Custom
                viewType = VIEW_TYPE_CUSTOM;
                break;
            case 4: // List
                viewType = VIEW_TYPE_LIST;
                break;
        }
        if (viewType != -1) openCalendarView(viewType);
    }

    /**
     * Does nothing unless the context is a CalendarPlusActivity. The drawer is closed before the
     * view is switched.
     */
    private void openCalendarView(int viewType) {
        if (getContext() != null) {
            if (getContext() instanceof CalendarPlusActivity) {
                CalendarPlusActivity activity = (CalendarPlusActivity) getContext();
                activity.closeDrawer();
                activity.changeView(viewType);
            }
        }
    }

    /**
     * The start is midnight of the controller's day. For lengths over seven days it moves back to
     * the week start. Example: 14 days, a Thursday (weekDay 4) and startDay 0 give a Sunday start
     * and an end at 23:59:59 on the Saturday thirteen days later. Seven days or fewer start on the
     * selected day itself.
     */
    private String formatCustomRange() {

        int days = preferences.getInt("preference_customViewType",
                DEFAULT_CUSTOM_DAYS);

        if (customStartTime == null) {
            customStartTime = new Time(timeZone);
        }
        // The reused Time objects may still hold an older zone, so they are switched to the
        // current one before set.
        customStartTime.switchTimezone(timeZone);
        customStartTime.set(CalendarController.getInstance(getContext()).getTime());
        customStartTime.second = 0;
        customStartTime.minute = 0;
        customStartTime.hour = 0;

        if (days > 7) {
            int startDay = preferences.getInt("firstDayOfWeek", 1) - 1;

            int delta = customStartTime.weekDay - startDay;
            if (delta != 0) {
                if (delta < 0) {
                    delta += 7;
                }
                customStartTime.monthDay -= delta;
                customStartTime.normalize(true /* ignore isDst */);
            }
        }
        long firstMillis = customStartTime.toMillis(true /* use isDst */);
        // days times DAY_IN_MILLIS is computed as a long, because DAY_IN_MILLIS is a long
        // constant. The one second removed keeps the day after the range from showing.
        long endMillis = firstMillis + (days * DateUtils.DAY_IN_MILLIS)
                - DateUtils.SECOND_IN_MILLIS;

        if (customEndTime == null) {
            customEndTime = new Time(timeZone);
        }
        customEndTime.switchTimezone(timeZone);

        customEndTime.set(endMillis);

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        // Abbreviate the month names when the range spans two months
        if (customStartTime.month != customEndTime.month) {
            flags |= DateUtils.FORMAT_ABBREV_MONTH;
        }

        // Clears the shared buffer so earlier formatted text is not carried into this result.
        formatBuilder.setLength(0);

        String text = DateUtils.formatDateRange(getContext(), formatter,
                firstMillis, endMillis, flags, timeZone)
                .toString();

        return text;
    }
}
