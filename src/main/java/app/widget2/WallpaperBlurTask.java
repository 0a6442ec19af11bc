/*
 * Loads the current wallpaper on a background thread, scales and crops it to the target size,
 * blurs it and shrinks it by sampleSize. On the main thread it then puts the result into the view
 * and hands it to the listener. setBlurRadius must be called before execute, because
 * doInBackground reads blurRadius, which otherwise stays 0. The finished bitmap is kept in
 * blurredBitmap, and context is cleared after delivery, so the instance cannot load again.
 */
package app.widget2;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import app.theme.EventListReader;

/**
 * Asynchronously loads, blurs and downsamples the system wallpaper, then
 * shows it in the given view and passes it to the listener.
 */
public class WallpaperBlurTask extends AsyncTask {
    /**
     * Weak, so a pending task does not keep the view from being collected.
     */
    private final WeakReference viewRef;
    private Context context;
    private int blurRadius;
    private int targetWidth;
    private int targetHeight;
    /**
     * Result of the last load; loadBlurredWallpaper returns it unchanged while it is non-null,
     * which is why decodeWallpaper clears it first.
     */
    private Bitmap blurredBitmap = null;
    /**
     * When true, deliverResult skips both the view and the listener.
     */
    private boolean detached = false;
    private BlurListener listener = null;

    public interface BlurListener {
        void onBlurred(Bitmap bitmap);
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return decodeWallpaper();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Bitmap) result);
    }

    /**
     * The amount of downsampling applied to the wallpaper.
     * For example, 4 means get 1/4 of the size.
     * Smaller number means bigger image.
     **/
    public static int sampleSize = 4;

    public WallpaperBlurTask(Context context, View view, BlurListener listener, int target_width, int target_height) {
        this.context = context;
        this.viewRef = new WeakReference(view);
        this.listener = listener;
        this.targetWidth = target_width;
        this.targetHeight = target_height;
    }


    protected Bitmap decodeWallpaper(String... params) {
        // Returns null before touching the wallpaper when either target size is not positive.
        if (targetWidth <= 0 || targetHeight <= 0) return null;
        if(blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
        }

        blurredBitmap = null;

        // Checked after freeing the old bitmap and before the expensive load, so a cancelled task
        // does no decoding.
        if (isCancelled()) return null;

        blurredBitmap = loadBlurredWallpaper();

        return blurredBitmap;
    }

    private Bitmap loadBlurredWallpaper() {
        if (targetWidth <= 0 || targetHeight <= 0) return null;
        if (blurredBitmap == null) {
            Drawable mWall = loadWallpaperDrawable();
            if (mWall == null) return null;
            // The blur runs on the screen-sized crop first, then blurBitmap shrinks the blurred
            // result by sampleSize.
            Bitmap blurred = EventListReader.blur(scaleAndCrop(context, mWall, targetWidth, targetHeight),
                    blurRadius);
            blurredBitmap = blurBitmap(context, blurred);
        }
        return blurredBitmap;
    }

    private Drawable loadWallpaperDrawable() {
        try {
            WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
            // A live wallpaper contributes only its thumbnail, which may be null; any exception
            // while loading also gives null.
            if (info != null) {
                return info.loadThumbnail(context.getPackageManager());
            } else {
                return WallpaperManager.getInstance(context).getDrawable();
            }
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Scale and crop the given Drawable to fit
     *
     * @param mWallpaper the Drawable to process
     * @param width      width of area to fill
     * @param height     height of area to fill
     * @return scaled and cropped Bitmap to fill specified area
     */
    public Bitmap scaleAndCrop(Context context, Drawable mWallpaper,
                               int width, int height) {
        Bitmap bitmap = WallpaperBitmaps.toBitmap(mWallpaper);
        int bWidth = mWallpaper.getIntrinsicWidth();
        int bHeight = mWallpaper.getIntrinsicHeight();
        int dHeight = getScreenHeight();
        int dWidth = getScreenWidth();

        // Same covering rule as WallpaperBitmaps.fitWallpaper, but against the current display
        // metrics and without filtering: 720x1280 on 1080x2160 gives ratios 1.5 and 1.6875, so
        // 1.6875 and a 1215x2160 bitmap.
        if (bWidth <= dWidth || bHeight <= dHeight) {
            float scale = dWidth / (float) bWidth;
            float scale1 = dHeight / (float) bHeight;
            if (!(scale > scale1)) {
                scale = scale1;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bWidth * scale),
                    (int) (bHeight * scale), false);
        }

        Bitmap cropped = WallpaperBitmaps.cropStatusBar(context, bitmap, width, height);
        bitmap.recycle();
        return cropped;
    }

    protected int getScreenHeight() {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        return displaymetrics.heightPixels;
    }

    protected int getScreenWidth() {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        return displaymetrics.widthPixels;
    }

    protected void deliverResult(Bitmap bitmap) {
        if (detached) return;
        if (viewRef != null) {
            final View v = (View) viewRef.get();
            // The bitmap is shown only if the view still exists and is an ImageView.
            if (v != null && bitmap != null && v instanceof ImageView) {
                ((ImageView) v).setImageBitmap(bitmap);
            }
        }
        if (listener != null) {
            // The listener receives the blurredBitmap field, the same object decodeWallpaper
            // returned, and it may be null.
            listener.onBlurred(blurredBitmap);
        }
        // Dropping the context after delivery keeps the finished task from holding on to it.
        context = null;
    }

    /**
     * Downsamples the given bitmap by sampleSize.
     *
     * @param b the original Bitmap to work with
     * @return a downsampled Bitmap
     */
    public Bitmap blurBitmap(Context context, Bitmap b) {
        // create a bitmap that is 1/sampleSize the original size
        Drawable originalWallpaper = new BitmapDrawable(context.getResources(), b);
        float width = originalWallpaper.getIntrinsicWidth();
        float height = originalWallpaper.getIntrinsicHeight();

        // sampleSize is static and public, so a change affects every task; reading it once keeps
        // width and height on the same factor.
        final int size = sampleSize;
        // Integer division: 1080x600 with size 4 becomes 270x150, and a result of zero width or
        // height makes createBitmap throw. The input b is not recycled here.
        Bitmap scaledBitmap = Bitmap.createBitmap((int) width / size,
                (int) height / size,
                Bitmap.Config.RGB_565);

        Canvas scaledCanvas = new Canvas(scaledBitmap);
        originalWallpaper.setBounds(0, 0, scaledCanvas.getWidth(), scaledCanvas.getHeight());
        originalWallpaper.draw(scaledCanvas);

        b = scaledBitmap;
        return b;
    }

    public void setBlurRadius(int b) {
        // Must be set before execute, since the background thread reads it.
        blurRadius = b;
    }
}
