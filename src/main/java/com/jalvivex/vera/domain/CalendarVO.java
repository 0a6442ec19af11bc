package com.jalvivex.vera.domain;

/** One calendar of the phone's calendar provider, as the settings and the drawer list it. */
public class CalendarVO {

    private String id;
    private String displayName;
    private String text;
    private int color;
    private boolean visible;
    private String ownerAccount;
    private String accountName;
    private String accountType;
    public int accessLevel;
    public int maxReminders;
    public boolean synced;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The name the calendar shows under. */
    public String getDisplayName() {
        return displayName;
    }

    public String getTitle() {
        return displayName;
    }

    public void setTitle(String title) {
        this.displayName = title;
    }

    /** The label the calendar has in lists. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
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

    /** The calendar of the account itself (its owner is the account), not one subscribed to. */
    public boolean isOwnerAccountCalendar() {
        return accountName != null && accountName.equals(ownerAccount);
    }
}
