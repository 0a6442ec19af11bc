/*
 * Supplies the calendar-specific parts to a base widget adapter. These are the provider component,
 * a fill-in intent for a tapped item, and a broadcast pending intent carrying the midnight update
 * action. createIntent opens the event viewer for a tapped event, or the main calendar activity
 * otherwise. In both cases it attaches the id and time range as extras.
 */
package widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.calendar.EventInfoActivity;
import com.android.calendar.widget.CalendarAppWidgetProvider;
import com.jalvivex.vera.calendarplus.activities.CalendarPlusActivity;

import app.theme.AppUtils;
import app.theme.CalendarHelper;
import app.theme.PendingIntentHelper;

import widgetbase.BaseWidgetAdapter;

public class CalendarWidgetAdapter extends BaseWidgetAdapter {

    public CalendarWidgetAdapter(Context context, int widgetId) {
        super(context, widgetId);
    }

    @Override
    public ComponentName getWidgetComponent(Context context) {
        return new ComponentName(context, CalendarAppWidgetProvider.class);
    }

    @Override
    protected Intent createIntent(Context context, long selectedTime,
            long start, long end, boolean allDay) {

        Intent fillInIntent = new Intent();
        // A non-zero selectedTime is the id of the clicked event; 0 means a
        // blank area was clicked and the calendar itself is opened.
        if (selectedTime != 0) {
            // The event's content URI is the events table URI with the id appended as its last
            // path segment.
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, selectedTime);
            Intent iin = new Intent(Intent.ACTION_VIEW);
            iin.setClass(context, EventInfoActivity.class);
            iin.setData(uri);
            fillInIntent = iin;
        } else {
            fillInIntent.setClass(context, CalendarPlusActivity.class);
            fillInIntent.setData(CalendarContract.Events.CONTENT_URI);
        }

        // Extras are added after the branch so both kinds of intent carry them; for a blank-area
        // tap the id extra is 0.
        fillInIntent.putExtra(EXTRA_EVENT_ID, selectedTime);
        fillInIntent.putExtra("beginTime", start);
        fillInIntent.putExtra("endTime", end);
        fillInIntent.putExtra("allDay", allDay);

        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK,
        // which only takes effect together with NEW_TASK, clears any existing task first.
        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return fillInIntent;
    }

    @Override
    protected PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(AppUtils.getMidnightUpdateAction());
        // Data and type take part in PendingIntent matching, so this broadcast is told apart from
        // other intents sharing the action.
        intent.setDataAndType(CalendarHelper.getBaseUri(), "vnd.android.data/update");
        intent.setClass(context, CalendarAppWidgetProvider.class);
        return PendingIntentHelper.createBroadcastIntent(context, 0, intent);
    }
}
