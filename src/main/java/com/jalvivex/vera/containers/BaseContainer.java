/*
 * An abstract base layout for list screens. It sends typed search text to the adapter's filter and
 * builds sort strings such as "title ASC" and where-clause strings from the hosting Activity's
 * intent extras or from its own fields. It also records the screen size on configuration changes
 * and loads a raw image resource as the background scaled to that size. Subclasses set the
 * protected fields. getContext() must be an Activity, because the intent and the window manager
 * are read through a cast.
 */
package com.jalvivex.vera.containers;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.jalvivex.core.adapter.FilterableAdapter;
import com.jalvivex.core.display.ScreenInfo;
import com.jalvivex.core.memory.MemoryHelper;
import com.jalvivex.vera.controls.OnSizeChangedListener;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

public abstract class BaseContainer extends LinearLayout implements TextWatcher, OnSizeChangedListener {

    /**
     * Compared against "memo" for sort options 4 to 6, so it must be non-null whenever one of
     * those options is chosen.
     */
    protected String contentType;
    protected LinearLayout backgroundLayout;
    protected BaseAdapter adapter;
    protected BitmapDrawable backgroundDrawable;
    /**
     * Set by onConfigurationChanged and used as the target size when the background is scaled.
     */
    protected int screenWidth;
    protected int screenHeight;
    protected int sortOption;
    protected int sortOrder;
    /**
     * Reused on each call to getOrderByFromSortOptions. It must be assigned before that method
     * runs.
     */
    protected StringBuilder orderByBuilder;

    protected BaseContainer() {
        super(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only adapters that implement FilterableAdapter react to typing. With any other adapter
        // the text change has no effect.
        if (adapter instanceof FilterableAdapter)
            ((FilterableAdapter) adapter).filter(s.toString());
    }

    /**
     * Returns a new timestamped PNG file in the theNote folder on external storage,
     * or null if the storage is not mounted.
     */
    public File getFile() {
        String extStorageState = Environment.getExternalStorageState();
        if (extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File file = null;
            String strCapturePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/theNote/";
            File fileCapturePath = new File(strCapturePath);

            if (!fileCapturePath.exists()) {
                // mkdir creates only the last folder level. The returned File is a path only, and
                // nothing is written to disk here.
                fileCapturePath.mkdir();
            }
            file = new File(strCapturePath,
                    Calendar.getInstance().getTimeInMillis() + ".png");
            return file;
        } else {
            return null;
        }
    }

    protected String getOrderBy() {
        String orderBy = ((Activity) getContext()).getIntent()
                .getStringExtra("orderBy");
        // An "orderBy" extra in the launching intent replaces the sort string built from the
        // fields.
        if (orderBy != null)
            return orderBy;
        else
            return getOrderByFromSortOptions();
    }

    /**
     * Example: sortOption 4 with sortOrder 2 gives "startDate DESC", or "regDate DESC" when
     * contentType is "memo". An option outside 0 to 6 appends no column, and an order other than 1
     * or 2 appends no direction.
     */
    protected String getOrderByFromSortOptions() {
        orderByBuilder.setLength(0);
        switch (sortOption) {
            case 0:
                orderByBuilder.append("regDate");
                break;
            case 1:
                orderByBuilder.append("updateDate");
                break;
            case 2:
                orderByBuilder.append("priority");
                break;
            case 3:
                orderByBuilder.append("title");
                break;
            case 4: //SORT_BY_START_DATE:
                if (contentType.equals("memo"))
                    orderByBuilder.append("regDate");
                else
                    orderByBuilder.append("startDate");
                break;
            case 5:
                if (contentType.equals("memo"))
                    orderByBuilder.append("regDate");
                else
                    orderByBuilder.append("endDate");
                break;
            case 6:
                if (contentType.equals("memo"))
                    orderByBuilder.append("regDate");
                else
                    orderByBuilder.append("location");
                break;
        }
        switch (sortOrder) {
            case 1: //SORT_ASC:
                orderByBuilder.append(" ASC");
                break;
            case 2: //SORT_DESC:
                orderByBuilder.append(" DESC");
                break;
        }

        return orderByBuilder.toString();
    }

    protected String getwhereClause() {
        String whereClause = ((Activity) getContext()).getIntent()
                .getStringExtra("whereClause");
        // A missing extra and an empty extra both come back as "", so callers only need to check
        // for empty.
        if (whereClause == null || whereClause.equals(""))
            return "";
        else
            return whereClause;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Publishes the new size so other code can read it through ScreenInfo.
        ScreenInfo.setScreenSize(screenWidth, screenHeight);

        display.getOrientation();
    }

    @Override
    public void onSizeChanged(int w, int h) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void setBackground(int resID) {
        if (backgroundLayout != null) {
            InputStream is = getResources().openRawResource(resID);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
            // decoded image's memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                // && binds tighter than ||, so this matches 480x800 or 480x854 screens. On those
                // screens the bitmap is used at its decoded size. On any other screen, for example
                // 720x1280, it is scaled to the exact screen size, and screenWidth and
                // screenHeight must be positive for that scaling to succeed.
                if ((screenWidth == 480) && (screenHeight == 800) || (screenWidth == 480) && (screenHeight == 854))
                    backgroundDrawable = new BitmapDrawable(bitmap);
                else {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                            screenWidth, screenHeight, true);
                    // The unscaled source is recycled once the scaled copy exists, so only one
                    // full-size bitmap stays in memory.
                    bitmap.recycle();
                    backgroundDrawable = new BitmapDrawable(scaledBitmap);
                }

                backgroundDrawable.setGravity(Gravity.TOP);

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Without a target density the drawable would be scaled again for the screen
                // density when drawn.
                backgroundDrawable.setTargetDensity(metrics.densityDpi);

                backgroundLayout.setBackgroundDrawable(backgroundDrawable);
            } catch (OutOfMemoryError e) {
                // On out-of-memory, memory is released and the decode is tried once more. A second
                // OutOfMemoryError is not caught and propagates.
                MemoryHelper.releaseMemory();
                try {
                    // The first stream may be partly consumed by the failed decode, so it is
                    // closed and the resource is opened again from the start.
                    is.close();
                } catch (Exception closeError) {
                }
                is = getResources().openRawResource(resID);
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                if ((screenWidth == 480) && (screenHeight == 800) || (screenWidth == 480) && (screenHeight == 854))
                    backgroundDrawable = new BitmapDrawable(bitmap);
                else {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                            screenWidth, screenHeight, true);
                    bitmap.recycle();
                    backgroundDrawable = new BitmapDrawable(scaledBitmap);
                }

                backgroundDrawable.setGravity(Gravity.TOP);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                backgroundDrawable.setTargetDensity(metrics.densityDpi);

                backgroundLayout.setBackgroundDrawable(backgroundDrawable);
            } finally {
                try {
                    // Closes whichever stream is current, either the first one or the reopened
                    // one, whether the decode succeeded or failed.
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
