package lunar;

import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;

/**
 * The lunisolar (Chinese / Korean) date of a solar date, from the platform's ICU calendar.
 */
public class LunarDate {

    private int month;
    private int day;

    public static LunarDate getInstance() {
        return new LunarDate();
    }

    /** month is 1-based. */
    public void setSolarDate(int year, int month, int day) {
        ChineseCalendar lunar = new ChineseCalendar();
        lunar.setTime(new GregorianCalendar(year, month - 1, day).getTime());
        this.month = lunar.get(ChineseCalendar.MONTH) + 1;
        this.day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
    }

    /** Lunar month, 1-12. */
    public int getMonth() {
        return month;
    }

    /** Lunar day of the month, 1-30. */
    public int getDay() {
        return day;
    }
}
