/*
 * An AppCompatImageView that carries a path and integer latitude and longitude alongside its
 * image; both coordinates start at -1. Both constructors give it an opaque white background,
 * bounds that follow the drawable's aspect ratio and the CENTER scale type. The setters mostly
 * just store values, and getBitmap reads the bitmap back out of the current drawable.
 */
package com.jalvivex.vera.calendarplus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class BaseImageView extends AppCompatImageView {
    public int latitude;
    public int longitude;
    public String path;

    public BaseImageView(Context context) {
        super(context);
        this.longitude = -1;
        this.latitude = -1;
        // -1 as a colour int is opaque white. ImageViewContainer overrides it with 0, which is
        // transparent.
        setBackgroundColor(-1);
        setAdjustViewBounds(true);
        setScaleType(ImageView.ScaleType.CENTER);
    }

    public Bitmap getBitmap() {
        // Assumes the drawable is either null or a BitmapDrawable. Any other drawable type fails
        // this cast with ClassCastException.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        if (bitmapDrawable == null || bitmapDrawable.getBitmap() == null) {
            return null;
        }
        return bitmapDrawable.getBitmap();
    }

    public int getLatitude() {
        return this.latitude;
    }

    public int getLongitude() {
        return this.longitude;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * The flag is ignored; the call only requests a redraw.
     */
    public void setDrawBorder(boolean z) {
        invalidate();
    }

    public void setDrawShadow(boolean z) {
        throw null;
    }

    @Override // android.widget.ImageView, android.view.View
    public final boolean setFrame(int left, int top, int right, int bottom) {
        return super.setFrame(left, top, right, bottom);
    }

    /**
     * Applies the same inset to all four sides and redraws.
     */
    public void setGlobalPadding(int padding) {
        setPadding(padding, padding, padding, padding);
        invalidate();
    }

    @Override // android.widget.ImageView
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    public void setLatitude(int i) {
        this.latitude = i;
    }

    public void setLongitude(int i) {
        this.longitude = i;
    }

    public void setPath(String str) {
        this.path = str;
    }

    public BaseImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.longitude = -1;
        this.latitude = -1;
        setBackgroundColor(-1);
        setAdjustViewBounds(true);
        setScaleType(ImageView.ScaleType.CENTER);
    }
}
