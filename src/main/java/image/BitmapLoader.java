/*
 * Loads bitmaps from files, content URIs, HTTP URLs and raw resources, and turns them upright
 * according to their EXIF orientation. createPathRequest and createUriRequest read only the image
 * bounds and rotation. They fill an ImageRequest with upright dimensions and a power-of-two sample
 * size. decodeRequest then decodes that request from its path, URL or resource. Decodes prefer
 * RGB_565, and several of them call MemoryCleaner after an OutOfMemoryError and retry once.
 * rotateAround and decodeWithResize recycle the source bitmap when they return a new one, so
 * callers must not reuse a bitmap they passed in.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.recurrence2.DeviceUtils;
import app.recurrence2.UriUtils;
import memory.MemoryCleaner;
import resize.ResizeParams;

public abstract class BitmapLoader {
   /**
    * Closes a stream if it is not null and ignores any failure, so a close error in a finally
    * block can't replace the decode result.
    */
   private static void closeQuietly(InputStream stream) {
      if (stream != null) {
         try {
            stream.close();
         } catch (Exception e) {
         }
      }
   }

   // Maps an EXIF orientation value to clockwise rotation degrees.
   public static int exifRotationDegrees(int orientation) {
      // For example, 6 gives 90 and 8 gives 270. Every other value, including 1 for normal, gives
      // 0.
      if (orientation != 6) {
         if (orientation != 3) {
            return orientation != 8 ? 0 : 270;
         } else {
            return 180;
         }
      } else {
         return 90;
      }
   }

   /**
    * Returns the input unchanged for 0 degrees or when rotation throws an Exception. Otherwise the
    * input may be recycled and the rotated copy is returned.
    */
   public static Bitmap applyRotation(int degrees, Bitmap bitmap) {
      Bitmap result = bitmap;
      if (degrees != 0) {
         try {
            result = rotate(bitmap, degrees);
         } catch (Exception e) {
            return bitmap;
         }
      }

      return result;
   }

   public static Bitmap rotateByExif(String path, Bitmap bitmap) {
      try {
         int degrees = readExifRotation(path);
         if (degrees == 0) {
            return bitmap;
         }

         return rotate(bitmap, degrees);
      } catch (Exception e) {
         return bitmap;
      }
   }

   /**
    * Needs options filled by a bounds-only decode first. An image with fewer pixels than
    * width*height gets 1. Otherwise one side is divided by its target and the ratio is rounded
    * down to a power of two. Example: a 4000x3000 image with a 1000x1000 target has |3000-1000| <
    * |4000-1000|, so the width is used; 4000/1000 = 4, and 2^floor(log2 4) = 4.
    */
   public static int calculateSampleSize(BitmapFactory.Options options, int width, int height) {
      int outWidth = options.outWidth;
      int outHeight = options.outHeight;
      Boolean byHeight;
      if (Math.abs(outHeight - width) >= Math.abs(outWidth - width)) {
         byHeight = true;
      } else {
         byHeight = false;
      }

      if (outWidth * outHeight < width * height) {
         return 1;
      } else {
         double ratio;
         if (byHeight) {
            // The division is done on ints before the cast, so 3999/1000 gives 3, which rounds
            // down to a sample size of 2.
            ratio = (double)(outHeight / height);
         } else {
            ratio = (double)(outWidth / width);
         }

         return (int)Math.pow(2.0D, Math.floor(Math.log(ratio) / Math.log(2.0D)));
      }
   }

   /**
    * Picks the source in order: a path (a file or a content: URI), else a URL scaled to the screen
    * width, else a resource id. It returns null for a null request or when none of these is set.
    * Only the path branch applies applyExifRotation, using the rotation stored by the request
    * factories.
    */
   public static Bitmap decodeRequest(ImageRequest request, boolean applyExifRotation) {
      Bitmap bitmap = null;
      if (request == null) {
         return null;
      }

      String path = request.path;
      if (path != null) {
         if (path.startsWith("content:")) {
            try {
               // The content path is replaced by the resolved file path, in the request too, so
               // the existence check and the decode below use the file.
               path = UriUtils.resolveFilePath(request.context.getContentResolver(), request.uri);
               request.path = path;
               if (path == null) {
                  return null;
               }
            } catch (Exception e) {
               // If resolution throws, the image is decoded straight from request.uri. If that
               // also throws, control falls through to the file check with the unresolved path.
               BitmapFactory.Options options = new BitmapFactory.Options();
               options.inPreferredConfig = Bitmap.Config.RGB_565;
               options.inPurgeable = true;
               options.inSampleSize = request.sampleSize;
               options.inJustDecodeBounds = false;
               InputStream fallbackStream = null;
               try {
                  fallbackStream = request.context.getContentResolver()
                        .openAssetFileDescriptor(request.uri, "r").createInputStream();
                  return BitmapFactory.decodeStream(fallbackStream, null, options);
               } catch (Exception e1) {
               } finally {
                  closeQuietly(fallbackStream);
               }
            }
         }

         // Returns null before decoding when the current path names no existing file.
         if (!(new File(request.path)).exists()) {
            return null;
         }

         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inPreferredConfig = Bitmap.Config.RGB_565;
         options.inPurgeable = true;
         options.inSampleSize = request.sampleSize;
         options.inJustDecodeBounds = false;
         InputStream uriStream = null;
         try {
            // A set URI takes precedence over the path. Both decode with request.sampleSize.
            if (request.uri != null) {
               uriStream = request.context.getContentResolver()
                     .openAssetFileDescriptor(request.uri, "r").createInputStream();
               bitmap = BitmapFactory.decodeStream(uriStream, null, options);
            } else {
               bitmap = BitmapFactory.decodeFile(request.path, options);
            }
         } catch (OutOfMemoryError e) {
            // After an OutOfMemoryError, memory is cleaned and the image is decoded again from the
            // file path, even if the first attempt read the URI. Other exceptions leave bitmap
            // null.
            MemoryCleaner.getInstance().clean();
            options.inSampleSize = request.sampleSize;
            options.inPurgeable = false;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(request.path, options);
         } catch (Exception e) {
         } finally {
            closeQuietly(uriStream);
         }

         if (applyExifRotation) {
            bitmap = applyRotation(request.rotation, bitmap);
         }
      } else if (request.url != null) {
         // Remote images are scaled to the screen width with their aspect ratio kept.
         ResizeParams params = new ResizeParams();
         params.width = DeviceUtils.getScreenWidth(request.context);
         params.mode = 2;
         bitmap = decodeWithResize(request, params);
      } else {
         int resourceId = request.resourceId;
         if (resourceId != -1) {
            // The resource is decoded at full size. With the last argument false, the scaled width
            // and height are not used.
            bitmap = decodeResource(request.context, resourceId, request.scaledWidth, request.scaledHeight, false);
         }
      }

      return bitmap;
   }

   /**
    * Returns null for a null context. With inJustDecodeBounds false, the resource is decoded once
    * at full size. With true, the first pass only fills options with the bounds. The sample size
    * is then computed from width and height, and the stream is reopened because the first pass
    * consumed it. An OutOfMemoryError in the second pass leaves bitmap as the bounds pass returned
    * it, which is null.
    */
   public static BitmapDrawable decodeResourceDrawable(Context context, int resourceId, int width, int height, boolean inJustDecodeBounds) {
      if (context == null) {
         return null;
      } else {
         InputStream stream = context.getResources().openRawResource(resourceId);
         BitmapFactory.Options options = new BitmapFactory.Options();
         Bitmap.Config config = Bitmap.Config.RGB_565;
         options.inJustDecodeBounds = inJustDecodeBounds;
         options.inPreferredConfig = config;
         options.inPurgeable = true;
         Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
         if (!inJustDecodeBounds) {
            closeQuietly(stream);
            return new BitmapDrawable(bitmap);
         } else {
            int sampleSize = calculateSampleSize(options, width, height);
            closeQuietly(stream);
            stream = context.getResources().openRawResource(resourceId);
            try {
               options.inJustDecodeBounds = false;
               options.inSampleSize = sampleSize;
               options.inPurgeable = false;
               bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (OutOfMemoryError e) {
            } finally {
               try {
                  stream.close();
               } catch (Exception e) {
               }
            }

            return new BitmapDrawable(bitmap);
         }
      }
   }

   /**
    * Returns the bitmap from decodeResourceDrawable, or null when that returns null for a null
    * context.
    */
   public static Bitmap decodeResource(Context context, int resourceId, int width, int height, boolean inJustDecodeBounds) {
      BitmapDrawable drawable = decodeResourceDrawable(context, resourceId, width, height, inJustDecodeBounds);
      return drawable == null ? null : drawable.getBitmap();
   }

   /**
    * Decodes a file in two passes: bounds first to pick the sample size, then the sampled image.
    * When scale is set, the result is stretched to exactly width by height and the unscaled bitmap
    * is recycled. Returns null if the file is missing or if scaling fails twice for lack of
    * memory.
    */
   public static Bitmap decodeScaledFile(String path, int width, int height, boolean scale) {
      boolean exists = (new File(path)).exists();
      Bitmap scaled = null;
      if (!exists) {
         return null;
      }

      Bitmap decoded;
      if (path != null) {
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         options.inPreferredConfig = Bitmap.Config.RGB_565;
         options.inPurgeable = true;
         BitmapFactory.decodeFile(path, options);
         int sampleSize = calculateSampleSize(options, width, height);
         try {
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            decoded = BitmapFactory.decodeFile(path, options);
         } catch (OutOfMemoryError e) {
            MemoryCleaner.getInstance().clean();
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            decoded = BitmapFactory.decodeFile(path, options);
         }
      } else {
         decoded = null;
      }

      if (!scale) {
         return decoded;
      }

      if (decoded != null) {
         try {
            scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
         } catch (OutOfMemoryError e) {
            MemoryCleaner.getInstance().clean();
            try {
               scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
            } catch (OutOfMemoryError e1) {
               return scaled;
            }
         }

         // createScaledBitmap may hand back the source when the size already matches.
         if (scaled != decoded) {
            decoded.recycle();
         }
         // Runs after the intermediate bitmap is recycled, to request that its memory be
         // collected.
         System.gc();
      }

      return scaled;
   }

   public static Bitmap decodeWithResize(ImageRequest request, ResizeParams params) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPurgeable = true;
      options.inPreferredConfig = Bitmap.Config.RGB_565;

      // Mode 1 scales to the exact size, mode 2 to the width keeping the aspect ratio.
      try {
         String url = request.url;
         if (url != null && url.startsWith("http")) {
            HttpURLConnection connection = (HttpURLConnection)(new URL(request.url)).openConnection();
            InputStream httpStream = null;
            Bitmap bitmap;
            try {
               // The stream is closed and the connection disconnected in finally, before any
               // resizing, so both are released even when decoding throws.
               httpStream = connection.getInputStream();
               bitmap = BitmapFactory.decodeStream(httpStream, null, options);
            } finally {
               closeQuietly(httpStream);
               connection.disconnect();
            }
            if (bitmap != null && params != null) {
               int mode = params.mode;
               if (mode == 1) {
                  Bitmap resized = Bitmap.createScaledBitmap(bitmap, params.width, params.height, false);
                  // If the sizes already match, createScaledBitmap can return the source itself;
                  // recycling it then would destroy the result.
                  if (bitmap == resized) {
                     return bitmap;
                  }

                  bitmap.recycle();
                  return resized;
               }

               if (mode == 2) {
                  // Example: an 800x600 image at width 1080 has a ratio of 0.75, so it becomes
                  // 1080x810.
                  float aspectRatio = (float)bitmap.getHeight() / bitmap.getWidth();
                  int targetWidth = params.width;
                  Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetWidth, (int)(aspectRatio * targetWidth), false);
                  if (bitmap == resized) {
                     return bitmap;
                  }

                  bitmap.recycle();
                  return resized;
               }
            }

            return bitmap;
         }

         String contentUrl = request.url;
         // Content URIs with this prefix are opened through the ContentResolver and resized
         // exactly like the HTTP branch.
         if (contentUrl != null && contentUrl.startsWith("content://com.google")) {
            InputStream contentStream = request.context.getContentResolver()
                  .openInputStream(Uri.parse(request.url));
            Bitmap bitmap;
            try {
               bitmap = BitmapFactory.decodeStream(contentStream, null, options);
            } finally {
               closeQuietly(contentStream);
            }
            if (bitmap != null && params != null) {
               int mode = params.mode;
               if (mode == 1) {
                  Bitmap resized = Bitmap.createScaledBitmap(bitmap, params.width, params.height, false);
                  if (bitmap == resized) {
                     return bitmap;
                  }

                  bitmap.recycle();
                  return resized;
               }

               if (mode == 2) {
                  float aspectRatio = (float)bitmap.getHeight() / bitmap.getWidth();
                  int targetWidth = params.width;
                  Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetWidth, (int)(aspectRatio * targetWidth), false);
                  if (bitmap == resized) {
                     return bitmap;
                  }

                  bitmap.recycle();
                  return resized;
               }
            }

            return bitmap;
         }
      } catch (Exception e) {
      }

      return null;
   }

   public static ImageRequest createPathRequest(Context context, String path, int maxSize) {
      Uri uri = null;
      if (path == null) {
         return null;
      }

      boolean isRemote = path.startsWith("http");
      int rotation = 0;
      boolean isLocalFile;
      if (!isRemote && !path.startsWith("content://com.google")) {
         isLocalFile = true;
      } else {
         isLocalFile = false;
      }

      if (isLocalFile) {
         File file = new File(path);
         uri = Uri.fromFile(file);
         if (!file.exists()) {
            return null;
         }
      } else if (path.startsWith("content://com.google")) {
         uri = Uri.parse(path);
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      options.inPurgeable = true;
      ImageRequest request = new ImageRequest();
      if (isLocalFile) {
         rotation = readExifRotation(path);
         request.rotation = rotation;
      }

      if (uri != null) {
         InputStream boundsStream = null;
         // If opening the stream or the bounds decode throws, the request is still returned with
         // whatever fields were already set.
         try {
            boundsStream = context.getContentResolver().openAssetFileDescriptor(uri, "r")
                  .createInputStream();
            BitmapFactory.decodeStream(boundsStream, new Rect(), options);
            request.path = path;
            // For 90 and 270 degrees, width and height are swapped so they describe the upright
            // image; a 4000x3000 photo rotated 90 is stored as 3000x4000.
            if (rotation != 0 && rotation != 180) {
               request.width = options.outHeight;
               request.height = options.outWidth;
            } else {
               request.width = options.outWidth;
               request.height = options.outHeight;
            }

            // One maxSize limits both sides. With maxSize 1000 the example above gets sample size
            // 4 and scaled size 750x1000.
            int sampleSize = calculateSampleSize(options, maxSize, maxSize);
            request.sampleSize = sampleSize;
            request.scaledWidth = request.width / sampleSize;
            request.scaledHeight = request.height / sampleSize;
         } catch (Exception e) {
         } finally {
            closeQuietly(boundsStream);
         }
      } else {
         // Only the URL is set, so decodeRequest sends this request to decodeWithResize.
         request.url = path;
      }

      return request;
   }

   /**
    * Resolves the URI to a file path in order to read its EXIF rotation, and reads the bounds
    * through the URI. If resolution throws or gives null, it returns a bare request that holds the
    * URI, with the URI string as its path. A resolved path that doesn't exist gives null.
    */
   public static ImageRequest createUriRequest(Context context, Uri uri, int maxSize) {
      if (uri == null) {
         return null;
      }

      String filePath;
      try {
         filePath = UriUtils.resolvePath(context, uri);
      } catch (Exception e) {
         ImageRequest request = new ImageRequest();
         request.path = String.valueOf(uri);
         request.uri = uri;
         request.context = context;
         return request;
      }

      if (filePath == null) {
         ImageRequest request = new ImageRequest();
         request.path = String.valueOf(uri);
         request.uri = uri;
         request.context = context;
         return request;
      }

      if (!(new File(filePath)).exists()) {
         ImageRequest request = new ImageRequest();
         request.uri = uri;
         request.context = context;
         return null;
      }

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      options.inPurgeable = true;
      ImageRequest request = new ImageRequest();
      request.context = context;
      request.uri = uri;
      int rotation = readExifRotation(filePath);
      request.rotation = rotation;

      InputStream boundsStream = null;
      try {
         boundsStream = context.getContentResolver().openAssetFileDescriptor(uri, "r").createInputStream();
         BitmapFactory.decodeStream(boundsStream, new Rect(), options);
         // path holds the URI string, not the file path, so decodeRequest resolves it again when
         // it is a content: URI.
         request.path = String.valueOf(uri);
         if (rotation != 0 && rotation != 180) {
            request.width = options.outHeight;
            request.height = options.outWidth;
         } else {
            request.width = options.outWidth;
            request.height = options.outHeight;
         }

         int sampleSize = calculateSampleSize(options, maxSize, maxSize);
         request.sampleSize = sampleSize;
         request.scaledWidth = request.width / sampleSize;
         request.scaledHeight = request.height / sampleSize;
      } catch (Exception e) {
      } finally {
         closeQuietly(boundsStream);
      }

      return request;
   }

   public static int readExifRotation(String path) {
      try {
         // A missing orientation tag defaults to 1, which maps to 0 degrees; any failure reading
         // EXIF also gives 0.
         return exifRotationDegrees(new ExifInterface(path).getAttributeInt("Orientation", 1));
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Rotates about the bitmap's centre. Null or recycled input gives null.
    */
   public static Bitmap rotate(Bitmap bitmap, int degrees) {
      if (bitmap != null) {
         if (!bitmap.isRecycled()) {
            int centerX = bitmap.getWidth() / 2;
            int centerY = bitmap.getHeight() / 2;
            return rotateAround(bitmap, degrees, (float)centerX, (float)centerY);
         }
      }

      return null;
   }

   /**
    * Returns the rotated copy and recycles the source. The source comes back unchanged for 0
    * degrees, for a null bitmap, when createBitmap returns the source itself, or when the retry
    * after cleaning memory throws an Exception.
    */
   public static Bitmap rotateAround(Bitmap bitmap, int degrees, float pivotX, float pivotY) {
      if (degrees != 0 && bitmap != null) {
         Matrix matrix = new Matrix();
         matrix.setRotate((float)degrees, pivotX, pivotY);
         try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (bitmap != rotated) {
               bitmap.recycle();
               return rotated;
            }
         } catch (OutOfMemoryError e) {
            MemoryCleaner.getInstance().clean();
            try {
               Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
               if (bitmap != rotated) {
                  bitmap.recycle();
                  return rotated;
               }
            } catch (Exception e1) {
            }
         }
      }

      return bitmap;
   }
}
