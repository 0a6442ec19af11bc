/*
 * Image gallery screen that reuses the inherited pager activity and supplies each page as a
 * zoomable PhotoView. createAdapter builds the adapter over the inherited images array. Each page
 * decodes the file at its position scaled against the screen size, fixes its orientation from EXIF
 * data, and adds itself to the pager. Activity start and stop are reported to CalendarUtils.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.activities.ImageViewActivity;

import image.BitmapLoader;

import uk.co.senab.photoview.PhotoView;

public class CalendarGalleryActivity extends ImageViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PagerAdapter createAdapter() {
        // The adapter is stored in the inherited pagerAdapter field and also returned to the
        // caller.
        pagerAdapter = new GalleryPagerAdapter(viewPager, images);
        return pagerAdapter;
    }

    public class GalleryPagerAdapter extends ImagePagerAdapter {

        public GalleryPagerAdapter(ViewPager viewPager, String[] images) {
            super(viewPager, images);
        }

        @Override
        protected ImageView createPageView(int position) {
            PhotoView photoView = new PhotoView(CalendarGalleryActivity.this);

            final String item = images[position];

            photoView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The file is decoded against the screen width and height held by the activity rather
            // than at its stored size; the final false is passed through as given.
            Bitmap imageBitmap = BitmapLoader.decodeScaledFile(item,
                    CalendarGalleryActivity.this.screenWidth, CalendarGalleryActivity.this.screenHeight, false);

            // EXIF rotation is applied after decoding, and the rotated result replaces the bitmap
            // reference.
            imageBitmap = BitmapLoader.rotateByExif(item, imageBitmap);
            photoView.setImageBitmap(imageBitmap);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Added to the pager as a child; the same view is returned to the caller.
            viewPager.addView(photoView);

            return photoView;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onActivityStopped in onStop so CalendarUtils gets matching start and stop
        // calls for this activity.
        CalendarUtils.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CalendarUtils.onActivityStopped(this);
    }
}
