/*
 * Wraps a single BaseImageView in a padded relative layout and can add a remove button at the top
 * end that, when clicked, recycles the image and takes the container out of its parent. An
 * ImageRequest, when given, sets the image's height and path. An integer scale code set by
 * setScaleType chooses the image's layout params, and setBitmap applies the same rules again
 * whenever a non-null bitmap arrives. Most getters and setters pass through to the inner image
 * view and return -1 or null when it is absent.
 */
package com.jalvivex.vera.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import image.ImageRequest;

import listener.DeleteListener;

import geo.GeoPoint;

import app.recurrence2.DeviceUtils;

/**
 * Razred ImageViewContainer je v bistvu ogranicen relativni layout, v katerem
 * je ImageView z dolocenimi lastnostmi. Obenem je pritrjen tudi discardButton oz.
 * gumb za odstranitev slike.
 *
 */
public class ImageViewContainer extends RelativeLayout
    implements View.OnLongClickListener, View.OnClickListener {

  protected BaseImageView imageView;
  protected ImageView removeButton;
  protected LinearLayout buttonContainer;

  private int removeButtonResource;
  /**
   * Only the constructor that takes an ImageRequest sets this; while it is false,
   * setRemoveButtonResource does nothing.
   */
  private boolean removable = false;
  private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
  /**
   * Layout code: 0 or 1 wraps the image both ways, 2 fills the width and wraps the height, and 3
   * fills both; it starts at 2.
   */
  private int scaleTypeCode = 2;

  private ImageRequest bitmapInfo;

  public ImageViewContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ImageViewContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public ImageViewContainer(Context context, ImageRequest bitmapInfo, boolean removable) {
    super(context);
    // Both fields are set after super and before init, so init already sees the request and can
    // size the image from it.
    this.bitmapInfo = bitmapInfo;
    this.removable = removable;
    init();
  }

  /**
   * This method clears image padding and background color
   */
  public void clearBackground() {
    if (imageView != null) {
      imageView.clearBackground();
    }
  }

  /**
   * This method recycles bitmap of the only image in this container
   */
  public void recycleImage() {
    if (imageView != null) {
      imageView.recycleBitmap();
    }
  }

  // Creates the image view and applies the initial layout.
  protected void init() {
    setLongClickable(true);

    // Initial layout settings
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    setLayoutParams(layoutParams);

    LayoutParams imageLayoutParams;
    // With a request, the image fills the width and uses the request's height as its layout
    // height; without one, it fills the container.
    if (bitmapInfo != null) {
      imageLayoutParams = new LayoutParams(
          LayoutParams.MATCH_PARENT,
          bitmapInfo.height);
    } else {
      imageLayoutParams =
          new LayoutParams(LayoutParams.MATCH_PARENT,
              LayoutParams.MATCH_PARENT);
    }

    imageView = new BaseImageView(getContext());
    imageView.setAdjustViewBounds(true);
    imageView.setLayoutParams(imageLayoutParams);
    imageView.setScaleType(scaleType);
    imageView.setBackgroundColor(Color.TRANSPARENT);

    if (bitmapInfo != null) {
      // A null or empty path falls back to the request's fallbackPath.
      if (!TextUtils.isEmpty(bitmapInfo.path)) {
        setPath(bitmapInfo.path);
      } else {
        setPath(bitmapInfo.fallbackPath);
      }
    }

    // Ten density-independent pixels of padding on each side, converted to pixels for this device.
    int padding = DeviceUtils.dpToPx(getContext(), 10);
    setPadding(padding, padding, padding, padding);

    addView(imageView);
  }

  public Bitmap getBitmap() {
    if (imageView != null) return imageView.getBitmap();
    else return null;
  }

  public DeleteListener getDeleteListener() {
    return null;
  }

  public ImageView getImage() {
    return imageView;
  }

  public ImageView getImageView() {
    return imageView;
  }

  public int getLatitude() {
    if (imageView != null) {
      return imageView.getLatitude();
    }
    return -1;
  }

  public int getLongitude() {
    if (imageView != null) {
      return imageView.getLongitude();
    }
    return -1;
  }

  public int getScaleType() {
    return scaleTypeCode;
  }

  public String getPath() {
    if (imageView != null) {
      return imageView.getPath();
    }
    return null;
  }

  @Override public void onClick(View arg0) {
    // The remove button calls this; the bitmap is recycled before the container leaves its parent,
    // which must be a ViewGroup.
    recycleImage();
    ((ViewGroup) getParent()).removeView(this);
  }

  @Override public boolean onLongClick(View arg0) {
    // Shows the holder of the remove button if one has been built; returning false leaves the long
    // click unconsumed.
    if (buttonContainer != null) {
      buttonContainer.setVisibility(VISIBLE);
    }
    return false;
  }

  public void setBitmap(Bitmap bm) {
    if (imageView != null) {
      imageView.setImageBitmap(bm);

      // The remove button starts invisible and appears with the first bitmap set, even a null one.
      if (removeButton != null
          && removeButton.getVisibility() == INVISIBLE) {
        removeButton.setVisibility(VISIBLE);
      }

      if (bm != null) {
        // Traced by code: 0 or 1 gives wrap by wrap, 3 gives match by match, and 2 or any other
        // code gives full width and wrapped height; a null bitmap leaves the layout params as they
        // were.
        if (scaleTypeCode != 0 && scaleTypeCode != 1) {
          switch (scaleTypeCode) {
            case 3: {
              LayoutParams layoutParams =
                  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
              imageView.setLayoutParams(layoutParams);
              break;
            }
            case 2:
            default: {
              LayoutParams layoutParams =
                  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
              imageView.setLayoutParams(layoutParams);
            }
          }
        } else {
          LayoutParams layoutParams =
              new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          imageView.setLayoutParams(layoutParams);
        }
      }
    }
  }

  public void setBitmapInfo(ImageRequest bitmapInfo) {
    this.bitmapInfo = bitmapInfo;
    if (bitmapInfo != null) {
      LayoutParams layoutParams =
          new LayoutParams(LayoutParams.MATCH_PARENT, bitmapInfo.height);
      if (imageView != null) {
        imageView.setLayoutParams(layoutParams);
      }
      // Uses the request's path as given, without the fallbackPath choice that init makes.
      setPath(bitmapInfo.path);
    }
  }

  public void setDeleteListener(DeleteListener listener) {

  }

  public void setGeoPoint(GeoPoint geoPoint) {
    if (imageView != null) {
      imageView.setGeoPoint(geoPoint);
    }
  }

  public void setImageBitmap(Bitmap bm) {
    setBitmap(bm);
  }

  public void setImageDrawable(Drawable drawable) {
    if (imageView != null) {
      imageView.setImageDrawable(drawable);
    }
  }

  public void setImageResource(int resId) {
    if (imageView != null) {
      imageView.setImageResource(resId);
    }
  }

  public void setPath(String path) {
    if (imageView != null) {
      imageView.setPath(path);
    }
  }

  public void setRemoveButtonResource(int resId) {
    if (!removable) return; // If container should not be removable quit
    removeButtonResource = resId;

    if (removeButton == null) { // Do not create already existing components
      LayoutParams containerParams = new LayoutParams(
          LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      buttonContainer = new LinearLayout(getContext());
      buttonContainer.setLayoutParams(containerParams);
      // End gravity pushes the button to the end side of a holder that fills this layout.
      buttonContainer.setGravity(Gravity.END);
      addView(buttonContainer);

      removeButton = new BaseImageView(getContext());
      removeButton.setBackgroundColor(Color.TRANSPARENT);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT,
          Gravity.TOP | Gravity.END);

      removeButton.setLayoutParams(layoutParams);
      removeButton.setAdjustViewBounds(true);
      removeButton.setOnClickListener(this);
      // The image is set only when the button is first built; later calls only store the new id in
      // removeButtonResource.
      removeButton.setImageResource(removeButtonResource);

      // Shown once a bitmap is set
      removeButton.setVisibility(INVISIBLE);
      buttonContainer.addView(removeButton);
    }
  }

  /**
   * Changes only the view's scale type; scaleTypeCode and the layout params stay as they were.
   */
  public void setScaleType(ImageView.ScaleType scaleType) {
    if (imageView != null) {
      imageView.setScaleType(scaleType);
    }
  }

  public void setScaleType(int scaleType) {
    scaleTypeCode = scaleType;

    if (scaleType == 0 || scaleType == 1) {
      LayoutParams layoutParams =
          new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      imageView.setLayoutParams(layoutParams);
      return;
    }

    // Codes outside 0 to 3 are stored but leave the layout params unchanged, while setBitmap
    // treats them as 2.
    switch (scaleType) {
      case 3: {
        LayoutParams layoutParams =
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        break;
      }
      case 2: {
        LayoutParams layoutParams =
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(layoutParams);
      }
    }
  }
}
