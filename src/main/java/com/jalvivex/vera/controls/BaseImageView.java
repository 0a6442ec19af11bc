/*
 * An image view with a white background, centred and with adjusted bounds by default, that also
 * stores a local file path and integer latitude and longitude for its image. The bitmap helpers
 * assume the drawable is a BitmapDrawable, and recycling the bitmap also clears the stored path.
 */
package com.jalvivex.vera.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import geo.GeoPoint;

/**
 * This class handles all base functionalities for ImageViews
 */
public class BaseImageView extends AppCompatImageView {

  // Geo Point for geotagging
  private int longitude = -1;
  /**
   * Like longitude, this starts at -1 until a setter stores a value.
   */
  private int latitude = -1;
  // Image local full path
  private String path;
  private boolean drawBorder = false;
  private boolean drawShadow;
  /**
   * Static, so every instance shares one shadow paint; setDrawShadow creates it on first use.
   */
  private static Paint shadowPaint;

  public BaseImageView(Context context) {
    super(context);
    init();
  }

  private void init() {
    setBackgroundColor(Color.WHITE);
    setAdjustViewBounds(true);
    setScaleType(ScaleType.CENTER);
  }

  public void clearBackground() {
    setBackgroundColor(Color.TRANSPARENT);
    setPadding(0, 0, 0, 0);
  }

  public void recycleBitmap() {
    // The cast throws if a drawable is set that is not a BitmapDrawable; a null drawable skips
    // everything.
    BitmapDrawable backgroundDrawable = (BitmapDrawable) getDrawable();
    if (backgroundDrawable != null) {
      if (backgroundDrawable.getBitmap() != null
          && !backgroundDrawable.getBitmap().isRecycled()) {
        // The view is emptied right after recycling so it does not keep drawing a recycled bitmap,
        // and the path no longer describes what is shown; an already recycled bitmap leaves
        // everything unchanged.
        backgroundDrawable.getBitmap().recycle();
        setImageBitmap(null);
        path = null;
      }
    }
  }

  public Bitmap getBitmap() {
    BitmapDrawable backgroundDrawable = (BitmapDrawable) getDrawable();

    if (backgroundDrawable != null && backgroundDrawable.getBitmap() != null) {
      return backgroundDrawable.getBitmap();
    }
    return null;
  }

  public int getLatitude() {
    return latitude;
  }

  public int getLongitude() {
    return longitude;
  }

  public String getPath() {
    return path;
  }

  public void setDrawBorder(boolean drawBorder) {
    this.drawBorder = drawBorder;
    invalidate();
  }

  public void setDrawShadow(boolean drawShadow) {
    this.drawShadow = drawShadow;
    if (shadowPaint == null) {
      shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    // The shadow is set on the shared paint on every call, whether drawShadow is true or false.
    shadowPaint.setShadowLayer(10, 0, 2, Color.BLACK);
  }

  @Override protected boolean setFrame(int l, int t, int r, int b) {
    return super.setFrame(l, t, r, b);
  }

  public void setGeoPoint(GeoPoint geoPoint) {
    // Unsupported: always fails with a NullPointerException
    throw null;
  }

  public void setGlobalPadding(int padding) {
    setPadding(padding, padding, padding, padding);
    invalidate();
  }

  @Override public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
  }

  public void setLatitude(int latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(int longitude) {
    this.longitude = longitude;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }


}
