/*
 * Holds one process-wide set of calendar display settings: visible hours, sizes, colors, flags for
 * what to draw, and day selection state. getInstance creates the single object lazily under a
 * static lock, and callers then read and write its public fields directly. toString renders a
 * subset of those fields as name:value lines, reusing one buffer per instance.
 */
package app.settings;

import java.util.concurrent.atomic.AtomicInteger;

public class CalendarSettings {

	/**
	 * Created on the first getInstance call and never reset by this class afterwards.
	 */
	private static CalendarSettings instance;



	/**
	 * Guards only the check-and-create step in getInstance.
	 */
	private static Object lock = new Object();



	public int firstVisibleHour;
	public int lastVisibleHour;

	public int scrollOffset;
	public int gridHeight;
	public int gridWidth;
	public int headerHeight;
	public int dateTextSize;
	public int eventTextSize;

	public int todayHighlightOption = 2;

	public int todayHighlightColor = 0x80000000;

	public int todayHighlightTextColor = 0x80000000;

	public int weekdayColor = 0x80000000;

	public int saturdayColor = 0x80000000;

	public int sundayColor = 0x80000000;

	public int alldayEventTextColor = 0x80000000;

	public int timedEventTextColor = 0x80000000;

	public int primaryMonthColor = 0x80000000;

	public int secondaryMonthColor = 0x80000000;

	public int monthTextColor = 0x80000000;

	public int dayLabelBGColor = 0x80000000;

	public int dayLabelTextColor = 0x80000000;

	public int weekNumberBGColor = 0x80000000;

	public int weekNumberTextColor = 0x80000000;

	public int monthHeaderColor = 0x80000000;

	public int gridLineColor = 0x80000000;

	public int headerBGColor = 0x80000000;


	public int hourTextSize = 12;
	public boolean autoAdjustEventTextColorAgainstBG = true;
	public boolean showEventStartHour = false;

	public boolean showVerticalLine = true;
	public boolean drawTimedEventsWithRectangles = false;

	public boolean drawRoundedRects = true;

	public boolean highlightMultiweekEvents = false;

	public boolean useArrowEdge = true;

	public boolean showChineseLunarCalendar = false;

	public boolean use24Hour = false;

	public int wordwrap = 5;
	public boolean isRTL = false;

	public boolean showWeekNumber = false;
	public boolean showDayLabel = false;

	public boolean showNowLineFlag = true;

	public int firstDayOfWeek = 0;
	public boolean detailedView = false;

	public int anchorDay = 0;

	public int pendingDay = 0;

	/** Height of the filler row below the month grid's weeks. */
	public int selectedDay = 0;

	/**
	 * A newly made AtomicInteger holds 0, so every instance gets id 0.
	 */
	public int instanceId = new AtomicInteger().get();

	public static boolean isZero(int x) {
		return (x == 0);
	}

	public static boolean isFive(int x) {
		return (x == 5);
	}
	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private CalendarSettings() {
	}

	/**
	 * Checking and creating under the lock stops two threads from each building their own
	 * instance.
	 */
	public static CalendarSettings getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new CalendarSettings();
			}
			return instance;
		}
	}
	
	
	
	/**
	 * Buffer reused across calls; toString clears and refills it each time.
	 */
	private StringBuilder description = null;

	/**
	 * Synchronized on the instance so concurrent calls do not interleave writes to the shared
	 * buffer; this is a different monitor from the static lock. Only some fields are printed
	 * (firstDayOfWeek, the grid sizes and hourTextSize, for example, are left out), so a new field
	 * must be appended here to appear.
	 */
	@Override
	public synchronized String toString()
	{
		if (description == null)
		{
			description = new StringBuilder();
		}
		
		description.setLength(0);

		description.append("id:" + instanceId);
		description.append("\nwordwrap:" + wordwrap);
		description.append("\ntodayHighlightOption:" + todayHighlightOption);
		description.append("\ntodayHighlightColor:" + todayHighlightColor);
		description.append("\nweekdayColor:" + weekdayColor);
		description.append("\nsaturdayColor:" + saturdayColor);
		description.append("\nsundayColor:" + sundayColor);
		description.append("\nprimaryMonthColor:" + primaryMonthColor);
		description.append("\nsecondaryMonthColor:" + secondaryMonthColor);
		description.append("\ndayLabelBGColor:" + dayLabelBGColor);
		description.append("\nweekNumberBGColor:" + weekNumberBGColor);
		description.append("\nalldayEventTextColor:" + alldayEventTextColor);
		description.append("\ntimedEventTextColor:" + timedEventTextColor);
		description.append("\ndateTextSize:" + dateTextSize);
		description.append("\neventTextSize:" + eventTextSize);
		description.append("\nautoAdjustEventTextColorAgainstBG:" + autoAdjustEventTextColorAgainstBG);
		description.append("\nshowEventStartHour:" + showEventStartHour);
		description.append("\nshowVerticalLine:" + showVerticalLine);
		description.append("\ndrawTimedEventsWithRectangles:" + drawTimedEventsWithRectangles);
		description.append("\ndrawRoundedRects:" + drawRoundedRects);
		description.append("\nhighlightMultiweekEvents:" + highlightMultiweekEvents);
		description.append("\nuseArrowEdge:" + useArrowEdge);
		description.append("\nshowChineseLunarCalendar:" + showChineseLunarCalendar);
		description.append("\nuse24Hour:" + use24Hour);
		description.append("\nisRTL:" + isRTL);
		return description.toString();
	}
	
	
}
