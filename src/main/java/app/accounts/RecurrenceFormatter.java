/*
 * Turns an EventRecurrence into a localized description of how an event repeats: a base phrase for
 * the frequency and interval, then a weekday, month-day or date detail, then an end date or
 * occurrence count. formatRepeatRule and formatRepeatRuleAlt run the same steps in the same order.
 * The Alt variant leaves out the fallbacks that work out a missing day or date from the start
 * time. Both call ensureOrdinalLabels first so the static ordinal array matches the current
 * language, and both reuse one static Time for until dates, so every call shares that state. Both
 * write freq, and for some codes byDay, back into the recurrence they are given.
 */
package app.accounts;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.Calendar;
import java.util.Locale;

import app.calendar2.DateHelper;
import app.recurrence2.RecurrenceUtils;
import app.recurrence.DayNamePair;
import app.recurrence.EventRecurrence;
import app.theme.AppUtils;

/**
 * Abstract and made only of static members, so it is used without creating instances.
 */
public abstract class RecurrenceFormatter {
    /**
     * Language code recorded when the ordinal labels were first loaded; null means they have not
     * been loaded yet.
     */
    private static String sCachedLanguage;
    /**
     * Ordinal words read from R.array.ordinal_labels; indices 0 to 3 are used for the numbers 1 to
     * 4 and index 4 for -1 (last), so the array must hold at least five entries.
     */
    private static String[] sOrdinalLabels;
    /**
     * One Time object shared by both format methods for parsing until values; each use overwrites
     * its time zone and fields, so concurrent calls would act on the same object.
     */
    private static Time untilTime;

