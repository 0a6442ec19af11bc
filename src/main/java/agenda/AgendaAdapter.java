package agenda;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.calendar.CalendarUtils;
import com.jalvivex.R;

import java.util.List;

import app.calendar.event.EventRecord;
import display.Displayable;

/**
 * A list of events, one row per event (layout resourceId: a colour bar "color", "title", "when",
 * "where" and a "context_menu" button), for a day (julianDay; 0 for none). Subclasses give the
 * colours, labels and time zone, and act on the rows. The dialog that shows the list is kept
 * while it is shown (attachDialog / detachDialog).
 */
public abstract class AgendaAdapter extends ArrayAdapter {

    protected Context context;
    protected List events;
    protected int resourceId;
    protected boolean isRtl;
    protected int julianDay;
    protected ImageButton menuButton;
    protected View colorBar;
    protected Displayable currentEvent;
    private Dialog dialog;

    public AgendaAdapter(Context context, int resourceId, List events, boolean isRtl, int julianDay) {
        super(context, resourceId, events);
        this.context = context;
        this.resourceId = resourceId;
        this.events = events;
        this.isRtl = isRtl;
        this.julianDay = julianDay;
    }

    protected abstract int getEventColor(Displayable displayable);

    protected abstract String getDefaultTimeZone();

    protected abstract String getNoTitleLabel();

    public abstract void refreshActivity();

    /** True for 24-hour times. */
    protected abstract boolean shouldUseCompactDate();

    /** Offers a new event on the list's day at millis. */
    protected abstract void createEventAt(long millis);

    public void attachDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void detachDialog() {
        dialog = null;
    }

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    /** Binds the row of the event at position: colour bar, title, time and place. */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        }
        Displayable event = (Displayable) events.get(position);
        currentEvent = event;
        colorBar = view.findViewById(R.id.color);

        TextView title = view.findViewById(R.id.title);
        title.setText(TextUtils.isEmpty(event.getTitle()) ? getNoTitleLabel() : event.getTitle());

        TextView when = view.findViewById(R.id.when);
        int flags;
        if (event.isAllday()) {
            flags = DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        } else {
            flags = DateUtils.FORMAT_SHOW_TIME
                    | (shouldUseCompactDate() ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR);
        }
        String zone = event.isAllday() ? "UTC" : getDefaultTimeZone();
        long end = event.isAllday() ? event.getEnd() - 1 : event.getEnd();
        when.setText(DateUtils.formatDateRange(context, new java.util.Formatter(new StringBuilder(), java.util.Locale.getDefault()),
                event.getBegin(), end, flags, zone).toString());

        TextView where = view.findViewById(R.id.where);
        String location = event instanceof EventRecord ? ((EventRecord) event).getLocation() : null;
        where.setText(location);
        where.setVisibility(TextUtils.isEmpty(location) ? View.GONE : View.VISIBLE);

        if (colorBar != null) {
            colorBar.setBackgroundColor(getEventColor(event));
        }
        return view;
    }
}
