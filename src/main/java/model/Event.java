package model;

import app.calendar.event.EventRecord;

/** One event instance of the configure screen's preview. */
public class Event extends EventRecord {
}
