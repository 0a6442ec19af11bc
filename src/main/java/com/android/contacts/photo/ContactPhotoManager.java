/*
 * Both load methods run on the calling thread: they read a photo through the content resolver,
 * decode it, and on any failure fall back to a letter tile drawn by LetterTile. show is the single
 * point that sets the view's drawable. The manager is a process-wide singleton holding only the
 * application context.
 */
package com.android.contacts.photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;

/**
 * Shows contact photos: a contact's stored photo, or a round tile with the first letter of a
 * name when there is none.
 */
public class ContactPhotoManager {

    /**
     * A tile's colour is chosen from this table by hashing the request's identifier.
     */
    private static final int[] TILE_COLORS = {0xFFDB4437, 0xFF4285F4, 0xFF0F9D58, 0xFFF4B400, 0xFFAB47BC,
            0xFF00ACC1, 0xFFFF7043, 0xFF5C6BC0};

    private static ContactPhotoManager instance;

    private final Context context;

    /** What to draw when there is no photo: the letter of displayName (else of identifier), in a colour that identifier picks. */
    public static class DefaultImageRequest {
        public final String displayName;
        public final String identifier;
        public final boolean isCircular;

        public DefaultImageRequest(String displayName, String identifier, boolean isCircular) {
            this.displayName = displayName;
            this.identifier = identifier;
            this.isCircular = isCircular;
        }
    }

    private ContactPhotoManager(Context context) {
        // The application context is kept, so the singleton does not hold on to the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore their context
     * argument.
     */
    public static synchronized ContactPhotoManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactPhotoManager(context);
        }
        return instance;
    }

    /** The photo stored in the contacts' data row photoId, else the default image of request. */
    public void loadThumbnail(ImageView view, long photoId, boolean darkTheme, boolean isCircular,
            DefaultImageRequest request) {
        Bitmap bitmap = null;
        // A photoId of zero or below skips the query and goes straight to the letter tile.
        if (photoId > 0) {
            Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(photoId));
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getBlob(0) != null) {
                    byte[] bytes = cursor.getBlob(0);
                    // decodeByteArray returns null for bytes that are not an image, which also
                    // leads to the letter tile.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (RuntimeException ignored) {
                // no contacts provider: the default image is shown
            }
        }
        show(view, bitmap, isCircular, request);
    }

    /** The photo at photoUri, else (also for a null uri) the default image of request. */
    public void loadPhoto(ImageView view, Uri photoUri, boolean darkTheme, boolean isCircular,
            DefaultImageRequest request) {
        Bitmap bitmap = null;
        if (photoUri != null) {
            // The stream is closed by try-with-resources; a missing file throws and is caught
            // below like any other failure.
            try (InputStream in = context.getContentResolver().openInputStream(photoUri)) {
                bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
                // unreadable: the default image is shown
            }
        }
        show(view, bitmap, isCircular, request);
    }

    /**
     * isCircular shapes only a real photo; a letter tile takes its shape from the request's own
     * isCircular.
     */
    private void show(ImageView view, Bitmap bitmap, boolean isCircular, DefaultImageRequest request) {
        if (bitmap != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
            drawable.setCircular(isCircular);
            view.setImageDrawable(drawable);
        } else {
            view.setImageDrawable(new LetterTile(request));
        }
    }

    /**
     * Returns the first letter or digit, upper-cased, skipping spaces and punctuation, e.g. "
     * #9ab" gives "9"; null text or text with none gives null.
     */
    private static String letterOf(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetterOrDigit(text.charAt(i))) {
                    return String.valueOf(text.charAt(i)).toUpperCase();
                }
            }
        }
        return null;
    }

    /** A round (or square) tile in a colour picked by the identifier, with the first letter. */
    private static class LetterTile extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String letter;
        private final int color;
        private final boolean circular;

        LetterTile(DefaultImageRequest request) {
            String name = request == null ? null : request.displayName;
            String id = request == null ? null : request.identifier;
            String first = letterOf(name);
            letter = first != null ? first : letterOf(id);
            String key = id != null ? id : name;
            // The remainder is taken before Math.abs, so the index stays in 0 to 7 even for a
            // negative hash; with no name or identifier the first colour is used.
            color = TILE_COLORS[key == null ? 0 : Math.abs(key.hashCode() % TILE_COLORS.length)];
            // A null request gives a circular tile in the first colour with no letter.
            circular = request == null || request.isCircular;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // One Paint draws both the background and the letter, so its colour is set again at
            // each draw.
            paint.setColor(color);
            if (circular) {
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                        Math.min(bounds.width(), bounds.height()) / 2f, paint);
            } else {
                canvas.drawRect(bounds, paint);
            }
            if (letter != null) {
                paint.setColor(0xFFFFFFFF);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.5f);
                // Shifting the baseline by half of descent plus ascent centres the glyph, e.g.
                // ascent -40 and descent 10 put the baseline 15 below centre.
                float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2f;
                canvas.drawText(letter, bounds.exactCenterX(), y, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because a circular tile leaves the bounds' corners undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
