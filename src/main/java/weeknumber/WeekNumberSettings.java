package weeknumber;

/**
 * How week numbers are counted: 0 the locale's way, 1 ISO 8601 (four days of the new year in
 * week one), 2 the week of January 1st is week one.
 */
public class WeekNumberSettings {

    private static WeekNumberSettings instance;

    public int standard;

    public static synchronized WeekNumberSettings getInstance() {
        if (instance == null) {
            instance = new WeekNumberSettings();
        }
        return instance;
    }
}
