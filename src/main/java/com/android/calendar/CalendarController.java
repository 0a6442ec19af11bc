package com.android.calendar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.CalendarContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

/**
 * The event bus between the main screen and its views, one per activity. It keeps the time the
 * views show and hands each event to the registered handlers whose supported types include it.
 * Event types: 1 create, 2 view, 32 go to, 128 events changed, 1024 update the title.
 */
public class CalendarController {

    private static final WeakHashMap<Context, CalendarController> instances = new WeakHashMap<>();

    private final LinkedHashMap<Integer, EventHandler> eventHandlers = new LinkedHashMap<>();
    private long time = 0;
    /**
     * The activity the controller belongs to, which starts the editor and the event details. It
     * is held weakly so the instances map can drop it once it is gone.
     */
    private WeakReference<Context> contextRef;

    /** Receives the events of the types it supports. */
    public interface EventHandler {
        /** The event types handled, or-ed together. */
        long getSupportedEventTypes();

        void handleEvent(EventInfo event);
    }

    public static class EventInfo {
        public long eventType;
        public long id;
        public Calendar startTime;
        public Calendar endTime;
        public Calendar selectedTime;
        /** The view type to show it in; 0 or less keeps the current view. */
        public int viewType;
        /** Extra bits: 1 animate, 8 keep the time of day, 16 all day. */
        public long flags;
        public String query;
        public ComponentName componentName;
        public int x;
        public int y;
        /** The new event's title, calendar id and repeat rule, for a create request. */
        public String title;
        public String calendarId;
        public String rrule;
    }

    private CalendarController() {
    }

    /** The controller of the activity that context belongs to. */
    public static CalendarController getInstance(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper
                && ((ContextWrapper) context).getBaseContext() != null) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        synchronized (instances) {
            CalendarController controller = instances.get(context);
            if (controller == null) {
                controller = new CalendarController();
                controller.contextRef = new WeakReference<>(context);
                instances.put(context, controller);
            }
            return controller;
        }
    }

    /** The time the views show; now until an event sets it. */
    public long getTime() {
        return time != 0 ? time : System.currentTimeMillis();
    }

    /** Adds handler under key, replacing the one registered there before. */
    public void registerEventHandler(int key, EventHandler handler) {
        synchronized (eventHandlers) {
            eventHandlers.put(key, handler);
        }
    }

    public void deregisterEventHandler(int key) {
        synchronized (eventHandlers) {
            eventHandlers.remove(key);
        }
    }

    public void sendEvent(Object sender, long eventType, Calendar start, Calendar end, long eventId,
            int viewType) {
        sendEvent(sender, eventType, start, end, null, eventId, viewType, 0, null, null);
    }

    public void sendEvent(Object sender, long eventType, Calendar start, Calendar end,
            Calendar selected, long eventId, int viewType, long flags, String query,
            ComponentName componentName) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.startTime = start;
        info.endTime = end;
        // With no selected time the start is the time to show (the day and week views go to it).
        info.selectedTime = selected != null ? selected : start;
        info.id = eventId;
        info.viewType = viewType;
        info.flags = flags;
        info.query = query;
        info.componentName = componentName;
        sendEvent(sender, info);
    }

    /**
     * An event that carries a time moves the controller's time to it (the selected time when
     * given, else the start), then every handler supporting the type gets it, in the order they
     * were registered. Handlers may register or deregister others while it runs.
     */
    public void sendEvent(Object sender, EventInfo event) {
        if (event.selectedTime != null) {
            time = event.selectedTime.getTimeInMillis();
        } else if (event.startTime != null) {
            time = event.startTime.getTimeInMillis();
        }
        ArrayList<EventHandler> handlers;
        synchronized (eventHandlers) {
            handlers = new ArrayList<>(eventHandlers.values());
        }
        for (EventHandler handler : handlers) {
            if ((handler.getSupportedEventTypes() & event.eventType) != 0) {
                handler.handleEvent(event);
            }
        }
    }

    /** A title update (type 1024) for the shown time. */
    public void sendUpdate(Object sender, long eventType, Calendar start, Calendar end,
            Calendar selected, long eventId, int viewType, long flags, String query,
            ComponentName componentName) {
        sendEvent(sender, eventType, start, end, selected, eventId, viewType, flags, query,
                componentName);
    }

    /** Goes to a day in the given view type; animate sets flag 1. */
    public void sendEventAction(Object sender, long eventType, Calendar start, Calendar end,
            long eventId, int viewType, boolean animate) {
        sendEvent(sender, eventType, start, end, null, eventId, viewType, animate ? 1L : 0L, null,
                null);
    }

    /** Views one event instance (type 2). */
    public void sendViewEvent(Object sender, long eventType, long eventId, long startMillis,
            long endMillis, int x, int y, long selectedMillis) {
        sendCreateEvent(sender, eventType, eventId, startMillis, endMillis, x, y, 0L,
                selectedMillis);
    }

    /** Creates an event (type 1) for the span; flag 16 makes it all-day. */
    public void sendCreateEvent(Object sender, long eventType, long eventId, long startMillis,
            long endMillis, int x, int y, long flags, long selectedMillis) {
        sendEventRequest(sender, eventType, eventId, startMillis, endMillis, x, y, flags,
                selectedMillis, null, null, null);
    }

    /**
     * An event-related request: the event's span, with the title, calendar id and repeat rule of
     * a new one. A selected time of 0 or less leaves the controller's time alone.
     */
    public void sendEventRequest(Object sender, long eventType, long eventId, long startMillis,
            long endMillis, int x, int y, long flags, long selectedMillis, String title,
            String calendarId, String rrule) {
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
        info.flags = flags;
        info.title = title;
        info.calendarId = calendarId;
        info.rrule = rrule;
        if (eventType == 1L) {
            launchCreateEvent(info);
        } else if (eventType == 2L) {
            launchViewEvent(info);
        }
        long keep = time;
        sendEvent(sender, info);
        if (info.selectedTime == null) {
            time = keep;
        }
    }

    /** Opens the event editor for a new event with the request's span, title, calendar and rule. */
    private void launchCreateEvent(EventInfo info) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClassName(context, "com.android.calendar.event.EditEventActivity");
        intent.putExtra("beginTime", info.startTime.getTimeInMillis());
        intent.putExtra("endTime", info.endTime.getTimeInMillis());
        intent.putExtra("allDay", (info.flags & 16L) != 0);
        intent.putExtra("title", info.title);
        intent.putExtra("calendarId", info.calendarId);
        intent.putExtra("rrule", info.rrule);
        context.startActivity(intent);
    }

    /** Opens the details of one event instance. */
    private void launchViewEvent(EventInfo info) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, info.id));
        intent.setClassName(context, "com.android.calendar.EventInfoActivity");
        intent.putExtra("id", info.id);
        intent.putExtra("beginTime", info.startTime.getTimeInMillis());
        intent.putExtra("endTime", info.endTime.getTimeInMillis());
        context.startActivity(intent);
    }
}
