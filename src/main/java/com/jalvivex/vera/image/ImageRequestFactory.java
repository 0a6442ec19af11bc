package com.jalvivex.vera.image;

import android.content.Context;
import android.graphics.BitmapFactory;

import image.ImageRequest;

/**
 * Requests for images that the app ships as resources.
 */
public abstract class ImageRequestFactory {

    /** The resource decoded at the options' sample size (at least 1). */
    public static ImageRequest create(Context context, int resourceId, BitmapFactory.Options options) {
        ImageRequest request = new ImageRequest();
        request.context = context;
        request.resourceId = resourceId;
        request.sampleSize = Math.max(1, options.inSampleSize);
        return request;
    }
}
