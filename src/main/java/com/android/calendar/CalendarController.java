package com.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The event bus between the main screen's views, one per activity. Event types: 1 create an
 * event, 2 view an event, 32 go to a time (and view type), 128 events changed, 1024 update the
 * title. Extra flag 16 marks an all-day event.
 */
public class CalendarController {

    public static final long EVENT_CREATE = 1L;
    public static final long EVENT_VIEW = 2L;
    public static final long GO_TO = 32L;
    public static final long EVENTS_CHANGED = 128L;
    public static final long UPDATE_TITLE = 1024L;

    private static final WeakHashMap<Context, CalendarController> instances = new WeakHashMap<>();

    private final Context context;
    private final Map<Integer, EventHandler> handlers = new LinkedHashMap<>();
    private long time = System.currentTimeMillis();

    /** A view that takes the controller's events. */
    public interface EventHandler {
        /** The event types (or-ed) this handler takes. */
        long getSupportedEventTypes();

        void handleEvent(EventInfo event);
    }

    /** One event sent through the controller. */
    public static class EventInfo {
        public long eventType;
        public int viewType;
        public long id;
        public Calendar selectedTime;
        public Calendar startTime;
        public Calendar endTime;
        public int x;
        public int y;
        public String query;
        public long flags;
        public String title;
        public String calendarId;
        public String rrule;
    }

    private CalendarController(Context context) {
        this.context = context;
    }

    public static CalendarController getInstance(Context context) {
        synchronized (instances) {
            CalendarController controller = instances.get(context);
            if (controller == null) {
                controller = new CalendarController(context);
                instances.put(context, controller);
            }
            return controller;
        }
    }

    /** The time the views show, in millis. */
    public long getTime() {
        return time;
    }

    public void setTime(long millis) {
        time = millis;
    }

    /** Registers a view under an id; a later handler with the same id replaces it. */
    public void registerEventHandler(int id, EventHandler handler) {
        handlers.put(id, handler);
    }

    public void deregisterEventHandler(int id) {
        handlers.remove(id);
    }

    /** Sends a time-related event: go to a time, update the title, events changed. */
    public void sendEvent(Object sender, long eventType, Calendar start, Calendar end,
                          Calendar selected, long eventId, int viewType, long extraLong,
                          String query, Object componentName) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.startTime = start;
        info.endTime = end;
        info.selectedTime = selected != null ? selected : start;
        info.id = eventId;
        info.viewType = viewType;
        info.flags = extraLong;
        info.query = query;
        sendEvent(sender, info);
    }

    /** Title updates, as sendEvent. */
    public void sendUpdate(Object sender, long eventType, Calendar start, Calendar end,
                           Calendar selected, long eventId, int viewType, long extraLong,
                           String query, Object componentName) {
        sendEvent(sender, eventType, start, end, selected, eventId, viewType, extraLong, query,
                componentName);
    }

    /** Goes to a day in another view type; animate sets flag 1. */
    public void sendEventAction(Object sender, long eventType, Calendar start, Calendar end,
                                long eventId, int viewType, boolean animate) {
        sendEvent(sender, eventType, start, end, null, eventId, viewType, animate ? 1L : 0L, null,
                null);
    }

    /** Views an event (type 2). */
    public void sendViewEvent(Object sender, long eventType, long eventId, long startMillis,
                              long endMillis, int x, int y, long selectedMillis) {
        sendCreateEvent(sender, eventType, eventId, startMillis, endMillis, x, y, 0L,
                selectedMillis);
    }

    /** Creates an event (type 1); extraLong 16 makes it all-day. */
    public void sendCreateEvent(Object sender, long eventType, long eventId, long startMillis,
                                long endMillis, int x, int y, long extraLong,
                                long selectedMillis) {
        sendEventRequest(sender, eventType, eventId, startMillis, endMillis, x, y, extraLong,
                selectedMillis, null, null, null);
    }

    /** An event-related request with the new event's title, calendar and repeat rule. */
    public void sendEventRequest(Object sender, long eventType, long eventId, long startMillis,
                                 long endMillis, int x, int y, long extraLong,
                                 long selectedMillis, String title, String calendarId,
                                 String rrule) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.id = eventId;
        info.startTime = Calendar.getInstance();
        info.startTime.setTimeInMillis(startMillis);
        info.endTime = Calendar.getInstance();
        info.endTime.setTimeInMillis(endMillis);
        if (selectedMillis > 0) {
            info.selectedTime = Calendar.getInstance();
            info.selectedTime.setTimeInMillis(selectedMillis);
        }
        info.x = x;
        info.y = y;
        info.flags = extraLong;
        info.title = title;
        info.calendarId = calendarId;
        info.rrule = rrule;
        sendEvent(sender, info);
    }

    /**
     * Creating and viewing open the editor and the event's details. Going to a time sets the
     * controller's time; with a view type other than the shown one the activity switches to it.
     * Then every other handler that takes the type gets the event.
     */
    public void sendEvent(Object sender, EventInfo info) {
        if (info.eventType == EVENT_CREATE) {
            launchCreateEvent(info);
            return;
        }
        if (info.eventType == EVENT_VIEW) {
            launchViewEvent(info);
            return;
        }
        if ((info.eventType == GO_TO || info.eventType == UPDATE_TITLE) && info.selectedTime != null) {
            time = info.selectedTime.getTimeInMillis();
        }
        if (info.eventType == GO_TO && info.viewType > 0 && context instanceof CalendarPlusActivity
                && ((CalendarPlusActivity) context).getViewType() != info.viewType) {
            ((CalendarPlusActivity) context).changeView(info.viewType);
            return;
        }
        for (EventHandler handler : handlers.values().toArray(new EventHandler[0])) {
            if (handler != sender && (handler.getSupportedEventTypes() & info.eventType) != 0) {
                handler.handleEvent(info);
            }
        }
    }

    private void launchCreateEvent(EventInfo info) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClassName(context, "com.android.calendar.event.EditEventActivity");
        intent.putExtra("beginTime", info.startTime.getTimeInMillis());
        intent.putExtra("endTime", info.endTime.getTimeInMillis());
        intent.putExtra("allDay", (info.flags & 16L) != 0);
        if (info.title != null) {
            intent.putExtra("title", info.title);
        }
        if (info.calendarId != null) {
            intent.putExtra("calendarId", info.calendarId);
        }
        if (info.rrule != null) {
            intent.putExtra("rrule", info.rrule);
        }
        context.startActivity(intent);
    }

    private void launchViewEvent(EventInfo info) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, info.id));
        intent.setClassName(context, "com.android.calendar.EventInfoActivity");
        intent.putExtra("id", info.id);
        intent.putExtra("beginTime", info.startTime.getTimeInMillis());
        intent.putExtra("endTime", info.endTime.getTimeInMillis());
        context.startActivity(intent);
    }
}
