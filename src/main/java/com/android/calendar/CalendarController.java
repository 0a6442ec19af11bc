package com.android.calendar;

import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The event bus between the calendar views of one activity: a view sends an event (1 create,
 * 2 view, 32 go to a date, 128 events changed, 1024 the shown date changed) and every registered
 * handler whose supported types include it receives it. It also keeps the date the views show.
 */
public class CalendarController {

    private static final WeakHashMap<Context, CalendarController> instances = new WeakHashMap<>();

    private final Map<Integer, EventHandler> handlers = new LinkedHashMap<>();
    private long time = System.currentTimeMillis();

    /** What a handler receives. */
    public static class EventInfo {
        public long eventType;
        public Calendar startTime;
        public Calendar endTime;
        /** The date to show: the selected time sent, or else the start. */
        public Calendar selectedTime;
        public long id;
        public int viewType;
        /** For 32 (go to): bit 1 animates, bit 8 keeps the current time of day. */
        public long flags;
        public String query;
        public ComponentName componentName;
    }

    /** A view that takes events from the controller. */
    public interface EventHandler {
        long getSupportedEventTypes();

        void handleEvent(EventInfo eventInfo);
    }

    private CalendarController() {
    }

    /** The controller of the given context (one per activity). */
    public static CalendarController getInstance(Context context) {
        synchronized (instances) {
            CalendarController controller = instances.get(context);
            if (controller == null) {
                controller = new CalendarController();
                instances.put(context, controller);
            }
            return controller;
        }
    }

    /** The date the views show, in ms. */
    public long getTime() {
        return time;
    }

    public void registerEventHandler(int key, EventHandler handler) {
        handlers.put(key, handler);
    }

    public void deregisterEventHandler(int key) {
        handlers.remove(key);
    }

    /**
     * Sends an event to the handlers that support its type. A go-to (32) or date-changed (1024)
     * event also moves the controller's date.
     */
    public void sendEvent(Object sender, long eventType, Calendar start, Calendar end, Calendar selected,
                          long id, int viewType, long flags, String query, ComponentName componentName) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.startTime = start;
        info.endTime = end;
        info.selectedTime = selected != null ? selected : start;
        info.id = id;
        info.viewType = viewType;
        info.flags = flags;
        info.query = query;
        info.componentName = componentName;
        if ((eventType == 32L || eventType == 1024L) && info.selectedTime != null) {
            time = info.selectedTime.getTimeInMillis();
        }
        List<EventHandler> targets = new ArrayList<>(handlers.values());
        for (EventHandler handler : targets) {
            if (handler != sender && (handler.getSupportedEventTypes() & eventType) != 0) {
                handler.handleEvent(info);
            }
        }
    }
}
