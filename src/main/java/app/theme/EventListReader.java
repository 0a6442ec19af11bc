package app.theme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.jalvivex.calendar.common.R;

import java.util.ArrayList;
import java.util.List;

import app.calendar.event.EventRecord;

/**
 * Reads widget event lists from Instances cursors, picks a theme's background drawable, and blurs
 * wallpaper bitmaps for the translucent themes.
 */
public abstract class EventListReader {

    /**
     * One EventRecord per row of a cursor queried with CalendarHelper.getEventColumns(); the
     * cursor is closed. A null cursor gives an empty list.
     */
    public static List readEvents(Context context, Cursor cursor) {
        List events = new ArrayList();
        if (cursor == null) {
            return events;
        }
        try {
            while (cursor.moveToNext()) {
                EventRecord event = new EventRecord();
                CalendarHelper.readInstanceFields(event, context, cursor);
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * The background of themes 1 (colour board) and 2 (white frame) in the colour the stored
     * drawable names (blue unless green or pink), in its double-line form when the header has two
     * lines.
     */
    public static int getThemeDrawable(int resId, int theme, boolean doubleLine) {
        if (theme == 1) {
            if (resId == R.drawable.colorboard_green || resId == R.drawable.colorboard_green_double_line) {
                return doubleLine ? R.drawable.colorboard_green_double_line : R.drawable.colorboard_green;
            } else if (resId == R.drawable.colorboard_pink || resId == R.drawable.colorboard_pink_double_line) {
                return doubleLine ? R.drawable.colorboard_pink_double_line : R.drawable.colorboard_pink;
            }
            return doubleLine ? R.drawable.colorboard_blue_double_line : R.drawable.colorboard_blue;
        }
        if (resId == R.drawable.whiteframe_green || resId == R.drawable.whiteframe_green_double_line) {
            return doubleLine ? R.drawable.whiteframe_green_double_line : R.drawable.whiteframe_green;
        } else if (resId == R.drawable.whiteframe_pink || resId == R.drawable.whiteframe_pink_double_line) {
            return doubleLine ? R.drawable.whiteframe_pink_double_line : R.drawable.whiteframe_pink;
        }
        return doubleLine ? R.drawable.whiteframe_blue_double_line : R.drawable.whiteframe_blue;
    }

    /**
     * A blurred copy of the bitmap: a box blur of the given radius (in pixels), run twice in each
     * direction. Radius 0 or less returns the bitmap itself.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        if (bitmap == null || radius <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -r; i <= r; i++) {
                if (i >= 0 && i < length) {
                    int p = src[index(line, i, w, horizontal)];
                    a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, w, horizontal)] = (int) (((a / count) << 24) | ((red / count) << 16) | ((g / count) << 8) | (b / count));
                int out = i - r;
                if (out >= 0) {
                    int p = src[index(line, out, w, horizontal)];
                    a -= p >>> 24; red -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
                int in = i + r + 1;
                if (in < length) {
                    int p = src[index(line, in, w, horizontal)];
                    a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
