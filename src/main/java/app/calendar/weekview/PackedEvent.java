/*
 * Assigns side-by-side columns to overlapping events. packColumns walks a list, keeps the events
 * still running, and gives each new one the lowest free column, tracked as bits of a long. Events
 * joined by overlaps form a group. When the running set empties, every member of the finished
 * group gets the group's peak column count in maxColumns and a shared groupIndex. getX and
 * getWidthFor turn slot and maxColumns into pixel positions, and compareTo orders events by begin.
 */
package app.calendar.weekview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PackedEvent extends EventNode implements Comparable {
    public int maxColumns;
    public int slot;
    private int lastIndex = -1;
    public int groupIndex = -1;

    public static void packColumns(List pe, long minimumDuration) {
        ArrayList conflicts = new ArrayList();
        ArrayList group = new ArrayList();
        long mask = 0;
        long filledMask = 0;
        int index;
        int maxColumns = 0;
        int maxCols = 0;
        // Events are taken in list order, and each one frees only the conflicts that finished by
        // its begin, so the list is expected in start order, as compareTo gives.
        for (Iterator itr = pe.iterator(); itr.hasNext(); ) {
            PackedEvent pEvent = (PackedEvent) itr.next();
            //find all events that end before this starts

            if (minimumDuration < 0) {
                // A negative minimum is treated as none.
                minimumDuration = 0;
            }
            mask = releaseFinished(pEvent, conflicts.iterator(), minimumDuration, filledMask);

            // An empty running set closes the previous group: every member gets the group's peak
            // overlap count and the current group counter, then slots and counters restart. For
            // the first event the group is still empty, so only the counter moves.
            if (conflicts.isEmpty()) {
                for (Iterator itr2 = group.iterator(); itr2.hasNext(); ) {
                    PackedEvent pEvent2 = (PackedEvent) itr2.next();
                    pEvent2.maxColumns = maxCols;
                    pEvent2.groupIndex = maxColumns;
                }
                group.clear();
                mask = 0;
                maxCols = 0;
                ++maxColumns;
            }
            // The lowest clear bit is at most the number of running events, so slots stay below
            // maxColumns. Beyond 64 concurrent events, slot 63 is reused.
            index = firstFreeSlot(mask);
            if (index == 64) {
                index = 63;
            }
            filledMask = mask | ((long) 1 << index);
            pEvent.slot = index;
            conflicts.add(pEvent);
            group.add(pEvent);
            if (maxCols < conflicts.size()) {
                maxCols = conflicts.size();
            }
        }
        // The last group is closed after the loop; groupIndex values grow from group to group.
        ++maxColumns;
        for (Iterator itr = group.iterator(); itr.hasNext(); ) {
            PackedEvent pEvent2 = (PackedEvent) itr.next();
            pEvent2.maxColumns = maxCols;
            pEvent2.groupIndex = maxColumns;
        }
    }

    // index of the lowest clear bit, or 64 when all bits are set
    private static int firstFreeSlot(long mask) {
        // For example, mask 0b1011 gives 2.
        int index = 0;
        while (((mask & ((long) 1 << index)) != 0) && (index < 64)) {
            index++;
        }
        return index;
    }

    /**
     * Removes each conflict whose end, stretched to at least minimumDuration, is at or before the
     * new event's begin, and clears its slot bit. With a 15-minute minimum, a 5-minute event from
     * 10:00 still blocks one at 10:10. An event ending exactly at the new start frees its slot, so
     * back-to-back events can share a column.
     */
    private static long releaseFinished(PackedEvent pe, Iterator conflicts, long minimumDuration, long mask) {
        long pEventStart = pe.begin;
        for (Iterator itr = conflicts; itr.hasNext(); ) {
            PackedEvent cPackedEvent = (PackedEvent) itr.next();
            long conflictduration = cPackedEvent.end - cPackedEvent.begin;
            if (conflictduration < minimumDuration) {
                conflictduration = minimumDuration;
            }
            final long conflictendtime = cPackedEvent.begin + conflictduration;
            final int freeslot = cPackedEvent.slot;
            if (conflictendtime <= pEventStart) {
                mask = mask & ~((long) 1 << freeslot);
                itr.remove();
            }
        }
        return mask;
    }

    /**
     * Ascending by begin; equal starts compare as 0.
     */
    public int compareByStart(PackedEvent pEvent2) {
        if (pEvent2.begin < begin) {
            return 1;
        }
        if (pEvent2.begin > begin) {
            return -1;
        }
        return 0;
    }

    /**
     * Column width is (width - (maxColumns - 1) * margin) / maxColumns, and each slot adds one
     * width plus margin. Width 300 with three columns and margin 6 gives 96 px columns, so slot 2
     * starts at xStart + 204.
     */
    public int getX(int xStart, int width, int allMargin) {
        return xStart + ((width - (maxColumns - 1) * allMargin) /maxColumns + allMargin) * slot;
    }

    /**
     * The same column width getX uses: 96 in that example.
     */
    public int getWidthFor(int width, int allMargin) {
        return (width - allMargin * (maxColumns - 1)) / maxColumns;
    }

    @Override
    public int compareTo(Object o) {
        return compareByStart((PackedEvent) o);
    }


    @Override
    public boolean hasPeers() {
        return peers != null;
    }
}
