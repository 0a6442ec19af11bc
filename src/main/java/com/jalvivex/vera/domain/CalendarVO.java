package com.jalvivex.vera.domain;

import android.provider.CalendarContract;
import android.text.TextUtils;

/**
 * One calendar of the phone, as the drawer and the settings list it.
 */
public class CalendarVO implements CalendarItem {

    /** CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL. */
    public int accessLevel;

    private String id;
    private String text;
    private String title;
    private int color;
    private int visible;
    private String ownerAccount;
    private String accountName;
    private String accountType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The calendar's own display name. */
    public void setText(String text) {
        this.text = text;
    }

    /** The name shown for it: the display name, or the owner's name when that is empty. */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayName() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible != 0;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /** The account's own calendar: its owner is the account it belongs to. */
    public boolean isOwnerAccountCalendar() {
        return ownerAccount != null && TextUtils.equals(ownerAccount, accountName);
    }

    /** Events may be added to it: the user is at least a contributor. */
    public boolean isEditable() {
        return accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

    /** CalendarContract.Calendars.MAX_REMINDERS. */
    public int maxReminders;

    /** CalendarContract.Calendars.SYNC_EVENTS is 1. */
    public boolean synced;

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
