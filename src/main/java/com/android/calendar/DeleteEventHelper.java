package com.android.calendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.jalvivex.vera.calendarplus.library.R;

import ui.dialog.MaterialAlertDialogBuilder;

/**
 * Asks the user to confirm and deletes an event from the phone's calendar. A repeating event is
 * deleted with all its instances. With exitWhenDone the activity finishes after a delete.
 */
public class DeleteEventHelper {

    private final Context context;
    private final Activity parent;
    private final boolean exitWhenDone;
    private AlertDialog dialog;
    private DialogInterface.OnDismissListener dismissListener;

    public DeleteEventHelper(Context context, Activity parent, boolean exitWhenDone) {
        this.context = context;
        this.parent = parent;
        this.exitWhenDone = exitWhenDone;
    }

    /**
     * Shows the confirmation for the event; which (-1 to ask) and callback (run after the delete)
     * are as the caller gives them.
     */
    public void delete(long begin, long end, final long eventId, int which, final Runnable callback) {
        final Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        String rrule = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{CalendarContract.Events.RRULE}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rrule = cursor.getString(0);
            }
            cursor.close();
        }
        dialog = new MaterialAlertDialogBuilder(context)
                .setMessage(TextUtils.isEmpty(rrule) ? R.string.delete_this_event_title : R.string.delete_recurring_event_title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    context.getContentResolver().delete(uri, null, null);
                    if (callback != null) {
                        callback.run();
                    }
                    if (exitWhenDone && parent != null) {
                        parent.finish();
                    }
                })
                .create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }
}
