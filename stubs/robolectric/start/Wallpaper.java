// Stand-in for the phone's wallpaper (a Robolectric shadow of WallpaperManager): a still picture.
package start;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's wallpaper, which Robolectric's own WallpaperManager cannot give on SDK 35 (it needs
 * a class that its android-all lacks): a still picture, blue at the top and orange at the bottom.
 */
@Implements(WallpaperManager.class)
public class Wallpaper {

    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = Bitmap.createBitmap(720, 1440, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, 1440, 0xff1565c0, 0xffef6c00, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0, 0, 720, 1440, paint);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }
}
