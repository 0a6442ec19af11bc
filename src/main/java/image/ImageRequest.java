package image;

import android.content.Context;
import android.net.Uri;

/** What to load for an image view: a file path, content URI, web URL or resource, and its sizes. */
public class ImageRequest {
    public String path;
    /** Shown when path is empty. */
    public String fallbackPath;
    public Uri uri;
    public Context context;
    public String url;
    public int resourceId = -1;
    public int sampleSize = 1;
    /** Degrees the image must be turned to stand upright (from its EXIF data). */
    public int rotation;
    public int width;
    public int height;
    public int scaledWidth;
    public int scaledHeight;
}
