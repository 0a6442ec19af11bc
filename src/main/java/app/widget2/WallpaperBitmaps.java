/*
 * Turns the system wallpaper into a small blurred bitmap for a widget. createBlurredWallpaper uses
 * a live wallpaper's thumbnail when there is one, or else the static wallpaper. The static path
 * runs fitWallpaper (rasterize with toBitmap, upscale to cover the screen, then cropStatusBar),
 * shrinks the result by a factor of four with blurWithDefaultRadius, and blurs it with
 * EventListReader.blur. Several steps recycle the bitmap they were given, so an intermediate must
 * not be used after it is passed on.
 */
package app.widget2;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;

import com.jalvivex.calendar.common.R;

import app.theme.AppUtils;
import app.theme.EventListReader;

/**
 * Utility methods for wallpaper manipulation.
 */
public abstract class WallpaperBitmaps {

    /**
     * Downsampling factor used by blurWithDefaultRadius; 4 turns 1000x600 into 250x150.
     */
    private static int defaultBlurRadius = 4;

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable != null) {
            // Sized from the drawable's intrinsic size, so a drawable without one (reporting -1)
            // makes createBitmap throw; RGB_565 drops any alpha.
            Bitmap mWallpaper = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(mWallpaper);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return mWallpaper;
        }
        return null;
    }

    public static Bitmap fitWallpaper(Context context, Drawable drawable, int desiredWidth, int desiredHeight) {
        if (drawable == null) return null;
        Bitmap original = toBitmap(drawable);
        int wallpaperWidth = drawable.getIntrinsicWidth();
        int wallpaperHeight = drawable.getIntrinsicHeight();
        int screenSize = getScreenShortSide(context);
        int displayLongSide = getDisplayLongSide(context);
        Bitmap scaled = original;
        // Only a wallpaper no larger than the screen on some axis is scaled; a larger one goes to
        // cropping unchanged.
        if (wallpaperWidth <= screenSize || wallpaperHeight <= displayLongSide) {
            float width = screenSize / (float) wallpaperWidth;
            float height = displayLongSide / (float) wallpaperHeight;
            // Taking the larger ratio makes the result cover both the short and the long screen
            // side: 800x1200 on a 1080 by 2340 screen gives ratios 1.35 and 1.95, so 1.95 and a
            // 1560x2340 bitmap.
            if (width > height) {
                height = width;
            }
            scaled = Bitmap.createScaledBitmap(original,
                    (int) (wallpaperWidth * height),
                    (int) (wallpaperHeight * height), true);
            original.recycle();
        }
        Bitmap bitmap = cropStatusBar(context, scaled, desiredWidth, desiredHeight);
        original.recycle();
        return bitmap;
    }

    /**
     * Crops the bitmap to the desired size, centered horizontally and
     * skipping the status bar height at the top when it fits.
     */
    public static Bitmap cropStatusBar(Context context, Bitmap b,
                                       int desiredWidth, int desiredHeight) {
        // Half the excess width is skipped on the left to centre the crop; a bitmap narrower than
        // desired starts at x 0.
        int diffw = b.getWidth() - desiredWidth;
        int diffh = 0;
        diffw = (diffw < 0) ? 0 : diffw / 2;

        // The status bar height comes from the platform dimension resource; if that is not found,
        // diffh stays 0 and the crop starts at the top.
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            diffh = context.getResources().getDimensionPixelSize(resourceId);
        }
        int bwidth = (desiredWidth + diffw >= b.getWidth()) ?
                b.getWidth() - diffw : desiredWidth;
        int bheight = b.getHeight();
        // If the desired height plus the status bar does not fit, the crop starts at the top and
        // keeps the full height; otherwise desiredHeight rows are taken from just below the status
        // bar. Example: a 1560x2340 bitmap, 1000x600 desired and a status bar of 63 give x 280 to
        // 1280 and y 63 to 663.
        if (desiredHeight + diffh >= bheight) {
            diffh = 0;
        } else {
            bheight = desiredHeight;
        }
        Bitmap cropped = Bitmap.createBitmap(b, diffw,
                ((diffh < 0) ? 0 : diffh),
                (bwidth > 0) ? bwidth : desiredWidth,
                (bheight > 0) ? bheight : desiredHeight);
        // The input is recycled after cropping, so callers must not use it afterwards.
        b.recycle();

        return cropped;
    }

    public static int getDisplayLongSide(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full display size; taking the larger side gives the long side in
        // either rotation.
        display.getRealSize(size);

        int height = size.y;
        int width = size.x;
        return (height > width) ? height : width;
    }

    public static int getScreenShortSide(Context context) {
        boolean isOnTablet = AppUtils.getBooleanResource(context, R.bool.tablet_config);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // On a tablet configuration the current width is returned as is, even when it is the
        // longer side; otherwise the smaller of width and height.
        return isOnTablet ? screenWidth : screenWidth < screenHeight ?
                screenWidth : screenHeight;
    }

    public static Bitmap createBlurredWallpaper(Context context, int widgetId, int width, int height) {
        try {
            boolean hasStoragePermission = AppUtils.hasStoragePermission(context);
            // Without storage permission no wallpaper is read and null is returned.
            if (!hasStoragePermission) {
                return null;
            }
            WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
            boolean livePaper = (info != null);
            // Per-widget preference key; a missing value defaults to 50, and anything below 5 is
            // raised to 5.
            String blurKey = String.format("appwidget%d_blur", widgetId);
            SharedPreferences prefs = AppUtils.getPreferences(context);
            int blurRadius = prefs.getInt(blurKey, 50);
            blurRadius = (blurRadius < 5) ? 5 : blurRadius;
            // A live wallpaper's thumbnail is blurred directly, with no fitting or downsampling;
            // if there is no thumbnail, the static wallpaper path below is used.
            if (livePaper) {
                Drawable drawable = info.loadThumbnail(context.getPackageManager());
                boolean hasProgram = (drawable != null);
                if (hasProgram) {
                    // The cast assumes a BitmapDrawable; any other type throws and, like every
                    // exception here, ends in the catch with a null result.
                    return EventListReader.blur(((BitmapDrawable) drawable).getBitmap(), blurRadius);
                }
            }
            Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
            if (drawable != null) {
                // Downsampling before EventListReader.blur means the blur works on a quarter-size
                // bitmap; each intermediate is recycled once the next one exists.
                Bitmap bitmap = fitWallpaper(context, drawable, width, height);
                Bitmap b = blurWithDefaultRadius(context, bitmap);
                bitmap.recycle();
                Bitmap blurred = EventListReader.blur(b, blurRadius);
                b.recycle();
                return blurred;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Downsamples the bitmap by the default factor.
     *
     * @param b the original Bitmap to work with
     * @return a downsampled Bitmap
     */
    public static Bitmap blurWithDefaultRadius(Context context, Bitmap b) {
        return blurBitmapWithRadius(context, b, defaultBlurRadius);
    }

    /**
     * Downsamples the bitmap by the given factor.
     *
     * @param b          the original Bitmap to work with
     * @param blurRadius the downsampling factor
     * @return a downsampled Bitmap
     */
    public static Bitmap blurBitmapWithRadius(Context context, Bitmap b, int blurRadius) {
        // create a bitmap that is 1/blurRadius the original size
        Drawable originalWallpaper = new BitmapDrawable(context.getResources(), b);
        float width = originalWallpaper.getIntrinsicWidth();
        float height = originalWallpaper.getIntrinsicHeight();

        // Integer division: a zero factor throws ArithmeticException, and a result of zero width
        // or height makes createBitmap throw. Drawing the full-size drawable into the smaller
        // bounds does the scaling, and the input b is left for the caller to recycle.
        Bitmap scaledBitmap = Bitmap.createBitmap((int) width / blurRadius,
                (int) height / blurRadius,
                Bitmap.Config.RGB_565);

        Canvas scaledCanvas = new Canvas(scaledBitmap);
        originalWallpaper.setBounds(0, 0, scaledCanvas.getWidth(), scaledCanvas.getHeight());
        originalWallpaper.draw(scaledCanvas);

        b = scaledBitmap;
        return b;
    }
}
