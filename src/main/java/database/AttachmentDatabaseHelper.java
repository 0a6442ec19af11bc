/*
 * Opens the app's attachment database and creates its single table on first use.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's own database: the table of event attachments (AttachmentContract.columns). */
public class AttachmentDatabaseHelper extends SQLiteOpenHelper {

    public AttachmentDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no schema yet; AUTOINCREMENT keeps idx values from being
        // reused, and eventId has no unique constraint, so one event can hold several attachment
        // rows.
        db.execSQL("CREATE TABLE eventExtendedProperty (idx INTEGER PRIMARY KEY AUTOINCREMENT, eventId INTEGER,"
                + " attachment TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
