/*
 * Robolectric tests that run English text, and French text under the fr-rFR qualifier, through
 * QuickAddParser and check the event it returns: title, all-day flag, begin, end and recurrence
 * rule. Before each test, setUp gives Phone.setUp a fresh temporary file holding one calendar
 * line, and parse sends every input through the same parseQuickAdd call. Expected instants come
 * from the helpers day and at, in the default time zone and relative to the moment the test runs.
 */
package app.accounts;

import android.app.Application;

import com.jalvivex.vera.domain.CalendarEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules by which QuickAddParser reads free text (English, US locale). */
@RunWith(RobolectricTestRunner.class)
public class QuickAddParserTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new temporary file per test, so each test starts from the same single line.
        File events = File.createTempFile("events", ".txt");
        Files.writeString(events.toPath(), "calendar|Personal|#E53935|me@example.com\n");
        Phone.setUp(events.getPath());
        app = RuntimeEnvironment.getApplication();
    }

    /** Parses (and saves) as quick add does, which first notes a change of locale. */
    private CalendarEvent parse(String text) {
        return QuickAddParser.getInstance(app).parseQuickAdd(app, text, 0, TimeZone.getDefault().getID(), false);
    }

    /** Midnight of today plus days, with the hour and minute set. */
    private static long day(int days, int hour, int minute) {
        // Today's date moved by days, then hour and minute set and seconds cleared: day(1, 13, 0)
        // is tomorrow at 13:00, and day(0, 0, 0) is today's midnight.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    private static void assertAllDay(CalendarEvent e, String title, long begin, int days) {
        assertEquals(title, e.getTitle());
        assertTrue(e.isAllday());
        assertEquals(begin, e.getBegin());
        assertEquals(at(begin).getTimeInMillis(), e.getBegin());
        Calendar end = at(begin);
        // Adding calendar days rather than days times 24 hours keeps the expected end at local
        // midnight across a daylight-saving change.
        end.add(Calendar.DAY_OF_MONTH, days);
        assertEquals(end.getTimeInMillis(), e.getEnd());
    }

    /** Dates: ISO and month-first numbers, month names, relative words; no time makes it all-day. */
    @Test
    public void datesWithoutTimeAreAllDay() {
        Calendar iso = Calendar.getInstance();
        // clear() zeroes the time fields, so the set below yields local midnight of that date.
        iso.clear();
        iso.set(2027, Calendar.MAY, 4);
        assertAllDay(parse("Conference 2027-05-04"), "Conference", iso.getTimeInMillis(), 1);
        // set changes only the date fields, so the time stays at midnight.
        iso.set(2027, Calendar.MARCH, 13);
        // In the US locale a slashed date is month first: 03/13/2027 is March 13.
        assertAllDay(parse("Exam 03/13/2027"), "Exam", iso.getTimeInMillis(), 1);
        assertAllDay(parse("Holiday in 3 days"), "Holiday", day(3, 0, 0), 1);
        assertAllDay(parse("Party day after tomorrow"), "Party", day(2, 0, 0), 1);
        assertAllDay(parse("Dentist tomorrow"), "Dentist", day(1, 0, 0), 1);

        CalendarEvent march = parse("Trip march 3");
        assertEquals(Calendar.MARCH, at(march.getBegin()).get(Calendar.MONTH));
        assertEquals(3, at(march.getBegin()).get(Calendar.DAY_OF_MONTH));
        // With no year given, the date must not fall before today, whatever day the test runs.
        assertFalse(march.getBegin() < day(0, 0, 0));
    }

    /** Ranges: two month dates, two weekdays and "until tomorrow" span days, the end exclusive. */
    @Test
    public void dateRanges() {
        CalendarEvent trip = parse("Trip march 3 - march 5");
        assertEquals("Trip", trip.getTitle());
        // The end is exclusive: March 3 to March 5 spans three days, ending at the midnight that
        // starts March 6.
        assertAllDay(trip, "Trip", trip.getBegin(), 3);
        assertEquals(3, at(trip.getBegin()).get(Calendar.DAY_OF_MONTH));

        CalendarEvent workshop = parse("Workshop friday-saturday");
        assertAllDay(workshop, "Workshop", workshop.getBegin(), 2);
        // The range begins on a Friday and covers Friday and Saturday.
        assertEquals(Calendar.FRIDAY, at(workshop.getBegin()).get(Calendar.DAY_OF_WEEK));
        // The word "on" before a weekday does not stay in the title.
        assertEquals("Meeting", parse("Meeting on friday").getTitle());

        // "until tomorrow" starts today and covers today and tomorrow: two days from today's
        // midnight.
        assertAllDay(parse("Visit until tomorrow"), "Visit", day(0, 0, 0), 2);
    }

    /** A French range of two day-month dates, each day followed by a space. */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void frenchDayMonthRange() {
        CalendarEvent holiday = parse("Vacances du 15 mars au 18 mars");
        // 15 to 18 March inclusive is four days, ending at the midnight that starts the 19th.
        assertAllDay(holiday, "Vacances", holiday.getBegin(), 4);
        assertEquals(15, at(holiday.getBegin()).get(Calendar.DAY_OF_MONTH));
    }

    /** Times: am/pm, minutes, spelled numbers, ranges; one hour by default; small hours are pm. */
    @Test
    public void timesAndTimeRanges() {
        CalendarEvent lunch = parse("Lunch with Anna tomorrow at 1pm");
        assertEquals("Lunch with Anna", lunch.getTitle());
        assertFalse(lunch.isAllday());
        // With a single time the event lasts one hour: 13:00 to 14:00.
        assertEquals(day(1, 13, 0), lunch.getBegin());
        assertEquals(day(1, 14, 0), lunch.getEnd());

        CalendarEvent dinner = parse("Dinner tomorrow 8:30pm");
        assertEquals(day(1, 20, 30), dinner.getBegin());
        assertEquals(day(1, 21, 30), dinner.getEnd());

        // The pm after "3-5" applies to both ends: 15:00 to 17:00.
        CalendarEvent meeting = parse("Meeting tomorrow 3-5pm");
        assertEquals("Meeting", meeting.getTitle());
        assertEquals(day(1, 15, 0), meeting.getBegin());
        assertEquals(day(1, 17, 0), meeting.getEnd());
        CalendarEvent talk = parse("Talk tomorrow 4pm-10pm");
        assertEquals("Talk", talk.getTitle());
        assertEquals(day(1, 16, 0), talk.getBegin());
        assertEquals(day(1, 22, 0), talk.getEnd());
        CalendarEvent party = parse("Party tomorrow 8pm-11pm");
        assertEquals(day(1, 20, 0), party.getBegin());
        assertEquals(day(1, 23, 0), party.getEnd());

        assertEquals(day(1, 15, 0), parse("Review tomorrow at three pm").getBegin());
        // hours up to 6 without a morning word are afternoon hours
        assertEquals(day(0, 17, 0), parse("Call Bob at 5").getBegin());
        // a morning hour today that has already passed moves to the evening
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Run at 10:30 the hour is 10, so 9 has passed and 21:00 is expected; run at 9:15 the hour
        // is 9 and 9:00 today is still expected.
        assertEquals(day(0, hour > 9 ? 21 : 9, 0), parse("Call Ann at 9").getBegin());
        // A morning hour on a later day stays in the morning.
        assertEquals(day(1, 9, 0), parse("Call Ann tomorrow at 9").getBegin());
    }

    /** Repeats: keywords, intervals, week days, day of month, nth weekday, birthdays. */
    @Test
    public void repeatRules() {
        // Each rule string names FREQ and INTERVAL, even an interval of 1, and ends with a
        // semicolon.
        assertEquals("FREQ=DAILY;INTERVAL=1;", parse("Gym daily 7am").getRecurrence());
        assertEquals("FREQ=DAILY;INTERVAL=3;", parse("Pay bills every 3 days").getRecurrence());
        CalendarEvent yoga = parse("Yoga every 2 weeks");
        assertEquals("Yoga", yoga.getTitle());
        assertEquals("FREQ=WEEKLY;INTERVAL=2;", yoga.getRecurrence());
        assertEquals("FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=15;", parse("Rent monthly on day 15").getRecurrence());
        // 1MO is the first Monday of the month; the -1FR below counts from the end, the last
        // Friday.
        assertEquals("FREQ=MONTHLY;INTERVAL=2;BYDAY=1MO;", parse("Meet every 2 months on the first monday").getRecurrence());
        assertEquals("FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR;", parse("Club monthly on the last friday").getRecurrence());
        // "birthday" in the text makes a yearly all-day event and stays in the title.
        CalendarEvent birthday = parse("Mum's birthday march 3");
        assertEquals("FREQ=YEARLY;INTERVAL=1;", birthday.getRecurrence());
        assertEquals("Mum's birthday", birthday.getTitle());
        assertTrue(birthday.isAllday());
    }

    /** A weekly rule with days starts on the first of those days from today on. */
    @Test
    public void weeklyDaysMoveTheStart() {
        CalendarEvent standup = parse("Standup every monday wednesday friday at 10am");
        assertEquals("Standup", standup.getTitle());
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE,FR;", standup.getRecurrence());
        Calendar begin = at(standup.getBegin());
        int weekday = begin.get(Calendar.DAY_OF_WEEK);
        assertTrue(weekday == Calendar.MONDAY || weekday == Calendar.WEDNESDAY || weekday == Calendar.FRIDAY);
        assertEquals(10, begin.get(Calendar.HOUR_OF_DAY));
        // With Monday, Wednesday and Friday the farthest first day is two days ahead (Saturday to
        // Monday), so the begin falls before day(3, 0, 0).
        assertTrue(standup.getBegin() >= day(0, 0, 0) && standup.getBegin() < day(3, 0, 0));
        // The expected begin is the first of the next seven days, today included even after 10:00,
        // that is a Monday, Wednesday or Friday.
        for (int d = 0; d < 7; d++) {
            int w = at(day(d, 10, 0)).get(Calendar.DAY_OF_WEEK);
            if (w == Calendar.MONDAY || w == Calendar.WEDNESDAY || w == Calendar.FRIDAY) {
                assertEquals(day(d, 10, 0), standup.getBegin());
                break;
            }
        }
        // 3600000 ms is one hour, the default length.
        assertEquals(3600000L, standup.getEnd() - standup.getBegin());
    }

    /** The summary names the time and the repeat in words. */
    @Test
    public void summaryOfARepeatingEvent() {
        QuickAddParser parser = QuickAddParser.getInstance(app);
        String summary = parser.formatEvent(parse("Chess every 2 weeks on monday at 6pm"));
        // Only the start and end are fixed, so the characters between 6:00 and PM are not checked.
        assertTrue(summary, summary.startsWith("6:00") && summary.endsWith("PM, Every 2 weeks on Monday"));
        assertEquals("Monthly on the last Friday", parser.formatEvent(parse("Club monthly on the last friday")));
    }

    /** French: day-first numeric dates and "15h" / "à 12h30" times; the locale is read on each parse. */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void frenchDatesAndTimes() {
        // French numbers are day first: 13/03/2027 is March 13, and 15h is 15:00.
        CalendarEvent meeting = parse("Réunion 13/03/2027 15h");
        assertEquals("Réunion", meeting.getTitle());
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2027, Calendar.MARCH, 13, 15, 0);
        assertEquals(expected.getTimeInMillis(), meeting.getBegin());
        CalendarEvent lunch = parse("Déjeuner 2027-03-13 à 12h30");
        assertEquals("Déjeuner", lunch.getTitle());
        expected.set(2027, Calendar.MARCH, 13, 12, 30);
        assertEquals(expected.getTimeInMillis(), lunch.getBegin());
    }

    /** Without a calendar the user may write to, nothing is made. */
    @Test
    public void noCalendarNoEvent() throws Exception {
        // Deletes every calendar through the resolver, so parse has none to write to and returns
        // null.
        app.getContentResolver().delete(android.provider.CalendarContract.Calendars.CONTENT_URI, null, null);
        assertNull(parse("Lunch tomorrow at 1pm"));
    }
}
