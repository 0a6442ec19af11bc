/*
 * Content provider for rows in the "eventExtendedProperty" table of "calendarplus.db". Queries
 * accept a collection URI or an item URI ending in a row id, while insert, update and delete
 * accept only the collection URI and throw IllegalArgumentException otherwise. Each successful
 * write notifies content observers at once and schedules one ACTION_PROVIDER_CHANGED broadcast
 * through a shared Handler, so that a burst of writes produces one broadcast about a second after
 * the last of them.
 */
package com.jalvivex.vera.calendarplus.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.attachment.AttachmentContract;

import database.AttachmentDatabaseHelper;

public class EventAttachmentContentProvider extends ContentProvider {

    private static final int URI_ATTACHMENTS = 1;
    private static final int URI_ATTACHMENTS_ID = 2;
    /**
     * Maps "attachments" to code 1 and "attachments/#" to code 2 under the contract's authority;
     * any other URI matches NO_MATCH.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AttachmentContract.authority, "attachments", URI_ATTACHMENTS);
        uriMatcher.addURI(AttachmentContract.authority, "attachments/#", URI_ATTACHMENTS_ID);
    }

    private SQLiteOpenHelper databaseHelper;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates the
     * provider, which is where the broadcast runnable later runs.
     */
    private Handler handler = new Handler();
    /**
     * One shared Runnable instance is what lets removeCallbacks cancel a pending broadcast before
     * a new one is posted.
     */
    private final Runnable broadcastRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(Intent.ACTION_PROVIDER_CHANGED, AttachmentContract
                    .baseUri);
            getContext().sendBroadcast(intent);
        }
    };

    private void scheduleProviderChangedBroadcast() {
        // Broadcast that this Provider has had data changed, after a small cooldown period
        // in case this method is called many times over several changes
        // Any existing schedule of this broadcast is canceled to set the cooldown at the
        // correct duration
        handler.removeCallbacks(broadcastRunnable);
        // Example: writes at 0 ms and 600 ms leave one broadcast, sent near 1600 ms.
        handler.postDelayed(broadcastRunnable, 1000);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Only URI_ATTACHMENTS reaches the delete; an item URI, although query accepts it, falls
        // to the default and throws.
        int code = uriMatcher.match(uri);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int rowCount = 0;

        switch (code) {

            case URI_ATTACHMENTS:
                // Null selection and arguments delete every row in the table, and the count of
                // deleted rows is returned.
                rowCount = database.delete("eventExtendedProperty", selection, selectionArgs);

                break;

            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }

        scheduleProviderChangedBroadcast();

        // Observers are told about the URI that was passed in, while the broadcast always uses the
        // contract's base URI.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowCount;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        int code = uriMatcher.match(uri);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        long rowID;

        // The URI code is checked before the insert, so a row is written only for URI_ATTACHMENTS.
        if (code != URI_ATTACHMENTS)
            throw new IllegalArgumentException("Unsupported URI " + uri);
        // SQLiteDatabase.insert returns -1 when the row cannot be written, which the check below
        // turns into SQLException.
        rowID = database.insert("eventExtendedProperty", null, contentValues);

        if (rowID > 0) {
            if (code == URI_ATTACHMENTS) {
                // The returned URI is built from the contract's base URI plus the new row id, for
                // example base/17 for rowID 17, whatever the incoming URI was.
                uri = ContentUris.withAppendedId(AttachmentContract.baseUri, rowID);
                getContext().getContentResolver().notifyChange(uri, null);

                scheduleProviderChangedBroadcast();

                return uri;
            }
        } else
            throw new SQLException("Failed to add a new record into " + uri);

        // Not reached, since other URIs are rejected before the insert.
        return uri;
    }

    @Override
    public boolean onCreate() {

        // The helper is created on each provider start and opens database version 1; the database
        // itself is opened lazily by the get calls in each operation.
        databaseHelper = new AttachmentDatabaseHelper(getContext(), "calendarplus.db", null, 1);

        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Item URIs are limited to their row id; other URIs query the whole table, limited only by
        // the selection.
        int code = uriMatcher.match(uri);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;

        // All URIs, including unmatched ones, query this table, because only the item code is
        // checked.
        queryBuilder.setTables("eventExtendedProperty");
        if (code == URI_ATTACHMENTS_ID) {
            // The row id is bound as the first argument, ahead of the selection's own.
            queryBuilder.appendWhere("rowid=?");
            // Example: "attachments/42" with selectionArgs {"a","b"} gives args {"42","a","b"}, so
            // the id fills the "rowid=?" placeholder and the caller's values keep their order.
            String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
            args[0] = String.valueOf(ContentUris.parseId(uri));
            if (selectionArgs != null)
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            selectionArgs = args;
        }

        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Binding the cursor to the queried URI lets it see the notifyChange calls made by writes
        // on that same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[]
            selectionArgs) {
        int code = uriMatcher.match(uri);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int rowCount = 0;

        switch (code) {
            case URI_ATTACHMENTS:
                // The update, like delete, applies only to the collection URI, with the caller's
                // selection choosing the rows; null selection updates every row.
                rowCount = database.update("eventExtendedProperty", values, selection,
                        selectionArgs);

                break;

            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }

        // Scheduled even when zero rows changed, as in delete.
        scheduleProviderChangedBroadcast();
        getContext().getContentResolver().notifyChange(uri, null);
        return rowCount;
    }
}
