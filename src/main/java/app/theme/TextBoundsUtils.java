package app.theme;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Text measuring.
 */
public abstract class TextBoundsUtils {

    /** Fills bounds with the smallest rectangle around text drawn with paint, and returns it. */
    public static Rect getTextBounds(Paint paint, String text, Rect bounds) {
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }
}
