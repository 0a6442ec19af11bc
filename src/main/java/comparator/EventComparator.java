package comparator;

import java.util.Comparator;

import app.calendar.event.EventRecord;

/**
 * Order in which a week row lays out its events: earlier first day first, then the longer span,
 * then the earlier start, then by title.
 */
public class EventComparator implements Comparator<Object> {

    @Override
    public int compare(Object a, Object b) {
        EventRecord left = (EventRecord) a;
        EventRecord right = (EventRecord) b;
        if (left.getStartDay() != right.getStartDay()) {
            return Integer.compare(left.getStartDay(), right.getStartDay());
        }
        int leftSpan = left.getEndDay() - left.getStartDay();
        int rightSpan = right.getEndDay() - right.getStartDay();
        if (leftSpan != rightSpan) {
            return Integer.compare(rightSpan, leftSpan);
        }
        if (left.getBegin() != right.getBegin()) {
            return Long.compare(left.getBegin(), right.getBegin());
        }
        String leftTitle = left.getTitle() == null ? "" : left.getTitle();
        String rightTitle = right.getTitle() == null ? "" : right.getTitle();
        return leftTitle.compareTo(rightTitle);
    }
}
