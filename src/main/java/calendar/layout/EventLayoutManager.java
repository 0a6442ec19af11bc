package calendar.layout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.calendar.CalendarEvent2;
import app.calendar.weekview.EventNode;
import app.calendar.weekview.PackedEvent;
import app.calendar2.JulianDayUtils;

/**
 * Lays out the timed events of a day/week grid: each event is cut into one node per day it
 * covers, and the nodes of each day are packed side by side into columns where they overlap
 * (PackedEvent.packColumns), so the grid draws them from getNode.
 */
public class EventLayoutManager {

    /** A shorter event holds its column as if it lasted this long, so its title stays readable. */
    private static final long MINIMUM_DURATION = 15 * 60 * 1000L;

    private final Map<Object, Map<Integer, EventNode>> nodes = new IdentityHashMap<>();
    private String timeZone = TimeZone.getDefault().getID();
    private int lastDay = Integer.MAX_VALUE;
    private int scrollOffset;
    private int scrollDelta;
    private int eventTextSize;
    private boolean headerShown;

    // The grid's scroll, text size and header settings are kept with the layout; packed columns
    // come out the same whatever they are.
    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public void setScrollDelta(int scrollDelta) {
        this.scrollDelta = scrollDelta;
    }

    /** The last Julian day shown; days after it get no nodes. */
    public void setLastDay(int lastDay) {
        this.lastDay = lastDay;
    }

    /** The zone in which the events' days are cut. */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setEventTextSize(int eventTextSize) {
        this.eventTextSize = eventTextSize;
    }

    public void setHeaderShown(boolean headerShown) {
        this.headerShown = headerShown;
    }

    /** The node of the event's slice on julianDay, or null when it was not laid out. */
    public EventNode getNode(CalendarEvent2 event, int julianDay) {
        Map<Integer, EventNode> days = nodes.get(event);
        return days == null ? null : days.get(julianDay);
    }

    /** Whether any two of the given nodes overlap in time. */
    public boolean hasOverlappingPeers(List peers) {
        if (peers == null) {
            return false;
        }
        for (int i = 0; i < peers.size(); i++) {
            EventNode a = (EventNode) peers.get(i);
            for (int j = i + 1; j < peers.size(); j++) {
                EventNode b = (EventNode) peers.get(j);
                if (a.begin < b.end && b.begin < a.end) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The nodes are packed into columns (PackedEvent). */
    public boolean isPacked() {
        return true;
    }

    public void clearLayouts() {
        nodes.clear();
    }

    /** Cuts the events into day slices and packs each day's slices into columns. */
    public void layoutEvents(List events) {
        Map<Integer, List<PackedEvent>> byDay = new HashMap<>();
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        for (Object o : events) {
            CalendarEvent2 event = (CalendarEvent2) o;
            day.setTimeInMillis(event.getBegin());
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            int julianDay = JulianDayUtils.getDayNumber(day);
            while (julianDay <= lastDay) {
                long dayStart = day.getTimeInMillis();
                day.add(Calendar.DAY_OF_MONTH, 1);
                long dayEnd = day.getTimeInMillis();
                PackedEvent node = new PackedEvent();
                node.title = event.getTitle();
                node.julianDay = julianDay;
                node.begin = Math.max(event.getBegin(), dayStart);
                node.end = Math.min(event.getEnd(), dayEnd);
                Map<Integer, EventNode> days = nodes.get(event);
                if (days == null) {
                    days = new HashMap<>();
                    nodes.put(event, days);
                }
                days.put(julianDay, node);
                List<PackedEvent> slices = byDay.get(julianDay);
                if (slices == null) {
                    slices = new ArrayList<>();
                    byDay.put(julianDay, slices);
                }
                slices.add(node);
                if (event.getEnd() <= dayEnd) {
                    break;
                }
                julianDay++;
            }
        }
        for (List<PackedEvent> slices : byDay.values()) {
            Collections.sort(slices);
            PackedEvent.packColumns(slices, MINIMUM_DURATION);
        }
    }
}
