// Stand-in for the recurrence expansion (RRULE + DURATION) of the phone's calendar provider, which Robolectric lacks.
package phone.calendar;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Turns an event's RRULE into the start times of its occurrences. Understands FREQ
 * (DAILY/WEEKLY/MONTHLY/YEARLY), INTERVAL, COUNT, UNTIL, BYDAY (with ordinals such as 2MO or
 * -1FR in monthly and yearly rules), BYMONTHDAY (negative counts from the month's end) and WKST.
 * Other parts are ignored. Occurrences keep the wall-clock time of DTSTART in the given zone.
 * Plain java.time, no Android types.
 */
public final class RecurrenceExpander {

    /** Stops rules that can never match again (e.g. BYMONTHDAY=31 on a February-only pattern). */
    private static final int MAX_PERIODS = 100_000;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

    private RecurrenceExpander() {
    }

    /**
     * Parses an RFC 2445 duration such as "P3600S", "PT1H", "P1D", "P1W" or "P1DT2H30M" into
     * milliseconds. Null or unreadable text gives 0.
     */
    public static long parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim().toUpperCase(Locale.ROOT);
        int sign = 1;
        if (s.startsWith("-")) {
            sign = -1;
            s = s.substring(1);
        } else if (s.startsWith("+")) {
            s = s.substring(1);
        }
        if (!s.startsWith("P")) {
            return 0;
        }
        long total = 0;
        long number = 0;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'T': break;
                case 'W': total += number * 7 * 86_400_000L; break;
                case 'D': total += number * 86_400_000L; break;
                case 'H': total += number * 3_600_000L; break;
                case 'M': total += number * 60_000L; break;
                case 'S': total += number * 1_000L; break;
                default: return 0;
            }
            number = 0;
        }
        return sign * total;
    }

    /** True when the rule ends (COUNT or UNTIL), so its last occurrence can be computed. */
    public static boolean isBounded(String rrule) {
        String upper = rrule.toUpperCase(Locale.ROOT);
        return upper.contains("COUNT=") || upper.contains("UNTIL=");
    }

    /**
     * Start times (epoch ms, ascending) of the occurrences of rrule that overlap the range, i.e.
     * start <= rangeEnd and start + duration >= rangeBegin. dtstart is the first occurrence's
     * start; occurrences are laid out in zone.
     */
    public static List<Long> expand(String rrule, long dtstart, long duration, ZoneId zone,
            long rangeBegin, long rangeEnd) {
        String freq = null;
        int interval = 1;
        int count = 0;
        Long until = null;
        DayOfWeek weekStart = DayOfWeek.MONDAY;
        List<Integer> byDayOrdinal = new ArrayList<>();
        List<DayOfWeek> byDay = new ArrayList<>();
        List<Integer> byMonthDay = new ArrayList<>();

        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = part.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            String value = part.substring(eq + 1).trim().toUpperCase(Locale.ROOT);
            switch (name) {
                case "FREQ": freq = value; break;
                case "INTERVAL": interval = Math.max(1, Integer.parseInt(value)); break;
                case "COUNT": count = Integer.parseInt(value); break;
                case "UNTIL": until = parseUntil(value, zone); break;
                case "WKST": weekStart = dayOf(value); break;
                case "BYDAY":
                    for (String day : value.split(",")) {
                        String code = day.substring(day.length() - 2);
                        String ordinal = day.substring(0, day.length() - 2).replace("+", "");
                        byDay.add(dayOf(code));
                        byDayOrdinal.add(ordinal.isEmpty() ? 0 : Integer.parseInt(ordinal));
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

        List<Long> result = new ArrayList<>();
        if (freq == null) {
            return result;
        }
        ZonedDateTime first = Instant.ofEpochMilli(dtstart).atZone(zone);
        LocalDate firstDate = first.toLocalDate();
        LocalTime time = first.toLocalTime();
        int emitted = 0;

        for (long period = 0; period < MAX_PERIODS; period++) {
            TreeSet<LocalDate> dates = new TreeSet<>();
            long step = period * interval;
            switch (freq) {
                case "DAILY": {
                    LocalDate d = firstDate.plusDays(step);
                    if ((byDay.isEmpty() || byDay.contains(d.getDayOfWeek()))
                            && (byMonthDay.isEmpty() || matchesMonthDay(d, byMonthDay))) {
                        dates.add(d);
                    }
                    break;
                }
                case "WEEKLY": {
                    LocalDate weekBegin = firstDate.with(TemporalAdjusters.previousOrSame(weekStart))
                            .plusWeeks(step);
                    if (byDay.isEmpty()) {
                        dates.add(weekBegin.with(TemporalAdjusters.nextOrSame(firstDate.getDayOfWeek())));
                    } else {
                        for (DayOfWeek dow : byDay) {
                            dates.add(weekBegin.with(TemporalAdjusters.nextOrSame(dow)));
                        }
                    }
                    break;
                }
                case "MONTHLY":
                    addMonthDates(dates, YearMonth.from(firstDate).plusMonths(step), firstDate.getDayOfMonth(),
                            byDay, byDayOrdinal, byMonthDay);
                    break;
                case "YEARLY":
                    // Without BYMONTH (not supported) the month is DTSTART's month.
                    addMonthDates(dates, YearMonth.from(firstDate).plusYears(step), firstDate.getDayOfMonth(),
                            byDay, byDayOrdinal, byMonthDay);
                    break;
                default:
                    return result;
            }

            for (LocalDate d : dates) {
                if (d.isBefore(firstDate)) {
                    continue;
                }
                long start = ZonedDateTime.of(d, time, zone).toInstant().toEpochMilli();
                if ((until != null && start > until) || start > rangeEnd) {
                    return result;
                }
                emitted++;
                if (start + duration >= rangeBegin) {
                    result.add(start);
                }
                if (count > 0 && emitted >= count) {
                    return result;
                }
            }
        }
        return result;
    }

    /** Candidate days of one month for MONTHLY and YEARLY rules. */
    private static void addMonthDates(TreeSet<LocalDate> out, YearMonth month, int defaultDay,
            List<DayOfWeek> byDay, List<Integer> byDayOrdinal, List<Integer> byMonthDay) {
        int length = month.lengthOfMonth();
        if (!byMonthDay.isEmpty()) {
            for (int md : byMonthDay) {
                int day = md > 0 ? md : length + md + 1;
                if (day >= 1 && day <= length) {
                    LocalDate d = month.atDay(day);
                    // With both parts, BYDAY only filters the BYMONTHDAY days.
                    if (byDay.isEmpty() || byDay.contains(d.getDayOfWeek())) {
                        out.add(d);
                    }
                }
            }
        } else if (!byDay.isEmpty()) {
            LocalDate firstOfMonth = month.atDay(1);
            for (int i = 0; i < byDay.size(); i++) {
                DayOfWeek dow = byDay.get(i);
                int ordinal = byDayOrdinal.get(i);
                if (ordinal == 0) {
                    for (LocalDate d = firstOfMonth.with(TemporalAdjusters.nextOrSame(dow));
                            d.getMonth() == firstOfMonth.getMonth(); d = d.plusWeeks(1)) {
                        out.add(d);
                    }
                } else {
                    LocalDate d = firstOfMonth.with(TemporalAdjusters.dayOfWeekInMonth(ordinal, dow));
                    if (d.getMonth() == firstOfMonth.getMonth()) {
                        out.add(d);
                    }
                }
            }
        } else if (defaultDay <= length) {
            out.add(month.atDay(defaultDay));
        }
    }

    private static boolean matchesMonthDay(LocalDate d, List<Integer> byMonthDay) {
        int length = d.lengthOfMonth();
        for (int md : byMonthDay) {
            if (d.getDayOfMonth() == (md > 0 ? md : length + md + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * UNTIL as epoch ms: "yyyyMMdd" is the end of that day in zone, "yyyyMMddTHHmmssZ" is UTC and
     * "yyyyMMddTHHmmss" is local to zone.
     */
    private static long parseUntil(String value, ZoneId zone) {
        if (value.length() == 8) {
            return LocalDate.parse(value, DATE).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
        }
        if (value.endsWith("Z")) {
            return LocalDateTime.parse(value.substring(0, value.length() - 1), DATE_TIME)
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        return LocalDateTime.parse(value, DATE_TIME).atZone(zone).toInstant().toEpochMilli();
    }

    private static DayOfWeek dayOf(String code) {
        switch (code) {
            case "MO": return DayOfWeek.MONDAY;
            case "TU": return DayOfWeek.TUESDAY;
            case "WE": return DayOfWeek.WEDNESDAY;
            case "TH": return DayOfWeek.THURSDAY;
            case "FR": return DayOfWeek.FRIDAY;
            case "SA": return DayOfWeek.SATURDAY;
            case "SU": return DayOfWeek.SUNDAY;
            default: throw new IllegalArgumentException("Unknown weekday in RRULE: " + code);
        }
    }
}
