/*
 * Converts between recurrence rule strings (KEY=VALUE parts joined by ';') and EventRecurrence
 * objects, and maps frequencies and weekday codes to menu-style numbers and display labels. Each
 * append method writes one part ending in ';'. appendRule calls them in a fixed order, and
 * toRuleString trims the final ';'. parseInto goes the other way, pulling each known key's value
 * out by substring search. getFrequencyCode (0–7) and getFrequencyIndex (0–6) classify a
 * recurrence, splitting weekly by preset BYDAY lists, and the static arrays line up with those
 * numbers. Weekday lists are built Monday first into shared static state by initWeekDays, which
 * getStartDayName reads, or rotated to any start day by buildWeekDays.
 */
package app.recurrence2;

import android.text.format.Time;

import app.calendar2.DateHelper;
import app.recurrence.DayNamePair;
import app.recurrence.EventRecurrence;
import app.recurrence.WeekDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public abstract class RecurrenceUtils {

	
	

	/**
	 * Entries line up with getFrequencyCode results: codes 2, 3 and 4 map to their preset BYDAY
	 * lists, and every other code, including 5 for a custom weekly rule, maps to null; eight
	 * entries cover codes 0 through 7.
	 */
	public static String[] byDayByFrequency = {
	null,
	null,
	"MO,TU,WE,TH,FR",
	"MO,WE,FR",
	"TU,TH",
	null,
	null,
	null };
	
	
	
	/**
	 * The same preset lists shifted down by one to line up with getFrequencyIndex results, where
	 * 1, 2 and 3 are the presets; seven entries cover indices 0 through 6.
	 */
	public static String[] byDayByFrequencyOffset = {
		null,
		"MO,TU,WE,TH,FR",
		"MO,WE,FR",
		"TU,TH",
		null,
		null,
		null };


	/**
	 * FREQ value per getFrequencyCode result; codes 2 to 5 all share WEEKLY and code 0 is the
	 * empty string.
	 */
	public static String[] frequencyNames = { "", "DAILY", "WEEKLY", "WEEKLY", "WEEKLY", "WEEKLY", "MONTHLY", "YEARLY" };

	/**
	 * FREQ value per getFrequencyIndex result, from 0 for DAILY through 6 for YEARLY.
	 */
	public static String[] frequencyNamesNoEmpty = { "DAILY", "WEEKLY", "WEEKLY", "WEEKLY", "WEEKLY", "MONTHLY", "YEARLY" };

	
	
	/**
	 * Monday-first weekday list, replaced on each initWeekDays call; getStartDayName indexes into
	 * it right after rebuilding it.
	 */
	private static List weekDays;
	/**
	 * Monday-first codes; their order fixes the positions that initWeekDays, buildWeekDays and
	 * getDayNameAfter turn into day numbers.
	 */
	private static String[] weekDayCodes = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };
	/**
	 * Sunday-first codes, with an empty entry at 0 so indices 1 to 7 run Sunday through Saturday.
	 */
	private static String[] weekDayCodesSundayFirst = { "", "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
	
	
	private static HashMap cache = null;
	
	
	
	/**
	 * Drops one trailing comma before writing, so "MO,WE," becomes BYDAY=MO,WE; and a null value
	 * writes nothing.
	 */
	public static void appendByDay(StringBuilder sb, String value)
	{
		if (value != null)
		{
			if (value.endsWith(","))
			{
				value = value.substring(0, value.length() - 1);
			}
			appendPart(sb, "BYDAY", value);
		}
	}
	
	public static void appendByMonthDay(StringBuilder sb, String value)
	{
		if (value != null)
		{
			appendPart(sb, "BYMONTHDAY", value);
		}
	}
	
	public static void appendByYearDay(StringBuilder sb, String value)
	{
		if (value != null)
		{
			appendPart(sb, "BYYEARDAY", value);
		}
	}
	
	public static void appendCount(StringBuilder sb, String value)
	{
		if (value != null)
		{
			appendPart(sb, "COUNT", value);
		}
	}
	
	/**
	 * Codes 2 to 5 are all weekly variants and write FREQ=WEEKLY; code 0 or any code outside 1 to
	 * 7 writes nothing.
	 */
	public static void appendFrequency(StringBuilder sb, int frequencyCode)
	{
		switch (frequencyCode)
		{
		case 1:
			appendPart(sb, "FREQ", "DAILY");
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			appendPart(sb, "FREQ", "WEEKLY");
			break;
		case 6:
			appendPart(sb, "FREQ", "MONTHLY");
			break;
		case 7:
			appendPart(sb, "FREQ", "YEARLY");
			break;
		}
	}
	
	public static void appendFrequencyOf(StringBuilder sb, EventRecurrence recurrence)
	{
		int freqCode = getFrequencyCode(recurrence);
		appendFrequency(sb, freqCode);
	}
	
	public static void appendInterval(StringBuilder sb, String value)
	{
		if (value != null)
		{
			appendPart(sb, "INTERVAL", value);
		}
	}
	
	
	


	/**
	 * Writes parts in a fixed order (FREQ, INTERVAL, WKST, BYDAY, BYMONTHDAY, BYYEARDAY, COUNT,
	 * UNTIL), each ending in ';', and skips each null field. The recurrence must not be null,
	 * because its fields are read directly.
	 */
	public static void appendRule(StringBuilder target, EventRecurrence recurrence)
	{
		appendFrequencyOf(target, recurrence);
		appendInterval(target, recurrence.interval);
		appendWeekStart(target, recurrence);
		appendByDay(target, recurrence.byDay);
		appendByMonthDay(target, recurrence.byMonthDay);
		appendByYearDay(target, recurrence.byYearDay);
		appendCount(target, recurrence.count);

		appendUntil(target, recurrence.until);
	}
	
	public static void appendUntil(StringBuilder sb, String value)
	{
		if (value != null)
		{
			appendPart(sb, "UNTIL", value);
		}
	}
		
	/**
	 * WKST comes from EventRecurrence's static getWeekStart rather than from the given object,
	 * which is only checked for null.
	 */
	public static void appendWeekStart(StringBuilder sb, EventRecurrence recurrence)
	{
		if (recurrence != null) {
			String weekStart = EventRecurrence.getWeekStart();
			if (weekStart != null)
			{
				sb.append("WKST");
				sb.append("=");
				sb.append(weekStart);
				sb.append(";");
			}
		}
	}
	

	/**
	 * The value is written without escaping, so a ';' inside it would split the part when
	 * parseInto reads it back.
	 */
	public static void appendPart(StringBuilder sb, String name, String value)
	{
		sb.append(name);
		sb.append("=");
		sb.append(value);
		sb.append(";");
	}
	
	
	/**
	 * Returns display labels and codes for each BYDAY entry in the order byDay lists them, and
	 * skips codes that are not found in the week list. firstDayOfWeek only changes the order of
	 * the lookup list, not the result. Example: "WE,MO" gives the codes "WE,MO" and the Wednesday
	 * and Monday labels joined by ", ".
	 */
	public static DayNamePair byDayNames(EventRecurrence recurrence, int firstDayOfWeek)
	{
		
		if (recurrence == null) return null;
		
		if (recurrence.byDay == null) return null;
		
		
		DayNamePair namePair = new DayNamePair();
		String[] days = recurrence.byDay.split(",");
		List wDays = buildWeekDays(firstDayOfWeek);
		StringBuilder day_names = new StringBuilder();
		StringBuilder day_codes = new StringBuilder();
		for (int i = 0; i < days.length; i++) {
			String d = days[i];
			
			for (int j = 0, l = wDays.size(); j < l; j++) {
				if (d.equals(((WeekDay) wDays.get(j)).code)) {
					day_names.append(((WeekDay) wDays.get(j)).label);
					day_codes.append(((WeekDay) wDays.get(j)).code);
					
					// A separator follows every split entry except the last one.
					if (i != days.length - 1) {
						day_names.append(", ");
						day_codes.append(",");
					}
					break;
				}
			}
		}
		namePair.names = day_names.toString();
		namePair.codes = day_codes.toString();
		
		
		return namePair;
	}
	
	/**
	 * Returns null for a null recurrence or a frequencyCode of 0; any other frequencyCode goes
	 * unused, because FREQ comes from the recurrence itself. The final ';' is trimmed, so FREQ
	 * WEEKLY with BYDAY MO,WE,FR and no week start gives FREQ=WEEKLY;BYDAY=MO,WE,FR.
	 */
	public static String toRuleString(EventRecurrence recurrence, int frequencyCode)
	{
		if (recurrence == null) return null;
		
		if (frequencyCode == 0) return null;
		
		StringBuilder b = new StringBuilder();
		appendRule(b, recurrence);
		
		if (b.toString().endsWith(";"))
		{
			String rule = b.toString().substring(0, b.toString().length() - 1);
			return rule;
		}
		return b.toString();
	}
	
	/**
	 * Rebuilds the shared weekDays list Monday first and returns that same list object, the one
	 * getStartDayName reads.
	 */
	public static List initWeekDays() {
		weekDays = new ArrayList();

		for (int i = 0; i < 7; i++) {
			WeekDay weekDay = new WeekDay();
			weekDay.code = weekDayCodes[i];
			// Turns the Monday-first index into Sunday-is-1 numbering: MO at 0 gives 2, SA at 5
			// gives 7, and SU at 6 gives 8, which wraps to 0 and is set to 1.
			int num = (i + 2) % 8;
			if (num == 0) {
				num = 1;
			}
			weekDay.shortLabel = DateHelper.getDayOfWeekLabel(num, true);
			weekDay.label = DateHelper.getDayOfWeekLabel(num, false);
			weekDays.add(weekDay);
		}
		return weekDays;
	}
	
	
	/**
	 * Builds a fresh seven-day list starting at the given day: 0 starts on Sunday, 1 on Monday and
	 * 6 on Saturday, and any other value falls back to Monday. Example: 0 sets k to 6, giving SU,
	 * MO, TU and so on through SA.
	 */
	public static List buildWeekDays(int weekStart) {
		List wDays = new ArrayList();
		
		int k = 0;
		switch (weekStart)
		{
		
		case 0: // start on Sunday
			k = 6;
			break;
		case 1: // start on Monday
			k = 0;
			break;
		case 6: // start on Saturday
			k = 5;
			break;
		}

		for (int i = 0; i < 7; i++) {
			WeekDay w = new WeekDay();
			w.code = weekDayCodes[k];
			// Same Sunday-is-1 numbering as initWeekDays, taken from the rotated index k.
			int num = (k + 2) % 8;
			if (num == 0) {
				num = 1;
			}
			w.shortLabel = DateHelper.getDayOfWeekLabel(num, true);
			w.label = DateHelper.getDayOfWeekLabel(num, false);
			wDays.add(w);

			k++;
			if (k > 6) {
				k = 0;
			}
		}
		return wDays;
	}
	
	/**
	 * 1 gives SU through 7 for SA, 0 gives the empty string, and values outside 0 to 7 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getDayCode(int index)
	{
		return weekDayCodesSundayFirst[index];
	}
	
	/**
	 * Finds the weekday of the recurrence start in the given zone, or in the device's current zone
	 * when time_zone is null; a start of 0 leaves the Calendar at the current time. The shared
	 * weekDays list is rebuilt first because the lookup below indexes into it.
	 */
	public static DayNamePair getStartDayName(EventRecurrence recurrence, String time_zone)
	{
		if (recurrence == null) return null;
		
		initWeekDays();
		
		DayNamePair nameCodePair = new DayNamePair();
		Calendar c;
		if (time_zone != null) {
			c = Calendar.getInstance(java.util.TimeZone.getTimeZone(time_zone));
		} else {
			c = Calendar.getInstance(java.util.TimeZone.getTimeZone(Time.getCurrentTimezone()));
		}
		
		if (recurrence.getStartMillis() != 0) {
			c.setTimeInMillis(recurrence.getStartMillis());
		}

		// Maps Calendar's Sunday-is-1 day to a Monday-first index: Monday 2 gives 0, Saturday 7
		// gives 5, and Sunday 1 gives -1, which is moved to 6.
		int dw = c.get(Calendar.DAY_OF_WEEK);
		int pos = dw - 2; // Calendar.Sunday is 1
		if (pos < 0) {
			pos = dw + 5;
		}

		nameCodePair.names = ((WeekDay) weekDays.get(pos)).label;
		nameCodePair.codes = ((WeekDay) weekDays.get(pos)).code;
		
		return nameCodePair;
	}
	
	/**
	 * Classifies a recurrence into 0 to 7: 0 for null or empty freq, 1 for DAILY, 6 for MONTHLY, 7
	 * for YEARLY, and any other freq value as a weekly variant. A weekly variant gives 5 when an
	 * interval is set; otherwise it gives 2, 3 or 4 when byDay exactly equals a preset list, and 5
	 * for anything else. Example: byDay "TU,TH" with no interval gives 4, but "TH,TU" gives 5.
	 */
	public static int getFrequencyCode(EventRecurrence recurrence)
	{
		if (recurrence == null) return 0;

		if (recurrence.freq != null) {
			if (recurrence.freq.equals("")) {
				return 0;
			} else if (recurrence.freq.equals("DAILY")) {
				return 1;
			} else if (recurrence.freq.equals("MONTHLY")) {
				return 6;
			} else if (recurrence.freq.equals("YEARLY")) {
				return 7;
			}
		} else {
			return 0;
		}

		int y = 5;
		if (recurrence.interval != null) {
			return y;
		}

		if (recurrence.byDay != null) {
			if (recurrence.byDay.equals("MO,TU,WE,TH,FR")) {
				y = 2;
			} else if (recurrence.byDay.equals("MO,WE,FR")) {
				y = 3;
			} else if (recurrence.byDay.equals("TU,TH")) {
				y = 4;
			}
		}
		return y;
	}
	
	
	
	
	/**
	 * Returns null for null input; otherwise stores the raw text in rule, then parses its parts
	 * into the new EventRecurrence.
	 */
	public static EventRecurrence parse(String origValue_)
    {
			EventRecurrence ruleRef = null;

			if (origValue_ != null) {
				ruleRef = new EventRecurrence();
				ruleRef.rule = origValue_;
				RecurrenceUtils.parseInto(ruleRef, origValue_);
			}
			return ruleRef;
    }
	
	
	/**
	 * Mirrors getFrequencyCode shifted down by one (DAILY 0 through YEARLY 6), except that a null
	 * recurrence and a null or empty freq also give 4, the same result as a custom weekly rule.
	 */
	public static int getFrequencyIndex(EventRecurrence recurrence) {
		if (recurrence == null) return 4;
		
		int selection = 4; // week select
		if (recurrence.freq != null) {
			if (recurrence.freq.equals("")) {
				// select no frequency
				return 4;
			} else if (recurrence.freq.equals("DAILY")) {
				return 0;
			} else if (recurrence.freq.equals("MONTHLY")) {
				return 5;
			} else if (recurrence.freq.equals("YEARLY")) {
				return 6;
			}
		} else {
			return 4;
		}

		if (recurrence.interval != null) {
			return 4;
		}

		if (recurrence.byDay != null) {
			if (recurrence.byDay.equals("MO,TU,WE,TH,FR")) {
				selection = 1;
			} else if (recurrence.byDay.equals("MO,WE,FR")) {
				selection = 2;
			} else if (recurrence.byDay.equals("TU,TH")) {
				selection = 3;
			}
		}
		return selection;
	}
	
	
	/**
	 * Maps Time weekday constants to BYDAY codes; Time.SUNDAY and any unknown value both give SU.
	 */
	public static String getDayCodeByNumber(int num)
	{
		switch (num) {
		case Time.MONDAY:
			return "MO";
		case Time.TUESDAY:
			return "TU";
		case Time.WEDNESDAY:
			return "WE";
		case Time.THURSDAY:
			return "TH";
		case Time.FRIDAY:
			return "FR";
		case Time.SATURDAY:
			return "SA";
		default:
			return "SU";
		}
	}
	
	/**
	 * Returns the full label for the number initWeekDays assigns to the code's Monday-first
	 * position: MO gives 2, and SU reaches 8, which wraps to 1. An unknown code gives null.
	 */
	public static String getDayNameAfter(String start)
	{
		for (int i = 0; i < 7; i++) {
			if (weekDayCodes[i].equals(start))
			{
				int p = i + 1 + 1; 
				int remainder = (p) % 8; 
				String nextDay = DateHelper.getDayOfWeekLabel((remainder != 0) ? remainder : 1, false);
				return nextDay;
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Parse a RecurrenceRule into the supplied EventRecurrence.
	 * Nothing is parsed when the rule has no FREQ part.
	 *
	 * @param recur the results of the parsing
	 * @param s the RecurrenceRule to parse
	 */
	public static void parseInto(EventRecurrence recur, String s) {
	    // Each key is found anywhere in the string, and its value runs from just past KEY= to the
	    // next ';' or to the end; offsets such as 5 for FREQ assume '=' directly follows the key.
	    // Example: "FREQ=WEEKLY;COUNT=10" sets freq to WEEKLY and count to 10.
	    int freqIndex = s.indexOf("FREQ");
	    if (freqIndex != -1) {
	        int semiIndex = s.indexOf(";", freqIndex);
	        if (semiIndex == -1) {
	            recur.freq = s.substring(freqIndex + 5, s.length());
	        } else {
	            recur.freq = s.substring(freqIndex + 5, semiIndex);
	        }

	        // An absent key leaves its field unchanged, so a reused EventRecurrence keeps its
	        // older values.
	        int countIndex = s.indexOf("COUNT");
	        if (countIndex != -1) {
	            int countSemiIndex = s.indexOf(";", countIndex);
	            if (countSemiIndex == -1) {
	                recur.count = s.substring(countIndex + 6, s.length());
	            } else {
	                recur.count = s.substring(countIndex + 6, countSemiIndex);
	            }
	        }
	        int interval = s.indexOf("INTERVAL");
	        if (interval != -1) {
	            int intervalSemiIndex = s.indexOf(";", interval);
	            if (intervalSemiIndex == -1) {
	                recur.interval = s.substring(interval + 9, s.length());
	            } else {
	                recur.interval = s.substring(interval + 9, intervalSemiIndex);
	            }
	        }
	        int st = s.indexOf("BYDAY");
	        if (st != -1) {
	            int stSemiIndex = s.indexOf(";", st);
	            if (stSemiIndex == -1) {
	                recur.byDay = s.substring(st + 6, s.length());
	            } else {
	                recur.byDay = s.substring(st + 6, stSemiIndex);
	            }
	        }

	        st = s.indexOf("BYMONTHDAY");
	        if (st != -1) {
	            int stSemiIndex = s.indexOf(";", st);
	            if (stSemiIndex == -1) {
	                recur.byMonthDay = s.substring(st + 11, s.length());
	            } else {
	                recur.byMonthDay = s.substring(st + 11, stSemiIndex);
	            }
	        }

	        st = s.indexOf("BYYEARDAY");
	        if (st != -1) {
	            int stSemiIndex = s.indexOf(";", st);
	            if (stSemiIndex == -1) {
	                recur.byYearDay = s.substring(st + 10, s.length());
	            } else {
	                recur.byYearDay = s.substring(st + 10, stSemiIndex);
	            }
	        }

	        int until = s.indexOf("UNTIL");
	        if (until != -1) {
	            int untilSemiIndex = s.indexOf(";", until);
	            if (untilSemiIndex == -1) {
	                recur.until = s.substring(until + 6, s.length());
	            } else {
	                recur.until = s.substring(until + 6, untilSemiIndex);
	            }
	        }
	    }
	}
	
	
	/**
	 * Unlike parse, this leaves rule unset and does not accept null, because parseInto calls
	 * indexOf on s straight away.
	 */
	public static EventRecurrence parseRule(String s) {
		EventRecurrence recur = new EventRecurrence();
		parseInto(recur, s);
		return recur;
	}
	



}
