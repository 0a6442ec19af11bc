/*
 * Builds one widget's blurred-wallpaper background off the main thread and then pushes it into the
 * widget. doInBackground copies its arguments into a String[] and calls loadBitmap. loadBitmap
 * rebuilds the bitmap through WallpaperBitmaps only when the cached one is missing or at least an
 * hour old, and stores it with its creation time in two static maps keyed by widget id.
 * onPostExecute passes control to updateWidget, which reads the bitmap back from the cache, sets
 * it on the bg image and updates the widget. Both maps are guarded by the bitmapCache monitor.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.R;

import java.util.HashMap;

import app.widget2.WallpaperBitmaps;

public class BackgroundBitmapTask extends AsyncTask {
    /**
     * Static, so cached bitmaps outlive each task and are shared by every widget instance; keys
     * are app widget ids.
     */
    private static HashMap bitmapCache = new HashMap();
    /**
     * Creation time in millis of each cached bitmap; a missing entry reads as -1, which always
     * passes the one-hour age test.
     */
    private static HashMap timestampCache = new HashMap();

    private Context context;
    private RemoteViews views;

    int width;
    int height;
    int appWidgetId;

    public BackgroundBitmapTask(Context context, RemoteViews views, int appWidgetId, int width, int height) {
        this.context = context;
        this.views = views;
        this.appWidgetId = appWidgetId;
        this.width = width;
        this.height = height;
    }

    /**
     * Stores null instead of removing the key, so the next loadBitmap sees hasNoBitmap and
     * rebuilds even if the timestamp is recent.
     */
    public static void invalidate(int appWidgetId) {
        synchronized (bitmapCache) {
            bitmapCache.put(appWidgetId, null);
        }
    }

    protected Canvas loadBitmap(String... params) {
        try {
            long lastUpdateTime;
            boolean hasNoBitmap;
            synchronized (bitmapCache) {
                // Both lookups run under one lock so the age and presence tests see a matching
                // pair.
                lastUpdateTime = timestampCache.get(appWidgetId) == null ? -1 : (long) timestampCache.get(appWidgetId);
                hasNoBitmap = bitmapCache.get(appWidgetId) == null;
            }
            // refresh the cached background at most once an hour
            boolean needsUpdate = ((System.currentTimeMillis() - lastUpdateTime) >= DateUtils.HOUR_IN_MILLIS);
            if (needsUpdate || hasNoBitmap) {
                Bitmap bitmap = WallpaperBitmaps.createBlurredWallpaper(context, appWidgetId, width, height);
                // A null or recycled result is not stored, so the old entry and timestamp stay and
                // a later run tries again.
                if (bitmap != null && !bitmap.isRecycled()) {
                    synchronized (bitmapCache) {
                        bitmapCache.put(appWidgetId, bitmap);
                        timestampCache.put(appWidgetId, System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {

        }
        // The return value carries nothing; updateWidget reads the bitmap from the cache instead.
        return null;
    }

    protected void updateWidget(Canvas bitmap) {
        if (isCancelled()) {
            return;
        }

        Bitmap cached;
        synchronized (bitmapCache) {
            cached = (Bitmap) bitmapCache.get(appWidgetId);
        }
        // cached is null when nothing was built yet or after invalidate, and that null is what the
        // bg image receives.
        views.setImageViewBitmap(R.id.bg, cached);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // execute("") on the raw type hands over an Object[], not a String[].
        return loadBitmap(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object object) {
        updateWidget((Canvas) object);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
