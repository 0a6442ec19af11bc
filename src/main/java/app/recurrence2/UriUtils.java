package app.recurrence2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The file behind a content or file URI. */
public abstract class UriUtils {

    /** The file path of a file: URI, or the DATA column the provider gives for a content: URI; null when none. */
    public static String resolveFilePath(ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public static String resolvePath(Context context, Uri uri) {
        return resolveFilePath(context.getContentResolver(), uri);
    }
}
