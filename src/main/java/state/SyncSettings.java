package state;

import android.content.ContentResolver;
import android.content.SyncInfo;
import android.provider.CalendarContract;

/**
 * Process-wide state of what the calendar views show and do: whether declined events are hidden,
 * which calendars are shown, and whether an event is being viewed or created.
 */
public class SyncSettings {

    private static SyncSettings instance;

    public boolean hideDeclined;
    public boolean viewingEvent;
    public boolean creatingEvent;
    public boolean dialogShowing;

    /** Comma-separated ids of the calendars to show; null shows the visible calendars. */
    public String calendarsToDisplay;

    public static synchronized SyncSettings getInstance() {
        if (instance == null) {
            instance = new SyncSettings();
        }
        return instance;
    }

    public String getSelection() {
        return calendarsToDisplay;
    }

    /** Whether the phone is syncing calendars now, so their visible states may change. */
    public boolean isSyncActive() {
        for (SyncInfo sync : ContentResolver.getCurrentSyncs()) {
            if (CalendarContract.AUTHORITY.equals(sync.authority)) {
                return true;
            }
        }
        return false;
    }
}