    /**
     * Medium-length day names joined with ", ", used as the argument of the weekly format string
     * for frequency code 4.
     */
    public static String getTueThuLabels() {
        return DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_MEDIUM) + ", " +
                DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_MEDIUM);
    }

    /**
     * Same as getTueThuLabels but for three days, used with the weekly format string for frequency
     * code 3.
     */
    public static String getMonWedFriLabels() {
        return DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_MEDIUM) + ", " +
                DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_MEDIUM) + ", " +
                DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_MEDIUM);
    }

    /**
     * Maps an nth-weekday number string to its ordinal word: "1" to "4" give indices 0 to 3 and
     * "-1" gives index 4. Any other value, such as "5", falls through every branch and returns an
     * empty string; the argument must be non-null because equals is called on it.
     */
    public static String getOrdinalLabel(Context mActivity, String monthRepeatByNthDOW){

        ensureOrdinalLabels(mActivity);

        StringBuilder rVal = new StringBuilder();

        if(monthRepeatByNthDOW.equals("1")) {
            rVal.append(sOrdinalLabels[0]);
            // set first
        }
        else if(monthRepeatByNthDOW.equals("2")) {
            rVal.append(sOrdinalLabels[1]);
            //set second
        }
        else if(monthRepeatByNthDOW.equals("3")) {
            rVal.append(sOrdinalLabels[2]);
            //set third
        }
        else if(monthRepeatByNthDOW.equals("4")) {
            rVal.append(sOrdinalLabels[3]);
            //set fourth
        }
        else if(monthRepeatByNthDOW.equals("-1")) {
            rVal.append(sOrdinalLabels[4]);
            //set last
        }

        return rVal.toString();
    }

    /**
     * Builds the full description. It returns does_not_repeat for a null recurrence or for code 0
     * or -1. The caller's StringBuilder is cleared and used only as scratch. The result is
     * collected in tempString, and each detail step copies the builder back into it, so any text a
     * step leaves only in the builder is dropped.
     */
    public static String formatRepeatRule(Context context,
                                          StringBuilder stringBuilder,
                                          EventRecurrence recurrence,
                                          String startTimeString){

        ensureOrdinalLabels(context);


        // Cleared before the null check so the builder never carries text from an earlier call,
        // even when the method returns early.
        stringBuilder.setLength(0);

        if(recurrence == null){
            return context.getString(R.string.does_not_repeat);
        }

        // The switch comments below read 1 as daily, 2 as weekdays, 3 as Mon/Wed/Fri, 4 as
        // Tue/Thu, 5 as weekly, 6 as monthly and 7 as yearly; codes above 7 get no base phrase.
        int repeatWeek = RecurrenceUtils.getFrequencyCode(recurrence);

        if(repeatWeek == 0 || repeatWeek == -1){   //custom
            return context.getString(R.string.does_not_repeat);
        }

        StringBuilder tempString = new StringBuilder();

        if(repeatWeek != -1) {
            // Writes the frequency name for this code into the caller's recurrence; codes 2 to 4
            // also get their fixed byDay list, which replaces any byDay already set.
            recurrence.freq = RecurrenceUtils.frequencyNames[repeatWeek];

            if(repeatWeek >= 2 && repeatWeek <= 4){
                recurrence.byDay = RecurrenceUtils.byDayByFrequency[repeatWeek];
            }
        }

        switch(repeatWeek){
            case 1 : { //daily
                // A null interval and "1" both give the singular phrase. Any other value is parsed
                // and picks the plural form, so "3" selects the quantity form for 3 and formats 3
                // into it; a non-numeric interval throws NumberFormatException.
                if((recurrence.interval == null) || ((recurrence.interval != null) &&
                        recurrence.interval.equals("1"))){
                    tempString.append(context.getString(R.string.daily));
                }
                else{
                    tempString.append(String.format(context.getResources().getQuantityString(
                            R.plurals.recurrence_interval_daily,
                            Integer.parseInt(recurrence.interval)),
                            Integer.parseInt(recurrence.interval)));
                }
                break;
            }

            case 2 : { //weekdays
                tempString.append(context.getString(R.string.every_weekday));
                break;
            }

            case 3 : { //mon wed fri
                // Codes 3 and 4 ignore the interval and fill the weekly format string with a fixed
                // day list.
                tempString.append(String.format(
                        context.getResources().getString(R.string.weekly),
                        getMonWedFriLabels()));
                break;
            }

            case 4 : { //tue thu
                tempString.append(String.format(
                        context.getResources().getString(R.string.weekly),
                        getTueThuLabels()));
                break;
            }

            case 5 : { //weekly
                if((recurrence.interval == null) || ((recurrence.interval != null) &&
                        recurrence.interval.equals("1"))){
                    tempString.append(context.getString(R.string.weekly_plain));
                }
                else{
                    tempString.append(String.format(context.getResources().getQuantityString(
                            R.plurals.recurrence_interval_weekly,
                            Integer.parseInt(recurrence.interval)),
                            Integer.parseInt(recurrence.interval)));
                }
                break;
            }

            case 6 : { //monthly
                if((recurrence.interval == null) || ((recurrence.interval != null) &&
                        recurrence.interval.equals("1"))){
                    tempString.append(context.getString(R.string.monthly));
                }
                else{
                    tempString.append(String.format(context.getResources().getQuantityString(
                            R.plurals.recurrence_interval_monthly,
                            Integer.parseInt(recurrence.interval)),
                            Integer.parseInt(recurrence.interval)));
                }
                break;
            }

            case 7 : { //yearly
                if((recurrence.interval == null) || ((recurrence.interval != null) &&
                        recurrence.interval.equals("1"))){
                    tempString.append(context.getString(R.string.yearly_plain));
                }
                else{
                    tempString.append(String.format(context.getResources().getQuantityString(
                            R.plurals.recurrence_interval_yearly,
                            Integer.parseInt(recurrence.interval)),
                            Integer.parseInt(recurrence.interval)));
                }
                break;
            }

        }

        //now add information about by day or month day or year day

        if(repeatWeek == 5){ //weekly
            stringBuilder.setLength(0);
            stringBuilder.append(tempString.toString());

            // Day names come back ordered by the week start index from the calendar settings.
            DayNamePair pair =
                    RecurrenceUtils.byDayNames(recurrence,
                            CalendarUtils.getWeekStartIndex(context));
            // If pair is not null then we have a by day field
            if(pair != null){
                String byDayString;
                stringBuilder.append(" ");
                // Only this exact code string gets the single "weekdays" word; any other set or
                // order of days is shown through on_day_of_week with the joined names.
                if(pair.codes.equals("MO,TU,WE,TH,FR")) {
                    byDayString = context.getString(R.string.weekdays); //weekdays
                } else {
                    String day = pair.names;
                    byDayString = String.format(
                            context.getString(R.string.on_day_of_week), day);
                }
                stringBuilder.append(byDayString);

                // Copies the builder back so tempString now holds the base phrase plus the day
                // detail.
                tempString.setLength(0);
                tempString.append(stringBuilder.toString());

            }
            else{ //if null then use the start time information

                stringBuilder.append(" ");

                // With no byDay field, the day is taken from the start time string instead.
                DayNamePair p = RecurrenceUtils.getStartDayName(recurrence, startTimeString);

                // When no start day is found, tempString is not updated, so the space just added
                // to the builder is dropped and the result stays as the base phrase.
                if(p != null) {
                    String day = p.names;

                    stringBuilder.append(String.format(
                            context.getString(R.string.on_day_of_week), day));

                    tempString.setLength(0);
                    tempString.append(stringBuilder.toString());
                }

            }
        }
        else if(repeatWeek == 6){ //monthly
            String byMonthDay = recurrence.byMonthDay;
            String repeatByNthDOW = null;

            //if bymonthday and byday are both null then byday isn't specified so it
            //searches for the startTimeString for day field
            if(byMonthDay == null) {
                // With neither byMonthDay nor byDay, the day of the month is read from dtStart
                // characters 6 and 7, the dd of a yyyyMMdd prefix, and stored into
                // recurrence.byMonthDay. When byDay is present it is read as an nth weekday such
                // as "2TU".
                if(recurrence.byDay == null) {
                    byMonthDay = recurrence.dtStart.substring(
                            6, 8);
                    recurrence.byMonthDay = byMonthDay;
                } else {
                    repeatByNthDOW = recurrence.byDay;
                }
            }


            // Only one character is removed, so "07" becomes "7"; "-1" is not affected.
            if(byMonthDay != null && byMonthDay.startsWith("0")){ // strip
                // preceeding
                // 0's off
                byMonthDay = byMonthDay.substring(1);
            }

            stringBuilder.setLength(0);
            stringBuilder.append(tempString.toString());
            stringBuilder.append(" ");

            if(byMonthDay != null) {

                // "-1" means the last day of the month and uses its own phrase instead of a day
                // number.
                if(byMonthDay.trim().equals("-1")) {
                    stringBuilder.append(context.getString(
                            R.string.recurrence_month_pattern_last_day));
                }
                else {
                    stringBuilder.append(
                            String.format(context.getString(R.string.on_day),
                                    byMonthDay));
                }
            }
            else if(repeatByNthDOW != null) {
                String Nth = null;
                int pos = 1;
                // Splits the count from the day code: "2TU" gives pos 1, Nth "2" and "TU"; "-1FR"
                // gives pos 2, Nth "-1" and "FR". A count outside 1 to 4 and -1 stays as the raw
                // digits.
                if (repeatByNthDOW.startsWith("-")) {
                    pos = 2;
                }
                Nth = repeatByNthDOW.substring(0, pos);
                String dayOfWeek = repeatByNthDOW.substring(pos);

                if (Nth.equals("1")) {
                    Nth = sOrdinalLabels[0];
                } else if (Nth.equals("2")) {
                    Nth = sOrdinalLabels[1];
                } else if (Nth.equals("3")) {
                    Nth = sOrdinalLabels[2];
                } else if (Nth.equals("4")) {
                    Nth = sOrdinalLabels[3];
                } else if (Nth.equals("-1")) {
                    Nth = sOrdinalLabels[4];
                }

                String day = RecurrenceUtils.getDayNameAfter(dayOfWeek);
                String repeatByNth;

                // With an interval other than 1, on_ordinal_day is appended after the interval
                // phrase. Otherwise the builder is cleared, so the monthly_on_day_count phrase
                // replaces the "monthly " prefix and its trailing space entirely.
                if(recurrence.interval != null && !recurrence.interval.equals("1")) {
                    repeatByNth = String.format(
                            context.getString(R.string.on_ordinal_day),
                            Nth, day);
                }
                else {
                    repeatByNth = String.format(
                            context.getString(R.string.monthly_on_day_count),
                            Nth, day);
                    stringBuilder.setLength(0);
                }

                stringBuilder.append(repeatByNth);
            }

            // One of the two branches above always runs in this method, because a missing
            // byMonthDay is either filled from dtStart or replaced by byDay, so tempString always
            // takes the new text.
            tempString.setLength(0);
            tempString.append(stringBuilder.toString());

        }
        else if(repeatWeek == 7){ //yearly
            String byMonthDay = recurrence.yearDate;

            //if no date is given, the date part of the start time is used
            if(byMonthDay == null){
                // Uses the first 8 characters of dtStart as the date, so dtStart must be at least
                // that long.
                byMonthDay = recurrence.dtStart.substring(0, 8);
            }

            stringBuilder.setLength(0);
            stringBuilder.append(tempString.toString());

            stringBuilder.append(" ");
            if(byMonthDay != null) {
                // DateHelper.formatDisplayDate renders the 8-character date string in display
                // form.
                stringBuilder.append(DateHelper.formatDisplayDate(context,
                        byMonthDay));
            }

            tempString.setLength(0);
            tempString.append(stringBuilder.toString());


        }

        //now do needed end info
        if(recurrence.until != null || recurrence.count != null){

            stringBuilder.setLength(0);
            stringBuilder.append(tempString.toString());

            // The shared Time is created on first use and then reused by every later call.
            if(untilTime == null){
                untilTime = new Time();
            }

            String endString = null;
            if(recurrence.until != null && !recurrence.until.equals("")){
                // An 8-character until is a date only and is read in UTC; longer values are read
                // in the app's time zone from AppUtils.getTimeZoneId.
                if(recurrence.until.length() == 8){
                    untilTime.switchTimezone("UTC");
                }
                else{
                    untilTime.switchTimezone(AppUtils.getTimeZoneId(context, null));
                }
                untilTime.parse(recurrence.until);
                // For an all-day value, the time of day is reset to midnight before it is
                // converted to milliseconds.
                if(untilTime.allDay){
                    untilTime.second = 0;
                    untilTime.minute = 0;
                    untilTime.hour = 0;
                }

                endString = String.format(context.getString(R.string.endByDate),
                        DateHelper.formatDateTime(context,
                                untilTime.toMillis(false)));

            }
            else if(recurrence.count != null && !recurrence.count.equals("")){
                // The count is parsed and picks the plural form, so "10" formats 10 into the
                // quantity form for 10. If both until and count are empty strings, endString stays
                // null and the text is unchanged.
                int num = Integer.parseInt(recurrence.count);

                endString = String.format(context.getResources().getQuantityString(
                        R.plurals.endByCount, num), num);
            }

            if(endString != null) {
                // The end phrase is appended directly; this code adds no separator before it.
                stringBuilder.append(endString);
            }
            tempString.setLength(0);
            tempString.append(stringBuilder.toString());

        }


        return tempString.toString();

    }

    /**
     * Same steps as formatRepeatRule, without fallbacks. Weekly without byDay, monthly without
     * byMonthDay or byDay, and yearly without yearDate produce only the base phrase, followed by
     * any end text. Unlike formatRepeatRule, this method never writes byMonthDay into the
     * recurrence.
     */
    public static String formatRepeatRuleAlt(Context context,
                                             StringBuilder stringBuilder,
                                             EventRecurrence recurrence,
                                             String startTimeString){

        ensureOrdinalLabels(context);

        // Cleared first so no earlier text survives, even when the method returns early.
        stringBuilder.setLength(0);

        if (recurrence == null) {
            return context.getString(R.string.does_not_repeat);
        }

        int repeatWeek = RecurrenceUtils.getFrequencyCode(recurrence);

        if (repeatWeek == 0 || repeatWeek == -1) {   //custom
            return context.getString(R.string.does_not_repeat);
        }


        StringBuilder tempString = new StringBuilder();

        if(repeatWeek != -1) {
            // The caller's recurrence gets the frequency name, and codes 2 to 4 get their fixed
            // byDay list, just as in formatRepeatRule.
            recurrence.freq = RecurrenceUtils.frequencyNames[repeatWeek];

            if(repeatWeek >= 2 && repeatWeek <= 4) {
                recurrence.byDay = RecurrenceUtils.byDayByFrequency[repeatWeek];
            }
        }

        switch(repeatWeek){
            case 1 : { //daily
                // A null interval or "1" gives the singular phrase; any other value is parsed as
                // the plural quantity, e.g. "2" gives the form for 2.
                if((recurrence.interval == null) || ((recurrence.interval != null) &&
                        recurrence.interval.equals("1"))){
                    tempString.append(context.getString(R.string.daily));
                }
                else{
                    tempString.append(String.format(context.getResources().getQuantityString(
                            R.plurals.recurrence_interval_daily,
                            Integer.parseInt(recurrence.interval)),
                            Integer.parseInt(recurrence.interval)));
                }
                break;
            }

            case 2 : { //weekdays
                tempString.append(context.getString(R.string.every_weekday));
                break;
            }

            case 3 : { //mon wed fri
                tempString.append(String.format(
                        context.getResources().getString(R.string.weekly),
                        getMonWedFriLabels()));
                break;
            }

            case 4 : { //tue thu
                tempString.append(String.format(
                        context.getResources().getString(R.string.weekly),
                        getTueThuLabels()));
                break;
            }

            case 5 : { //weekly
                if((recurrence.interval == null) || ((recurrence.interval != null) &&
                        recurrence.interval.equals("1"))){
                    tempString.append(context.getString(R.string.weekly_plain));
                }
                else{
                    tempString.append(String.format(context.getResources().getQuantityString(
                            R.plurals.recurrence_interval_weekly,
                            Integer.parseInt(recurrence.interval)),
                            Integer.parseInt(recurrence.interval)));
                }
                break;
            }

            case 6 : { //monthly
                if((recurrence.interval == null) || ((recurrence.interval != null) &&
                        recurrence.interval.equals("1"))){
                    tempString.append(context.getString(R.string.monthly));
                }
                else{
                    tempString.append(String.format(context.getResources().getQuantityString(
                            R.plurals.recurrence_interval_monthly,
                            Integer.parseInt(recurrence.interval)),
                            Integer.parseInt(recurrence.interval)));
                }
                break;
            }

            case 7 : { //yearly
                if((recurrence.interval == null) || ((recurrence.interval != null) &&
                        recurrence.interval.equals("1"))){
                    tempString.append(context.getString(R.string.yearly_plain));
                }
                else{
                    tempString.append(String.format(context.getResources().getQuantityString(
                            R.plurals.recurrence_interval_yearly,
                            Integer.parseInt(recurrence.interval)),
                            Integer.parseInt(recurrence.interval)));
                }
                break;
            }

        }


        //now add information about by day or month day or year day

        if(repeatWeek == 5){ //weekly
            stringBuilder.setLength(0);
            stringBuilder.append(tempString.toString());
            // When pair is null, tempString is left untouched, so a weekly rule with no byDay
            // shows only the base phrase.
            DayNamePair pair =
                    RecurrenceUtils.byDayNames(recurrence,
                            CalendarUtils.getWeekStartIndex(context));
            // If pair is not null then we have a by day field
            if(pair != null){
                String byDayString;
                stringBuilder.append(" ");
                if(pair.codes.equals("MO,TU,WE,TH,FR")) {
                    byDayString = context.getString(R.string.weekdays); //weekdays
                } else {
                    String day = pair.names;
                    byDayString = String.format(
                            context.getString(R.string.on_day_of_week), day);
                }
                stringBuilder.append(byDayString);

                tempString.setLength(0);
                tempString.append(stringBuilder.toString());

            }
        }
        else if(repeatWeek == 6){ //monthly
            String byMonthDay = recurrence.byMonthDay;
            String repeatByNthDOW = null;

            // byMonthDay takes precedence over byDay; when both are null neither branch below
            // runs.
            if(byMonthDay != null) {
                repeatByNthDOW = null;
            } else {
                repeatByNthDOW = recurrence.byDay;
                if(repeatByNthDOW != null) {
                    byMonthDay = null;
                }
            }

            // Removes one leading zero, so "09" becomes "9".
            if(byMonthDay != null && byMonthDay.startsWith("0")){ // strip
                // preceeding
                // 0's off
                byMonthDay = byMonthDay.substring(1);
            }

            stringBuilder.setLength(0);
            stringBuilder.append(tempString.toString());
            stringBuilder.append(" ");

            if(byMonthDay != null) {

                if(byMonthDay.trim().equals("-1")) {
                    stringBuilder.append(context.getString(R.string.recurrence_month_pattern_last_day));
                }
                else {
                    stringBuilder.append(String.format(context.getString(R.string.on_day),
                                    byMonthDay));
                }

                // tempString is updated only inside each branch, so with neither field the
                // trailing space stays in the builder and the base phrase is returned.
                tempString.setLength(0);
                tempString.append(stringBuilder.toString());
            }
            else if(repeatByNthDOW != null) {
                String Nth = null;
                int pos = 1;
                // "-2MO" splits into "-2" and "MO"; since only -1 has a label, "-2" stays as raw
                // digits.
                if (repeatByNthDOW.startsWith("-")) {
                    pos = 2;
                }
                Nth = repeatByNthDOW.substring(0, pos);
                String dayOfWeek = repeatByNthDOW.substring(pos);

                if (Nth.equals("1")) {
                    Nth = sOrdinalLabels[0];
                } else if (Nth.equals("2")) {
                    Nth = sOrdinalLabels[1];
                } else if (Nth.equals("3")) {
                    Nth = sOrdinalLabels[2];
                } else if (Nth.equals("4")) {
                    Nth = sOrdinalLabels[3];
                } else if (Nth.equals("-1")) {
                    Nth = sOrdinalLabels[4];
                }

                String day = RecurrenceUtils.getDayNameAfter(dayOfWeek);
                String repeatByNth;

                // With an interval other than 1 the ordinal phrase follows the interval text;
                // otherwise the builder is cleared and monthly_on_day_count stands alone.
                if(recurrence.interval != null && !recurrence.interval.equals("1")) {
                    repeatByNth = String.format(
                            context.getString(R.string.on_ordinal_day),
                            Nth, day);

                } else {
                    repeatByNth = String.format(
                            context.getString(R.string.monthly_on_day_count),
                            Nth, day);
                    stringBuilder.setLength(0);
                }

                stringBuilder.append(repeatByNth);

                tempString.setLength(0);
                tempString.append(stringBuilder.toString());
            }


        } else if(repeatWeek == 7){ //yearly
            // Only yearDate is used; there is no fallback to dtStart here.
            String byMonthDay = recurrence.yearDate;

            stringBuilder.setLength(0);
            stringBuilder.append(tempString.toString());
            stringBuilder.append(" ");
            if(byMonthDay != null) {

                stringBuilder.append(
                        DateHelper.formatDisplayDate(context, byMonthDay));

                // Set only when a date was appended, so a missing yearDate leaves the base phrase
                // without the trailing space.
                tempString.setLength(0);
                tempString.append(stringBuilder.toString());
            }
        }

        //now do needed end info
        if(recurrence.until != null || recurrence.count != null){

            stringBuilder.setLength(0);
            stringBuilder.append(tempString.toString());

            if(untilTime == null){
                untilTime = new Time();
            }

            String endString = null;
            if(recurrence.until != null && !recurrence.until.equals("")){
                // An 8-character date-only until is read in UTC; longer values use the app's time
                // zone.
                if(recurrence.until.length() == 8){
                    untilTime.switchTimezone("UTC");
                }
                else{
                    untilTime.switchTimezone(AppUtils.getTimeZoneId(context, null));
                }
                untilTime.parse(recurrence.until);
                // All-day values are moved to midnight before conversion so the displayed end date
                // does not carry a time.
                if(untilTime.allDay){
                    untilTime.second = 0;
                    untilTime.minute = 0;
                    untilTime.hour = 0;
                }

                endString = String.format(context.getString(R.string.endByDate),
                        DateHelper.formatDateTime(context,
                                untilTime.toMillis(false)));
            }
            else if(recurrence.count != null && !recurrence.count.equals("")) {
                // Parsed count picks the plural form, e.g. "5" gives the form for 5 with 5 filled
                // in.
                int num = Integer.parseInt(recurrence.count);

                endString = String.format(context.getResources().getQuantityString(
                        R.plurals.endByCount, num), num);
            }

            if(endString != null) {
                stringBuilder.append(endString);
            }
            tempString.setLength(0);
            tempString.append(stringBuilder.toString());

        }


        return tempString.toString();

    }

    /**
     * Loads the ordinal array the first time and records the default language. On later calls the
     * array is fetched again whenever the default language differs from the recorded one;
     * otherwise the cached array is reused.
     */
    private static void ensureOrdinalLabels(Context activity) {
        if (sCachedLanguage == null) {
            sCachedLanguage = Locale.getDefault().getLanguage();
            sOrdinalLabels = activity.getResources().getStringArray(R.array.ordinal_labels);
        } else if (!sCachedLanguage.equals(Locale.getDefault().getLanguage())) {
            sOrdinalLabels = activity.getResources().getStringArray(R.array.ordinal_labels);
        }
    }
}
