/*
 * Builds the start and end instants for a new event from a chosen date and a duration in minutes.
 * setStart stores the start in endCal along with the duration, then computeEnd fills beginCal with
 * the end. So getBeginMillis reads endCal and getEndMillis reads beginCal, and both need setStart
 * to have run first. A duration of exactly one day makes an all-day event that runs to the next
 * calendar day. Otherwise the start keeps its date but takes its time of day from
 * defaultStartMillis, the next half hour from now.
 */
package app.calendar.weekview;

import android.text.format.DateUtils;
import java.util.Calendar;
import java.util.TimeZone;

import app.calendar2.JulianDayUtils;

public class EventTime {

    public Calendar beginCal, endCal;
    public boolean isAllDay = false;
    protected long durationMillis;
    private static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    public static long defaultStartMillis(String timeZone) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);

        // Creating beginTime with start as next round half hour
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // For example, 14:10 becomes 14:30 and 14:45 becomes 15:00, while 20:40 becomes 21:00,
        // which the next check moves to 09:00 the following day.
        if (minute < 30) {
            minute = 30;
        } else {
            hour += 1;
            minute = 0;
        }

        // If the hour is 9 PM or later, fall back to 9 AM
        if (hour >= 21) {
            // This also catches hour 24, which comes from 23:30 onward. The date moves to the next
            // day, so the result is never earlier than now.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            hour = 9;
            minute = 0;
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    private void setEndFromStart(long startTime, String timeZone) {
        beginCal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        beginCal.setTimeInMillis(startTime);
        // A positive duration is added to the start. Zero or less gives one hour instead, through
        // the lenient Calendar, which rolls hour 24 into the next day.
        if (durationMillis > 0)beginCal.setTimeInMillis(beginCal.getTimeInMillis()+durationMillis);
        else {
            beginCal.set(Calendar.HOUR_OF_DAY, beginCal.get(Calendar.HOUR_OF_DAY) + 1);
        }
    }

    public long getEndMillis() {
        return beginCal.getTimeInMillis();
    }

    public long getBeginMillis() {
        return endCal.getTimeInMillis();
    }

    public boolean isAllDayEvent() {
        // Exactly 1440 minutes marks an all-day event; any other length is timed.
        return durationMillis == ONE_DAY_MILLIS;
    }
    
    protected void computeEnd(String timeZone) {
        if (isAllDayEvent()) {
            endCal = JulianDayUtils.normalizeDay(endCal);
            beginCal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            beginCal.setTimeInMillis(endCal.getTimeInMillis());
            // The end is the same clock time one calendar day later in the given zone, with month
            // ends rolled over by the lenient Calendar.
            beginCal.set(Calendar.DAY_OF_MONTH, beginCal.get(Calendar.DAY_OF_MONTH) + 1);
        } else {
            resetBegin(timeZone);
            setEndFromStart(endCal.getTimeInMillis(), timeZone);
        }
    }

    protected void resetBegin(String timeZone) {
        // Only hour, minute and second are copied, so the start keeps its date even when the
        // default start falls on the next day: 09:00 tomorrow sets the chosen date to 09:00.
        Calendar cal0 = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        cal0.setTimeInMillis(EventTime.defaultStartMillis(timeZone));
        endCal.set(Calendar.HOUR_OF_DAY, cal0.get(Calendar.HOUR_OF_DAY));
        endCal.set(Calendar.MINUTE, cal0.get(Calendar.MINUTE));
        endCal.set(Calendar.SECOND, cal0.get(Calendar.SECOND));
    }

    // startDate is in milliseconds, minutes is the duration
    public void setStart(long startDate, int minutes, String timeZone) {
        endCal = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        endCal.setTimeInMillis(startDate);
        // int minutes times the long constant is computed in long, so 90 minutes gives 5,400,000
        // ms.
        durationMillis = minutes * DateUtils.MINUTE_IN_MILLIS;
        computeEnd(timeZone);
    }
}
