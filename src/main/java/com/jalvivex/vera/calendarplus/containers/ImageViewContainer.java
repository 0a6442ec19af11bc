/*
 * Wraps one BaseImageView photo in a RelativeLayout, with an optional remove button built on
 * demand. initViews sizes the photo from the ImageRequest height, or to fill the parent when there
 * is none. It copies the request's path, or its fallback path, into the photo, pads the container
 * by 10 dp and adds the photo. onClick, which the remove button is wired to, recycles the photo's
 * bitmap and detaches this container from its parent. The int scaleType picks the photo's layout
 * params: 0 or 1 wrap both sides, 2 matches width and wraps height, 3 matches both. Accessors
 * delegate to the photo view and return null or -1 when it is absent.
 */
package com.jalvivex.vera.calendarplus.containers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.jalvivex.vera.calendarplus.view.BaseImageView;

import app.theme.DensityHelper;
import image.ImageRequest;
import x4.DeleteListener;

public class ImageViewContainer extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener {
    public BaseImageView photoView;
    /**
     * Stays null until setRemoveButtonResource runs with hasRemoveButton true, so onLongClick does
     * nothing before that.
     */
    public LinearLayout removeButtonContainer;
    public BaseImageView removeButton = null;
    public int removeButtonResource = 0;
    public boolean hasRemoveButton = false;
    public ImageRequest bitmapInfo = null;
    public final ImageView.ScaleType defaultScaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * Starts at 2: full width, height wrapped.
     */
    public int scaleType = 2;

    public ImageViewContainer(Context context, ImageRequest imageInfo, boolean z) {
        super(context);
        this.bitmapInfo = imageInfo;
        this.hasRemoveButton = z;
        initViews();
    }

    public final void initViews() {
        setLongClickable(true);
        // The container itself spans the parent's width and wraps its content's height.
        setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        // The image height comes from ImageRequest when one is given. Otherwise the photo fills the
        // parent.
        RelativeLayout.LayoutParams layoutParams = this.bitmapInfo != null ? new RelativeLayout.LayoutParams(-1, this.bitmapInfo.height) : new RelativeLayout.LayoutParams(-1, -1);
        this.photoView = new BaseImageView(getContext());
        this.photoView.setAdjustViewBounds(true);
        this.photoView.setLayoutParams(layoutParams);
        this.photoView.setScaleType(this.defaultScaleType);
        this.photoView.setBackgroundColor(0);
        ImageRequest imageInfo = this.bitmapInfo;
        if (imageInfo != null) {
            // TextUtils.isEmpty is true for both null and "", so either case uses fallbackPath.
            if (!TextUtils.isEmpty(imageInfo.path)) {
                setPath(this.bitmapInfo.path);
            } else {
                setPath(this.bitmapInfo.fallbackPath);
            }
        }
        Context context = getContext();
        // Converts 10 dp to pixels for the current screen density, so the inset looks the same
        // size on every display.
        int iDpToPx = DensityHelper.dpToPx(context, 10);
        setPadding(iDpToPx, iDpToPx, iDpToPx, iDpToPx);
        addView(this.photoView);
    }

    public Bitmap getBitmap() {
        BaseImageView baseImageView = this.photoView;
        if (baseImageView != null) {
            return baseImageView.getBitmap();
        }
        return null;
    }

    public DeleteListener getDeleteListener() {
        return null;
    }

    public ImageView getImage() {
        return this.photoView;
    }

    public ImageView getImageView() {
        return this.photoView;
    }

    /**
     * Returns -1 when there is no photo view, the same value BaseImageView starts with.
     */
    public int getLatitude() {
        BaseImageView baseImageView = this.photoView;
        if (baseImageView != null) {
            return baseImageView.getLatitude();
        }
        return -1;
    }

    public int getLongitude() {
        BaseImageView baseImageView = this.photoView;
        if (baseImageView != null) {
            return baseImageView.getLongitude();
        }
        return -1;
    }

    public String getPath() {
        BaseImageView baseImageView = this.photoView;
        if (baseImageView != null) {
            return baseImageView.getPath();
        }
        return null;
    }

