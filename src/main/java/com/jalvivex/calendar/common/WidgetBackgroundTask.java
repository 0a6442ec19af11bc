/*
 * execute starts doInBackground, which does the work off the main thread; onPostExecute then
 * passes the result to the listener on the main thread. A cancelled task calls onBlurCancelled in
 * place of onBlurComplete.
 */
package com.jalvivex.calendar.common;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.theme.EventListReader;
import app.widget2.WallpaperBitmaps;

/**
 * Blurs the phone's wallpaper, fitted to a widget preview's size, on a worker thread, and hands
 * the bitmap to the configure screen (null when there is no wallpaper to read).
 */
public class WidgetBackgroundTask extends AsyncTask<String, Void, Bitmap> {

    public interface Listener {
        void onBlurComplete(Bitmap bitmap);

        void onBlurCancelled();
    }

    private final Context context;
    private final ImageView target;
    private final Listener listener;
    private final int width;
    private final int height;
    /**
     * Read in doInBackground on the worker thread, so setRadius must come before execute to apply.
     */
    private int radius = 5;

    public WidgetBackgroundTask(Context context, ImageView target, Listener listener, int width, int height) {
        this.context = context;
        this.target = target;
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            Drawable wallpaper = WallpaperManager.getInstance(context).getDrawable();
            // A zero or negative preview size returns null without touching the wallpaper.
            if (wallpaper == null || width <= 0 || height <= 0) {
                return null;
            }
            // The wallpaper is fitted to the preview size and blurred twice, first with the
            // default radius and then with radius.
            Bitmap fitted = WallpaperBitmaps.fitWallpaper(context, wallpaper, width, height);
            Bitmap small = WallpaperBitmaps.blurWithDefaultRadius(context, fitted);
            return EventListReader.blur(small, radius);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        listener.onBlurComplete(bitmap);
    }

    @Override
    protected void onCancelled() {
        listener.onBlurCancelled();
    }
}
