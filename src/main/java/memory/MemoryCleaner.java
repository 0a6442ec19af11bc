package memory;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import image.BitmapLoader;
import image.ImageRequest;

/**
 * Loads images into views through a memory cache of decoded bitmaps, which clean() empties when
 * memory runs short.
 */
public class MemoryCleaner {

    private static MemoryCleaner instance;
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized MemoryCleaner getInstance() {
        if (instance == null) {
            instance = new MemoryCleaner();
        }
        return instance;
    }

    public void clean() {
        cache.evictAll();
    }

    /** Shows the request's image (upright, at its sample size) in the view; nothing for a null request. */
    public void load(ImageRequest request, ImageView view) {
        if (request == null) {
            return;
        }
        String key = request.path + "|" + request.url + "|" + request.resourceId + "@" + request.sampleSize;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            bitmap = BitmapLoader.decodeRequest(request, true);
            if (bitmap != null) {
                cache.put(key, bitmap);
            }
        }
        view.setImageBitmap(bitmap);
    }
}
