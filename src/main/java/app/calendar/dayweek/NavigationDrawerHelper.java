/*
 * Fills a navigation drawer with one checkbox submenu per calendar account, plus settings and
 * about entries, and shows the chosen account's name, email and contact photo in the drawer
 * header. All provider work goes through CalendarQueryHandler, keyed by token: 0 loads calendars
 * and builds the menu, then chains a contacts email lookup (1) and a photo-id lookup (2) that end
 * in showDefaultAccount; 3 writes a calendar's visible flag; 4 reloads calendars only to resync
 * checkboxes. A preference decides whether toggling a checkbox writes the provider's visible
 * column or saves a comma-separated id list to preferences. Static maps hold contact names, photo
 * ids and pending color overrides across instances. init must run first, because
 * bindNavigationView sets the preferences and header views, and initImageLoader sets the photo
 * loader, that later calls use.
 */
package app.calendar.dayweek;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import app.accounts.AccountGroups;
import app.calendar2.ColorPalette;
import app.recurrence2.StringUtils;
import app.theme.CalendarHelper;
import app.theme.SdkVersion;
import com.android.calendar.CalendarUtils;
import com.google.android.material.navigation.NavigationView;
import com.jalvivex.vera.calendarplus.library.R;
import com.jalvivex.vera.domain.CalendarVO;
import com.android.contacts.photo.ContactPhotoManager;
import state.SyncSettings;
import ui.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationDrawerHelper {

    /**
     * Set by requestRefresh from anywhere; consumeRefreshFlag clears it on the next refresh, but
     * only rebuilds the menu if calendar groups already exist.
     */
    private static boolean refreshPending = false;
    /**
     * Calendar id (Long) to color int; resetColorOverrides applies these as checkbox tints on
     * refresh and then replaces the map with an empty one.
     */
    private static HashMap colorOverrides = new HashMap();
    /**
     * Contact id to email address, filled by the email lookup (token 1) so the photo lookup (token
     * 2) can map photo rows back to an email.
     */
    private static HashMap calendarAccounts = new HashMap();
    /**
     * Email address to contact display name, filled by token 1 and read by the header and the
     * account picker.
     */
    private static HashMap accountDisplayNames = new HashMap();
    /**
     * Email address to the contact photo id found by token 2; only ids above zero are stored, and
     * callers pass them to loadThumbnail.
     */
    private static HashMap accountCalendarIds = new HashMap();
    /**
     * Column order is fixed: readCalendarFromCursor reads by index 0 to 8, and the computed last
     * column is 1 when the account name equals the owner account, so the queries can sort a
     * primary calendar first.
     */
    private static final String[] calendarProjection;

    static {
        calendarProjection = new String[10];
        calendarProjection[0] = "_id";
        calendarProjection[1] = "calendar_displayName";
        calendarProjection[2] = "name";
        calendarProjection[3] = "calendar_color";
        calendarProjection[4] = "visible";
        calendarProjection[5] = "ownerAccount";
        calendarProjection[6] = "account_name";
        calendarProjection[7] = "account_type";
        calendarProjection[8] = "calendar_access_level";
        calendarProjection[9] = "(account_name=ownerAccount) AS \"primary\"";
    }
    protected NavigationView navigationView;
    /**
     * One SubMenu per account group in display order; null means no calendar groups are built,
     * which buildMenu requires before it builds new ones.
     */
    protected List subMenus;
    /**
     * True while syncCheckedStates sets checkboxes from code, so the change listener does not
     * write those states back to the provider.
     */
    private boolean suppressUpdates = false;
    private Context context;
    private CalendarQueryHandler queryHandler = null;
    /**
     * Account picked by the user or read from preferences; when set, buildMenu orders it first and
     * it wins over currentAccount for the header.
     */
    private String defaultAccount = null;
    /**
     * Account shown in the header when no default is set: the first calendar's account in the
     * ordered groups.
     */
    private String currentAccount = null;
    private SharedPreferences preferences;
    /**
     * True: a checkbox mirrors and writes the provider's visible column. False: checked ids live
     * in the "preferences_calendars_to_display" string.
     */
    private boolean syncVisibleCalendars = true;
    /**
     * Ids parsed from that preference string; null in sync mode or when the preference is absent,
     * which makes every calendar unchecked.
     */
    private String[] visibleCalendarIds = null;
    private ImageView profileImage;
    private TextView userNameView;
    private TextView emailView;
    private ContactPhotoManager imageLoader;
    private AccountUpdateListener listener;
    /**
     * Latest result of a calendar query; null when the cursor was null or empty.
     */
    private List calendarList = null;


    public NavigationDrawerHelper(Context context) {
        this.context = context;
        // The handler is created here, so its completion callbacks run on the thread that builds
        // this helper.
        queryHandler = new CalendarQueryHandler(context.getContentResolver());
    }

    private boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();

    }

    private boolean isRtl() {
        Configuration config = context.getResources().getConfiguration();

        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Linear search by string id over the last loaded calendars; an unknown id or a null list
     * gives false, so that checkbox is cleared.
     */
    private boolean isCalendarVisible(long calendarId) {
        if (calendarList != null) {
            int length = calendarList.size();
            for (int i = 0; i < length; i++) {
                CalendarVO calendar = (CalendarVO) calendarList.get(i);
                if (TextUtils.equals(calendar.getId(), String.valueOf(calendarId)))
                    return calendar.isVisible();
            }
        }
        return false;
    }

    /**
     * In sync mode, writes VISIBLE as 1 or 0 to that calendar's row through an async update (token
     * 3); otherwise it saves every checked id and notifies the listener. While suppressUpdates is
     * set, neither happens.
     */
    private void onCalendarToggled(long calendarId, CompoundButton button, boolean isChecked) {
        if (syncVisibleCalendars) {
            if (!suppressUpdates) {
                ContentValues values = new ContentValues();
                Uri updateUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId);
                values.put(CalendarContract.Calendars.VISIBLE, button.isChecked() ? 1
                        : 0);
                updateCalendar(updateUri, values);
            }
        } else {
            if (!suppressUpdates) saveAndNotify();
        }
    }

    /**
     * Reads columns by their position in calendarProjection; account name and type are read only
     * with the modern provider and stay null otherwise. For example, display name "" and name
     * "Team" give the title "Team", while display name "Work" gives "Work".
     */
    public static void readCalendarFromCursor(Cursor cursor, CalendarVO calendar) {
        String calendarId = cursor.getString(0);
        String displayName = cursor.getString(1);
        String ownersName = cursor.getString(2);

        int color = cursor.getInt(3);
        int visible = cursor.getInt(4);
        String ownerAccount = cursor.getString(5);
        int accessLevel = cursor.getInt(8);
        String accountName = null;
        String accountType = null;

        if (CalendarHelper.useModernProvider()) {
            accountName = cursor.getString(6);
            accountType = cursor.getString(7);
        }

        calendar.setId(calendarId);
        calendar.setText(displayName);

        if (!TextUtils.isEmpty(displayName))
            calendar.setTitle(displayName);
        else
            calendar.setTitle(ownersName);
        calendar.setColor(color);
        calendar.setVisible(visible);
        calendar.setOwnerAccount(ownerAccount);
        calendar.setAccountName(accountName);
        calendar.setAccountType(accountType);
        calendar.accessLevel = accessLevel;

        // Runs after the fallback above: if the name column is blank, the title is reset to the
        // display name, even when that is empty.
        if (StringUtils.isBlank(ownersName)) calendar.setTitle(displayName);
    }

    /**
     * Only sets the flag; nothing rebuilds until refresh is called.
     */
    public static void requestRefresh() {
        refreshPending = true;
    }

    /**
     * Collects the distinct owner accounts of calendars that belong to their owner and look like
     * email addresses, then starts an email lookup (token 1) sorted with primary emails first.
     * Without calendars or contacts permission, the header shows the current account with no name
     * and the default image. If no address qualifies, no query starts and the header is left as it
     * is.
     */
    private void queryAccountEmails() {
        if (calendarList == null || !CalendarUtils.hasContactsPermission(context)) {
            showDefaultAccount(null, currentAccount, -1);
            return;
        }

        List emails = null;

        int length = calendarList.size();
        for (int i = 0; i < length; i++) {
            CalendarVO calendar = (CalendarVO) calendarList.get(i);

            if (calendar.isOwnerAccountCalendar() && isValidEmail(calendar.getOwnerAccount())) {
                if (emails == null) emails = new ArrayList();
                if (calendar.getOwnerAccount() != null &&
                        emails.contains(calendar.getOwnerAccount()) == false)
                    emails.add(calendar.getOwnerAccount());
            }
        }

        if (emails != null && emails.size() > 0) {
            StringBuilder emailNumberQuery = new StringBuilder();

            int emailsLength = emails.size();
            for (int j = 0; j < emailsLength; j++) {
                if (emails.get(j) != null) {
                    emailNumberQuery.append(ContactsContract.CommonDataKinds.Email.DATA1)
                            .append("=")
                            .append("'")
                            .append(emails.get(j))
                            .append("'");

                    if (j != emailsLength - 1) {
                        emailNumberQuery.append(" OR ");
                    }
                }
            }

            String query = emailNumberQuery.toString().trim();
            if (query.endsWith("OR")) {
                query = query.substring(0, query.lastIndexOf("OR"));
            }

            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA1
            };

            queryHandler.startQuery(1, null, ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, query, null, ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
        }
    }

    /**
     * Joins the contact ids from token 1 into an IN list, for example ids 12 and 40 give
     * "contact_id IN (12,40)", and starts the photo-id lookup (token 2).
     */
    private void queryContactPhotos(List emails) {
        int length = emails.size();
        StringBuilder emailNumberQuery = new StringBuilder();

        for (int j = 0; j < length; j++) {
            emailNumberQuery.append(emails.get(j));
            if (j != length - 1) {
                emailNumberQuery.append(",");
            }
        }

        String contactIds = emailNumberQuery.toString();
        if (contactIds.endsWith(",")) {
            contactIds = contactIds.substring(0, contactIds.length() - 1);
        }

        String[] projection = new String[]{
                ContactsContract.Data.PHOTO_ID,
                ContactsContract.Data.CONTACT_ID
        };

        String selection = ContactsContract.Data.CONTACT_ID + " IN (" + contactIds + ")";
        queryHandler.startQuery(2, null, ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
    }

    /**
     * Clears the pending flag. If groups exist, it empties each submenu, drops the list so
     * buildMenu may rebuild, starts a fresh calendar query and returns true so refresh does
     * nothing else. With no groups, the flag is still cleared and false is returned.
     */
    private boolean consumeRefreshFlag() {
        if (refreshPending) {
            refreshPending = false;
            if (subMenus != null) {
                int subMenuSize = subMenus.size();
                for (int i = 0; i < subMenuSize; i++) {
                    ((SubMenu) subMenus.get(i)).clear();
                }

                subMenus = null;
                queryCalendars();
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing the groups first is what lets buildMenu pass its guard and rebuild with the new
     * account ordered first.
     */
    private void setDefaultAccount(String accountName) {
        defaultAccount = accountName;

        clearSubMenus();
        buildMenu(calendarList);
    }

    /**
     * On newer SDKs the checkbox's own drawable is mutated before filtering, so the color does not
     * spread to other views sharing that drawable. Older ones get a tint list that uses the same
     * color for the enabled and disabled states.
     */
    private void tintCheckBox(AppCompatCheckBox checkBox, int color) {
        if (SdkVersion.isModern()) {
            Drawable base = checkBox.getButtonDrawable();
            if (base != null) {
                base.mutate();
                base.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            ColorStateList tintList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            color,
                            color
                    }
            );
            CompoundButtonCompat.setButtonTintList(checkBox, tintList);
        }
    }

    private void syncCheckedStates() {
        // Only sync mode ties checkboxes to the provider's visible flag, so in preference mode the
        // stored choices are left untouched.
        if (subMenus == null || calendarList == null || !syncVisibleCalendars) return;
        suppressUpdates = true;
        for (int i = 0; i < subMenus.size(); i++) {
            SubMenu group = (SubMenu) subMenus.get(i);
            for (int j = 0; j < group.size(); j++) {
                MenuItem item = group.getItem(j);
                AppCompatCheckBox checkBox = (AppCompatCheckBox) item.getActionView();
                // Each action view is expected to be a checkbox whose tag is the calendar id as a
                // Long, as addCalendarItem sets it.
                checkBox.setChecked(isCalendarVisible((Long) checkBox.getTag()));
            }
        }
        suppressUpdates = false;
    }

    /**
     * Stores the color only; the tint changes on the next refresh, through resetColorOverrides.
     */
    public static void putColorOverride(long calendarId, int color) {
        if (colorOverrides != null) {
            colorOverrides.put(calendarId, color);
        }
    }

    private void saveAndNotify() {
        saveCheckedCalendars();
        if (listener != null) listener.onAccountsChanged();
    }

    /**
     * Adds a menu item titled with the calendar's display name and uses an inflated checkbox as
     * its action view, tinted with the palette variant of the calendar color. The tag carries the
     * calendar id for the sync, save and color passes.
     */
    private void addCalendarItem(SubMenu group, CalendarVO calendar) {
        long calId = Long.parseLong(calendar.getId());
        MenuItem menu = group.add(calendar.getDisplayName());
        Activity activity = (Activity) context;
        AppCompatCheckBox checkBox = (AppCompatCheckBox) activity.getLayoutInflater()
                .inflate(R.layout.drawer_checkbox, null);
        tintCheckBox(checkBox, ColorPalette.getVariant(calendar.getColor()));

        checkBox.setTag(Long.valueOf(calId));
        menu.setActionView(checkBox);
        // The checked state is set before the listener is attached, so building the menu never
        // triggers a provider update or a save.
        checkBox.setChecked(isCalendarChecked(calendar));
        checkBox.setOnCheckedChangeListener((button, checked) ->
                onCalendarToggled(calId, button, checked));
    }

    /**
     * In a right-to-left layout, text with no Hebrew or Arabic characters is aligned to the end;
     * in every other case the gravity is left unchanged.
     */
    private void applyTextGravity(TextView view, String text) {
        if (isRtl() && text != null && isLtrText(text)) {
            view.setGravity(Gravity.END);
        }
    }

    private void clearSubMenus() {
        if (subMenus != null) {
            int length = subMenus.size();
            for (int i = 0; i < length; i++) {
                SubMenu subMenu = (SubMenu) subMenus.get(i);
                subMenu.clear();
            }
            subMenus = null;
        }
    }

    /**
     * True when no character falls in the listed ranges, so "abc" and the empty string count as
     * left-to-right.
     */
    private boolean isLtrText(String text) {
        String rtlRanges = "\u0590-\u05ff" + // Hebrew
                "\u0600-\u06ff" + // Arabic
                "\ufb50-\ufdff" + // Arabic Presentation Forms-A
                "\ufe70-\ufeff";  // Arabic Presentation Forms-B
        return !text.matches(".*[" + rtlRanges + "].*");
    }

    /**
     * Builds one CalendarVO per row and closes the cursor. A null or empty cursor yields null
     * rather than an empty list, and buildMenu then only re-adds the settings items.
     */
    private List cursorToCalendars(Cursor cursor) {
        List calendars = new ArrayList();
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            do {
                CalendarVO calendar = new CalendarVO();
                readCalendarFromCursor(cursor, calendar);
                calendars.add(calendar);
            }
            while (cursor.moveToNext());
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            return null;
        }
        return calendars;
    }

    /**
     * Sync mode uses the provider's visible flag. Otherwise the id must appear in the parsed
     * preference list, and a null list means unchecked.
     */
    private boolean isCalendarChecked(CalendarVO calendar) {
        if (syncVisibleCalendars) return calendar.isVisible();
        else {
            String calId = calendar.getId();
            if (visibleCalendarIds != null) {
                for (int i = 0; i < visibleCalendarIds.length; i++) {
                    if (TextUtils.equals(calId, visibleCalendarIds[i])) return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the default account and the color highlight mode (default 1) from preferences, finds
     * the header views, wires the profile image to an account picker and starts the first calendar
     * query.
     */
    public void bindNavigationView(View navigationView) {
        this.navigationView = (NavigationView) navigationView;
        this.preferences = CalendarUtils.getSharedPreferences(getContext());
        defaultAccount = this.preferences.getString("preferences_default_account",
                null);
        int mode = this.preferences.getInt("preferences_event_color_highlight_option",
                1);
        ColorPalette.setMode(mode);

        View header = this.navigationView.getHeaderView(0);
        profileImage = header.findViewById(R.id.profile);
        userNameView = header.findViewById(R.id.user_name);
        emailView = header.findViewById(R.id.email);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker lists one entry per account: in each group, the first editable
                // calendar whose account name is not yet in accountsMap is added, then the inner
                // loop stops.
                List groups = AccountGroups.groupAccounts(calendarList);
                HashMap accountsMap = new HashMap();
                List calendarAccountList = new ArrayList();

                if (groups != null && groups.size() > 0) {
                    int groupsLength = groups.size();
                    for (int i = 0; i < groupsLength; i++) {
                        List list = (List) groups.get(i);
                        for (int j = 0; j < list.size(); j++) {
                            CalendarVO cal = (CalendarVO) list.get(j);
                            if (cal.isEditable()) {
                                if (accountsMap.get(cal.getAccountName()) == null) {
                                    accountsMap.put(cal.getAccountName(), true);
                                    calendarAccountList.add(cal);
                                    break;
                                }
                            }

                        }
                    }
                }

                AccountPickerAdapter adapter = new AccountPickerAdapter(
                        getContext(), android.R.layout.simple_list_item_1,
                        calendarAccountList);

                new MaterialAlertDialogBuilder(getContext())
                        .setNegativeButton(android.R.string.cancel, null)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            // Looks up the chosen account's contact name and photo id, updates and
                            // persists the header through showDefaultAccount, then rebuilds the
                            // menu with that account first.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String accountName = ((CalendarVO)
                                        calendarAccountList.get(which)).getAccountName();
                                String displayName = null;
                                long calId = -1;

                                if (accountDisplayNames.get(accountName) != null)
                                    displayName = (String) accountDisplayNames.get(accountName);

                                if (accountCalendarIds.get(accountName) != null)
                                    calId = (long) accountCalendarIds.get(accountName);

                                NavigationDrawerHelper.this.showDefaultAccount(displayName,
                                        accountName, calId);
                                dialog.dismiss();
                                NavigationDrawerHelper.this.setDefaultAccount(accountName);

                            }
                        }).show();
            }
        });

        queryCalendars();
    }

    /**
     * A pending refresh wins and ends the call. Otherwise pending color overrides are applied, and
     * a switch into sync mode rebuilds the menu from a fresh query. A switch out of sync mode, or
     * no change, falls through to a checkbox resync (token 4) when sync is active.
     */
    public void refresh() {
        if (consumeRefreshFlag()) return;
        this.resetColorOverrides();
        boolean useSyncVisible = this.preferences.getBoolean("preferences_sync_visible_calendars", true);
        if (syncVisibleCalendars != useSyncVisible) {
            syncVisibleCalendars = useSyncVisible;
            if (syncVisibleCalendars) {
                clearSubMenus();
                queryCalendars();
                return;
            }
        }

        if (SyncSettings.getInstance().isSyncActive()) queryCalendarsForSync();
    }

    /**
     * Reads the visibility mode and, outside sync mode, the saved id list. It groups calendars by
     * account with the default account first, opens a submenu at the first calendar of each group,
     * and always ends with the settings items.
     */
    public void buildMenu(List calendars) {
        Menu menu = navigationView.getMenu();

        // the calendar groups are built only while none are shown
        if (calendars == null || subMenus != null) {
            addSettingsItems(menu);
            return;
        }

        this.syncVisibleCalendars = preferences.getBoolean(
                "preferences_sync_visible_calendars", true);

        if (!this.syncVisibleCalendars) {
            String visibleCalendarsStr = preferences
                    .getString("preferences_calendars_to_display", null);

            if (visibleCalendarsStr != null) {
                // For example, a saved string "3,7" gives the ids "3" and "7".
                visibleCalendarIds = visibleCalendarsStr.split(",");
            } else visibleCalendarIds = null;
        } else visibleCalendarIds = null;

        HashMap groups = AccountGroups.groupByAccount(calendars);
        List<List> orderedCalendars = AccountGroups.orderAccountListsPrimary(groups, defaultAccount);

        subMenus = new ArrayList();

        if (orderedCalendars != null) {
            SubMenu group = null;
            int numberOfGroups = orderedCalendars.size();

            for (int i = 0; i < numberOfGroups; i++) {
                List groupCategories = orderedCalendars.get(i);

                if (groupCategories == null) continue;

                for (int j = 0; j < groupCategories.size(); j++) {
                    CalendarVO calendar = (CalendarVO) groupCategories.get(j);

                    // Without a default account, the first calendar of the first group decides
                    // which account the header shows.
                    if (i == 0 && j == 0 && defaultAccount == null) {
                        currentAccount = calendar.getAccountName();
                        setEmailText(currentAccount);
                    }

                    // With a default account, the email line is set only when a group for that
                    // account appears.
                    if (defaultAccount != null) {
                        currentAccount = defaultAccount;
                        if (TextUtils.equals(calendar.getAccountName(), defaultAccount))
                            setEmailText(calendar.getAccountName());
                    }

                    // A group's first calendar opens a new submenu titled with its account name,
                    // or "" when that is null; the following calendars of the group are added to
                    // it.
                    if (j == 0) {
                        String groupName = calendar.getAccountName();
                        if (groupName == null) groupName = "";
                        group = menu.addSubMenu(groupName);
                        subMenus.add(group);
                    }

                    addCalendarItem(group, calendar);
                }
            }
        }

        // Calendars grouped under the "other" key get a separate submenu with a localized title
        // after the account groups.
        List others = (List) groups.get("other");
        if (others != null) {
            SubMenu group = null;
            for (int m = 0; m < others.size(); m++) {
                CalendarVO calendar = (CalendarVO) others.get(m);

                if (m == 0) {
                    String title = context.getResources().getString(R.string.other);
                    group = menu.addSubMenu(title);
                    subMenus.add(group);
                }

                addCalendarItem(group, calendar);
            }
        }

        addSettingsItems(menu);
    }

    /**
     * Starts the calendar query (token 0) with no selection, ordered primary first, then account
     * name and access level descending. Without calendar permission it does nothing, so the drawer
     * keeps no calendar groups.
     */
    public void queryCalendars() {
        if (!CalendarUtils.hasCalendarPermission(context)) return;
        queryHandler.startQuery(0, null, CalendarContract.Calendars.CONTENT_URI,
                calendarProjection, null, null,
                "\"primary\" DESC, " +
                        "account_name DESC, " +
                        "calendar_access_level DESC");
    }

    /**
     * Same query and order, but token 4 only refreshes calendarList and the checkbox states,
     * without rebuilding the menu.
     */
    public void queryCalendarsForSync() {
        if (!CalendarUtils.hasCalendarPermission(context)) return;
        queryHandler.startQuery(4, null, CalendarContract.Calendars.CONTENT_URI,
                calendarProjection, null, null,
                "\"primary\" DESC, " +
                        "account_name DESC, " +
                        "calendar_access_level DESC");
    }

    /**
     * Hides the name line when accountName is null and saves the email as the default account
     * preference. A photo id above zero loads a thumbnail; otherwise a default image is built from
     * the name, or the email when no name is known. Needs imageLoader from initImageLoader.
     */
    public void showDefaultAccount(String accountName, String accountEmail, long calendarId) {
        if (accountName != null) {
            userNameView.setVisibility(View.VISIBLE);
            userNameView.setText(accountName);
            applyTextGravity(userNameView, accountName);
        } else {
            userNameView.setVisibility(View.GONE);
        }

        setEmailText(accountEmail);

        SharedPreferences.Editor sharedPreferences = preferences.edit();
        sharedPreferences.putString("preferences_default_account", accountEmail);
        sharedPreferences.apply();

        if (calendarId > 0) {
            imageLoader.loadThumbnail(profileImage, calendarId, false, true,
                    null);
        } else {
            ContactPhotoManager.DefaultImageRequest request =
                    buildRequest(accountName == null ? accountEmail : accountName, accountEmail);
            imageLoader.loadPhoto(profileImage, null,
                    false, true, request);
        }
    }

    public void setListener(AccountUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until bindNavigationView has found the header's email view.
     */
    public void setEmailText(String email) {
        if (emailView != null) {
            emailView.setText(email);
            applyTextGravity(emailView, email);
        }
    }

    /**
     * Uses token 3; the handler overrides no update callback, so the checkbox state that caused
     * the update is not re-read afterwards.
     */
    public void updateCalendar(Uri updateUri, ContentValues values) {
        queryHandler.startUpdate(3, null, updateUri, values, null, null);
    }

    /**
     * Returns at once when no overrides are pending. Otherwise each checkbox whose tagged id has
     * an override is retinted, items whose action view or tag does not fit are skipped, and the
     * map is emptied even when no menu exists.
     */
    public void resetColorOverrides() {
        if (colorOverrides == null || colorOverrides.isEmpty()) return;

        if (subMenus != null) {
            for (int i = 0; i < subMenus.size(); i++) {
                SubMenu group = (SubMenu) subMenus.get(i);
                for (int j = 0; j < group.size(); j++) {
                    MenuItem menu = group.getItem(j);

                    try {
                        AppCompatCheckBox checkBox = (AppCompatCheckBox) menu.getActionView();
                        long calId = (long) checkBox.getTag();

                        if (colorOverrides.get(calId) != null) {
                            tintCheckBox(checkBox,
                                    ColorPalette.getVariant((int) colorOverrides.get(calId)));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        colorOverrides = new HashMap();
    }

    /**
     * Joins the ids of checked boxes in menu order, for example checked calendars 3 and 7 give
     * "3,7", and no checked box gives "". The string is saved to preferences and mirrored into
     * SyncSettings; with no groups built, nothing is written.
     */
    public void saveCheckedCalendars() {
        if (subMenus == null) return;

        StringBuilder visibleCalendars = new StringBuilder();
        boolean isFirst = true;

        for (int i = 0; i < subMenus.size(); i++) {
            SubMenu group = (SubMenu) subMenus.get(i);
            for (int j = 0; j < group.size(); j++) {
                MenuItem menu = group.getItem(j);
                AppCompatCheckBox checkBox = (AppCompatCheckBox) menu.getActionView();
                if (checkBox.isChecked()) {
                    long calId = (long) checkBox.getTag();
                    if (!isFirst) visibleCalendars.append(",");
                    visibleCalendars.append(calId);
                    isFirst = false;
                }
            }
        }

        SharedPreferences.Editor sharedPreferences = preferences.edit();
        sharedPreferences.putString("preferences_calendars_to_display", visibleCalendars.toString());
        sharedPreferences.apply();
        SyncSettings.getInstance().calendarsToDisplay = visibleCalendars.toString();
    }

    /**
     * Keeps the first loader it gets; later calls leave it as it is.
     */
    protected void initImageLoader(Context context) {
        if (context != null && imageLoader == null)
            imageLoader = ContactPhotoManager.getInstance(context);
    }

    /**
     * Removes earlier settings and about entries by id, so repeated builds keep one copy of each
     * after the calendar groups.
     */
    public void addSettingsItems(Menu menu) {
        if (menu.findItem(R.id.nav_settings) != null) {
            menu.removeItem(R.id.nav_settings);
        }

        if (menu.findItem(R.id.nav_about) != null) {
            menu.removeItem(R.id.nav_about);
        }

        SubMenu settingsMenu = menu.addSubMenu(Menu.NONE, R.id.nav_settings, Menu.NONE, R.string.preferences_title);
        settingsMenu.add(Menu.NONE, R.id.nav_settings, Menu.NONE, R.string.preferences_title).setIcon(R.drawable.outline_settings_24);

        SubMenu aboutMenu = menu.addSubMenu(Menu.NONE, R.id.nav_about, Menu.NONE, R.string.preferences_about_title);
        aboutMenu.add(Menu.NONE, R.id.nav_about, Menu.NONE, R.string.preferences_about_title).setIcon(R.drawable.outline_info_24);
    }

    public Context getContext() {
        return context;
    }

    public ContactPhotoManager.DefaultImageRequest buildRequest(String name, String address) {
        return new ContactPhotoManager.DefaultImageRequest(
                name, address, true);
    }

    /**
     * Sets up the loader before binding, because binding starts the query chain that ends in
     * showDefaultAccount.
     */
    public void init(Context context, View navigationView) {
        initImageLoader(context);
        bindNavigationView(navigationView);
    }

    public void clearColorCache() {
        colorOverrides = new HashMap();
    }

    /**
     * The superclass gets no items, so getCount and getView read the account list held here.
     */
    private static class AccountPickerAdapter extends ArrayAdapter {
        private Context context;
        List accounts;
        private ContactPhotoManager imageLoader;

        public AccountPickerAdapter(Context context, int layoutResourceId, List accounts) {
            super(context, layoutResourceId);
            this.context = context;
            this.accounts = accounts;
            imageLoader = ContactPhotoManager
                    .getInstance(context);
        }

        public ContactPhotoManager.DefaultImageRequest buildRequest(String name, String address) {
            return new ContactPhotoManager.DefaultImageRequest(
                    name, address, true);
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a row's ViewHolder when given a recycled view. It shows the account email, the
         * contact name from the static map when one is known, and either the contact thumbnail or
         * a default image from the name or email.
         */
        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.account_picker_item, null, true);

                holder = new ViewHolder();
                holder.profileImage = rowView.findViewById(R.id.profile);
                holder.userName = rowView.findViewById(R.id.user_name);
                holder.email = rowView.findViewById(R.id.email);

                rowView.setTag(holder);
            } else holder = (ViewHolder) rowView.getTag();

            CalendarVO cal = (CalendarVO) accounts.get(i);
            holder.email.setText(cal.getAccountName());

            String userName = null;
            if (accountDisplayNames.get(cal.getAccountName()) != null)
                userName = (String) accountDisplayNames.get(cal.getAccountName());

            if (userName != null) {
                holder.userName.setVisibility(View.VISIBLE);
                holder.userName.setText(userName);
            } else {
                holder.userName.setVisibility(View.GONE);
            }

            long calId = -1;
            if (accountCalendarIds.get(cal.getAccountName()) != null)
                calId = (long) accountCalendarIds.get(cal.getAccountName());

            if (calId > 0) {
                imageLoader.loadThumbnail(holder.profileImage,
                        (long) accountCalendarIds.get(cal.getAccountName()),
                        false, true, null);
            } else {
                ContactPhotoManager.DefaultImageRequest request =
                        buildRequest(userName == null ? cal.getAccountName() : userName,
                                cal.getAccountName());
                imageLoader.loadPhoto(holder.profileImage, null,
                        false, true, request);
            }
            return rowView;
        }

        static class ViewHolder {
            public TextView userName;
            public TextView email;
            public ImageView profileImage;
        }
    }

    public interface AccountUpdateListener {
        void onAccountsChanged();
    }

    /**
     * Sends each async result to its step by token: 0 and 4 load calendars, 1 and 2 look up
     * contacts, and 3 marks update calls, which have no completion step here.
     */
    private class CalendarQueryHandler extends AsyncQueryHandler {
        public CalendarQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case 0: { // Load calendars and build the menu
                    calendarList = cursorToCalendars(cursor);
                    buildMenu(calendarList);
                    queryAccountEmails();
                    break;
                }
                // Rows come primary-first. Each one maps contact id to email and email to display
                // name, so a later row for the same email replaces the earlier name. If reading
                // fails partway, the rows read so far are still used.
                case 1: { // Retrieve contact ids from contact emails
                    if (cursor != null) {
                        cursor.moveToPosition(-1);
                        List contactIds = new ArrayList();
                        try {
                            while (cursor.moveToNext()) {
                                long contactId = cursor.getLong(0);
                                String displayName = cursor.getString(1);
                                String emailAddress = cursor.getString(2);
                                calendarAccounts.put(contactId, emailAddress);
                                accountDisplayNames.put(emailAddress, displayName);
                                contactIds.add(contactId);
                            }
                        } catch (Exception ignored) {
                        } finally {
                            cursor.close();
                        }
                        queryContactPhotos(contactIds);
                    } else {
                        // A null cursor ends the chain here: the header shows the current account
                        // with no name and the default image.
                        showDefaultAccount(null, currentAccount, -1);
                    }
                    break;
                }
                // Records a photo id for each contact that has one, then shows the default
                // account, or the current one when no default is set, with whatever name and photo
                // id are now known.
                case 2: { // Retrieve contact's photo id from contact ids
                    if (cursor != null) {
                        cursor.moveToPosition(-1);
                        try {
                            while (cursor.moveToNext()) {
                                long photoId = cursor.getLong(0);
                                long contactId = cursor.getLong(1);
                                if (photoId > 0) {
                                    String emailAddress = (String) calendarAccounts.get(contactId);
                                    accountCalendarIds.put(emailAddress, photoId);
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            cursor.close();
                        }
                    }
                    String defaultEmail;

                    if (defaultAccount == null) defaultEmail = currentAccount;
                    else defaultEmail = defaultAccount;

                    String displayName = null;
                    long calId = -1;

                    if (accountDisplayNames.get(defaultEmail) != null)
                        displayName = (String) accountDisplayNames.get(defaultEmail);

                    if (accountCalendarIds.get(defaultEmail) != null)
                        calId = (long) accountCalendarIds.get(defaultEmail);
                    showDefaultAccount(displayName, defaultEmail, calId);
                    break;
                }
                // Only refreshes calendarList and the checkbox states; the groups and their order
                // stay as they are.
                case 4: { // Reload calendars to refresh the checked states
                    calendarList = cursorToCalendars(cursor);
                    syncCheckedStates();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