    public int getScaleType() {
        return this.scaleType;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        BaseImageView baseImageView = this.photoView;
        if (baseImageView != null) {
            // Only a BitmapDrawable's bitmap is recycled. A drawable of another type, set through
            // setImageDrawable or setImageResource, is left as it is.
            BitmapDrawable bitmapDrawable = baseImageView.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) baseImageView.getDrawable() : null;
            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
                bitmapDrawable.getBitmap().recycle();
                // Clearing the image after recycle keeps the view from drawing a recycled bitmap,
                // which Android rejects with an exception; the stored path is cleared with it.
                baseImageView.setImageBitmap(null);
                baseImageView.setPath(null);
            }
        }
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        LinearLayout linearLayout = this.removeButtonContainer;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
            // Returns false either way, so the long press is not consumed and other handling still
            // runs.
            return false;
        }
        return false;
    }

    public void setBitmap(Bitmap bitmap) {
        BaseImageView baseImageView = this.photoView;
        if (baseImageView != null) {
            baseImageView.setImageBitmap(bitmap);
            BaseImageView baseImageView2 = this.removeButton;
            // 4 is View.INVISIBLE. The button is created hidden and is revealed on any setBitmap
            // call, including one with a null bitmap.
            if (baseImageView2 != null && baseImageView2.getVisibility() == 4) {
                this.removeButton.setVisibility(View.VISIBLE);
            }
            // Layout params change only for a non-null bitmap. Any scaleType other than 0, 1 or 3,
            // including 2 and unknown values, takes full width with wrapped height.
            if (bitmap != null) {
                int i = this.scaleType;
                if (i == 0 || i == 1) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                    this.photoView.setLayoutParams(layoutParams);
                } else if (i != 3) {
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-1, -2);
                    this.photoView.setLayoutParams(layoutParams2);
                } else {
                    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-1, -1);
                    this.photoView.setLayoutParams(layoutParams3);
                }
            }
        }
    }

    /**
     * Unlike initViews, this uses only path and ignores fallbackPath. The height comes straight
     * from the request.
     */
    public void setBitmapInfo(ImageRequest imageInfo) {
        this.bitmapInfo = imageInfo;
        if (imageInfo != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, imageInfo.height);
            BaseImageView baseImageView = this.photoView;
            if (baseImageView != null) {
                baseImageView.setLayoutParams(layoutParams);
            }
            setPath(imageInfo.path);
        }
    }

    /**
     * Accepts nothing; getDeleteListener returns null whatever is passed here.
     */
    public void setDeleteListener(DeleteListener deleteListener) {
    }

    public void setImageBitmap(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setImageDrawable(Drawable drawable) {
        AppCompatImageView appCompatImageView = this.photoView;
        if (appCompatImageView != null) {
            appCompatImageView.setImageDrawable(drawable);
        }
    }

    public void setImageResource(int id) {
        AppCompatImageView appCompatImageView = this.photoView;
        if (appCompatImageView != null) {
            appCompatImageView.setImageResource(id);
        }
    }

    public void setPath(String path) {
        BaseImageView baseImageView = this.photoView;
        if (baseImageView != null) {
            baseImageView.setPath(path);
        }
    }

    public void setRemoveButtonResource(int resId) {
        // Without hasRemoveButton the call is ignored and the resource id is not stored.
        if (this.hasRemoveButton) {
            this.removeButtonResource = resId;
            // The button is built only once. A later call stores the new id but leaves the
            // existing button's image as it was.
            if (this.removeButton == null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
                LinearLayout linearLayout = new LinearLayout(getContext());
                this.removeButtonContainer = linearLayout;
                linearLayout.setLayoutParams(layoutParams);
                // 8388613 is Gravity.END, so the button sits at the trailing edge and moves to the
                // left in right-to-left layouts.
                this.removeButtonContainer.setGravity(8388613);
                addView(this.removeButtonContainer);
                BaseImageView baseImageView = new BaseImageView(getContext());
                this.removeButton = baseImageView;
                baseImageView.setBackgroundColor(0);
                // 8388661 is Gravity.TOP | Gravity.END, the top trailing corner.
                this.removeButton.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, 8388661));
                this.removeButton.setAdjustViewBounds(true);
                this.removeButton.setOnClickListener(this);
                this.removeButton.setImageResource(this.removeButtonResource);
                this.removeButton.setVisibility(View.INVISIBLE);
                linearLayout.addView(this.removeButton);
            }
        }
    }

    /**
     * Changes only how the photo's image is scaled. The int scaleType field and the layout params
     * stay as they are.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        ImageView imageView = this.photoView;
        if (imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setScaleType(int i) {
        // The value is stored even when unrecognised. Values outside 0 to 3 return below with the
        // photo's layout params unchanged.
        this.scaleType = i;
        if (i == 0 || i == 1) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
            this.photoView.setLayoutParams(layoutParams);
        } else if (i == 2) {
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-1, -2);
            this.photoView.setLayoutParams(layoutParams2);
        } else {
            if (i != 3) {
                return;
            }
            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-1, -1);
            this.photoView.setLayoutParams(layoutParams3);
        }
    }

    /**
     * Views inflated from XML have no ImageRequest and no remove button, so the photo fills the
     * parent.
     */
    public ImageViewContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    /**
     * Like the two-argument constructor, this has no ImageRequest and no remove button.
     */
    public ImageViewContainer(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initViews();
    }
}
