/*
 * Expands RFC 5545 repeat rules into epoch-millisecond occurrence starts. Each public method runs
 * expand once per rule into a shared list, then sorts or takes the maximum of that list. expand
 * parses one rule, walks period after period from the start's own day, week, month or year, and
 * asks monthDates for each MONTHLY or YEARLY period's dates. expandDates also adds dtStart itself,
 * and uses withStartCounted to lower COUNT when dtStart is not an occurrence of the rule.
 */
package app.recurrence2;

import app.calendar2.JulianDayUtils;
import app.recurrence.EventRecurrence;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Expands repeat rules into the start times of their occurrences. Understands FREQ, INTERVAL,
 * COUNT, UNTIL, BYDAY (with ordinals such as 2MO or -1FR) and BYMONTHDAY (negative counts from
 * the month's end). dtStart is an RFC 5545 value: a date alone or ending in Z is UTC, any other
 * is local time.
 */
public abstract class RecurrenceDateUtils {

    /**
     * Index plus one is the DayOfWeek value, so "MO" gives 1 (MONDAY) and "SU" gives 7.
     */
    private static final List<String> DAY_CODES = List.of("MO", "TU", "WE", "TH", "FR", "SA", "SU");
    /** Stops rules that can never match again. */
    private static final int MAX_PERIODS = 10000;

    /** Starts of the occurrences between from and to (inclusive); local dtStart in the phone's zone. */
    public static long[] getOccurrences(String dtStart, String[] rules, long from, long to) {
        List<Long> found = new ArrayList<>();
        for (String rule : rules) {
            expand(rule, dtStart, zoneOf(dtStart, TimeZone.getDefault().getID()), from, to, found);
        }
        // Two rules may yield the same instant; sorting and then distinct keeps one copy in
        // ascending order.
        return found.stream().sorted().distinct().mapToLong(Long::longValue).toArray();
    }

    /**
     * The start of the last occurrence of bounded rules (COUNT or UNTIL); local dtStart in tz, an
     * all-day one in UTC. 0 when there is none.
     */
    public static long getLastOccurrence(String dtStart, String[] rules, String tz, boolean allDay) {
        List<Long> found = new ArrayList<>();
        // An all-day event is expanded in UTC whatever form dtStart has.
        ZoneId zone = allDay ? ZoneOffset.UTC : zoneOf(dtStart, tz);
        for (String rule : rules) {
            // With an unbounded window, a rule with neither COUNT nor UNTIL runs until
            // MAX_PERIODS, so its last start is the one in the final period.
            expand(rule, dtStart, zone, Long.MIN_VALUE, Long.MAX_VALUE, found);
        }
        return found.stream().mapToLong(Long::longValue).max().orElse(0);
    }

    private static ZoneId zoneOf(String dtStart, String tz) {
        // An 8-character value is a date alone (yyyyMMdd).
        return dtStart.length() == 8 || dtStart.endsWith("Z") ? ZoneOffset.UTC : ZoneId.of(tz);
    }

    private static void expand(String rule, String dtStart, ZoneId zone, long from, long to, List<Long> out) {
        if (rule == null) {
            return;
        }
        String freq = null;
        int interval = 1;
        // COUNT 0 means no limit, and UNTIL at Long.MAX_VALUE means no end date.
        int count = 0;
        long until = Long.MAX_VALUE;
        List<DayOfWeek> byDay = new ArrayList<>();
        List<Integer> ordinals = new ArrayList<>();
        List<Integer> byMonthDay = new ArrayList<>();
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = part.substring(eq + 1).trim();
            switch (part.substring(0, eq).trim()) {
                case "FREQ": freq = value; break;
                // An INTERVAL below 1 becomes 1.
                case "INTERVAL": interval = Math.max(1, Integer.parseInt(value)); break;
                case "COUNT": count = Integer.parseInt(value); break;
                case "UNTIL": until = toMillis(value, zone); break;
                case "BYDAY":
                    for (String day : value.split(",")) {
                        // The last two characters are the weekday and the rest is its ordinal:
                        // "-1FR" gives FRIDAY with -1, "+2MO" gives MONDAY with 2, and "TU" gives
                        // TUESDAY with 0 (every Tuesday). byDay and ordinals stay parallel by
                        // index.
                        byDay.add(DayOfWeek.of(DAY_CODES.indexOf(day.substring(day.length() - 2)) + 1));
                        String ordinal = day.substring(0, day.length() - 2).replace("+", "");
                        ordinals.add(ordinal.isEmpty() ? 0 : Integer.parseInt(ordinal));
                    }
                    break;
                case "BYMONTHDAY":
                    for (String day : value.split(",")) {
                        byMonthDay.add(Integer.parseInt(day));
                    }
                    break;
                default: break;
            }
        }
        // A rule without FREQ adds nothing.
        if (freq == null) {
            return;
        }
        LocalDateTime first = parseLocal(dtStart);
        LocalDate firstDate = first.toLocalDate();
        int emitted = 0;
        for (long period = 0; period < MAX_PERIODS; period++) {
            // The TreeSet orders a period's dates and merges duplicates, such as BYMONTHDAY=1 and
            // BYDAY=1MO landing on the same day.
            TreeSet<LocalDate> dates = new TreeSet<>();
            // With INTERVAL=2, period 3 is 6 days, weeks, months or years after the start.
            long step = period * interval;
            switch (freq) {
                case "DAILY":
                    dates.add(firstDate.plusDays(step));
                    break;
                case "WEEKLY": {
                    // Weeks begin on Monday; each wanted weekday is found at or after that Monday,
                    // and the start's own weekday is used when BYDAY is absent.
                    LocalDate weekBegin = firstDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(step);
                    for (DayOfWeek day : byDay.isEmpty() ? List.of(firstDate.getDayOfWeek()) : byDay) {
                        dates.add(weekBegin.with(TemporalAdjusters.nextOrSame(day)));
                    }
                    break;
                }
                case "MONTHLY":
                    // Both MONTHLY and YEARLY take their dates from the start's month; YEARLY only
                    // moves it by whole years.
                    monthDates(dates, YearMonth.from(firstDate).plusMonths(step), firstDate.getDayOfMonth(), byDay, ordinals, byMonthDay);
                    break;
                case "YEARLY":
                    monthDates(dates, YearMonth.from(firstDate).plusYears(step), firstDate.getDayOfMonth(), byDay, ordinals, byMonthDay);
                    break;
                default:
                    return;
            }
            for (LocalDate date : dates) {
                // Dates in the first period that fall before the start are neither emitted nor
                // counted.
                if (date.isBefore(firstDate)) {
                    continue;
                }
                // Each date takes the start's time of day in the rule's zone.
                long start = date.atTime(first.toLocalTime()).atZone(zone).toInstant().toEpochMilli();
                // Dates rise from period to period, so the first start past UNTIL or past to ends
                // the expansion.
                if (start > until || start > to) {
                    return;
                }
                // Starts before from still count, so COUNT is counted from dtStart, not from the
                // window.
                emitted++;
                if (start >= from) {
                    out.add(start);
                }
                if (count > 0 && emitted >= count) {
                    return;
                }
            }
        }
    }

    private static void monthDates(TreeSet<LocalDate> out, YearMonth month, int defaultDay, List<DayOfWeek> byDay,
            List<Integer> ordinals, List<Integer> byMonthDay) {
        int length = month.lengthOfMonth();
        for (int day : byMonthDay) {
            // A negative day counts back from the end: -1 in a 30-day month is day 30. Days the
            // month lacks, such as 31 in a 30-day month, are dropped.
            int d = day < 0 ? length + day + 1 : day;
            if (d >= 1 && d <= length) {
                out.add(month.atDay(d));
            }
        }
        for (int i = 0; i < byDay.size(); i++) {
            LocalDate firstOfDay = month.atDay(1).with(TemporalAdjusters.nextOrSame(byDay.get(i)));
            List<LocalDate> all = new ArrayList<>();
            // Collects every date of that weekday in the month, stopping when the month changes.
            for (LocalDate d = firstOfDay; d.getMonthValue() == month.getMonthValue(); d = d.plusWeeks(1)) {
                all.add(d);
            }
            int ordinal = ordinals.get(i);
            if (ordinal == 0) {
                out.addAll(all);
            } else {
                // Ordinal 2 picks index 1, and -1 picks the last. An ordinal the month cannot
                // meet, such as 5MO in a month with four Mondays, adds nothing.
                int index = ordinal > 0 ? ordinal - 1 : all.size() + ordinal;
                if (index >= 0 && index < all.size()) {
                    out.add(all.get(index));
                }
            }
        }
        // With no BY parts, the start's day of month is used, so a start on the 31st repeats only
        // in 31-day months.
        if (byDay.isEmpty() && byMonthDay.isEmpty() && defaultDay <= length) {
            out.add(month.atDay(defaultDay));
        }
    }

    private static LocalDateTime parseLocal(String value) {
        // Otherwise the first 15 characters are read as yyyyMMdd'T'HHmmss, which leaves out a
        // trailing Z.
        return value.length() == 8 ? LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay()
                : LocalDateTime.parse(value.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
    }

    private static long toMillis(String value, ZoneId zone) {
        // A trailing Z means UTC; any other UNTIL is read in the rule's zone.
        ZoneId in = value.endsWith("Z") ? ZoneOffset.UTC : zone;
        // An all-day UNTIL is the whole of its day.
        return value.length() == 8 ? parseLocal(value).plusDays(1).minusNanos(1000000).atZone(in).toInstant().toEpochMilli()
                : parseLocal(value).atZone(in).toInstant().toEpochMilli();
    }

    /**
     * The starts between from and to (inclusive) of an event that begins at dtStart and repeats
     * by the recurrence, dtStart itself first, as RFC 5545 counts it: so when dtStart is not one
     * of the rule's days, the second entry is the rule's first occurrence.
     */
    public static long[] expandDates(Calendar dtStart, EventRecurrence recurrence, long from, long to) {
        List<Long> found = new ArrayList<>();
        // dtStart is always listed when it lies in the window, whether or not the rule matches it.
        if (dtStart.getTimeInMillis() >= from && dtStart.getTimeInMillis() <= to) {
            found.add(dtStart.getTimeInMillis());
        }
        String start = JulianDayUtils.format(dtStart, false, false);
        for (String rule : recurrence.getRules()) {
            List<Long> atStart = new ArrayList<>();
            // This first pass ends at dtStart, only to learn whether the rule yields dtStart or
            // anything earlier.
            expand(rule, start, dtStart.getTimeZone().toZoneId(), Long.MIN_VALUE, dtStart.getTimeInMillis(), atStart);
            // When it yields nothing, dtStart is an extra first occurrence and takes one from
            // COUNT.
            if (rule != null && atStart.isEmpty()) {
                rule = withStartCounted(rule);
            }
            // A null rule from withStartCounted adds nothing, so a COUNT=1 rule leaves dtStart
            // alone.
            expand(rule, start, dtStart.getTimeZone().toZoneId(), from, to, found);
        }
        // When dtStart is also a rule occurrence, distinct drops the second copy.
        return found.stream().sorted().distinct().mapToLong(Long::longValue).toArray();
    }

    /** The rule with its COUNT lowered by one for a start that counts first; null when none remain. */
    private static String withStartCounted(String rule) {
        StringBuilder out = new StringBuilder();
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq >= 0 && part.substring(0, eq).trim().equals("COUNT")) {
                int count = Integer.parseInt(part.substring(eq + 1).trim());
                // COUNT=1 is used up by dtStart itself.
                if (count == 1) {
                    return null;
                }
                // COUNT=3 becomes COUNT=2; a COUNT of 0 or below is kept as it is.
                if (count > 1) {
                    part = "COUNT=" + (count - 1);
                }
            }
            // The trailing ';' is harmless because expand skips parts without '='.
            out.append(part).append(';');
        }
        return out.toString();
    }
}
