package sync;

/**
 * Which calendars the app shows, as the settings chose it, held for the whole process: those the
 * phone's calendar marks visible (syncVisibleCalendars), or the ids listed in calendarsToDisplay;
 * and whether declined events are hidden.
 */
public class SyncSettings {

    private static SyncSettings instance;

    public boolean syncVisibleCalendars = true;
    public String calendarsToDisplay;
    public boolean hideDeclined;

    public static synchronized SyncSettings getInstance() {
        if (instance == null) {
            instance = new SyncSettings();
        }
        return instance;
    }
}
