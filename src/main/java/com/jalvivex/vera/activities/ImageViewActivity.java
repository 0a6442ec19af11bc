/*
 * Shows a full-screen, swipeable pager of images listed in the comma-separated "images" intent
 * extra, opening on the one named by "currentImage". onCreate records the display size and
 * installs a RelativeLayout as the content view. readIntent then splits the extra, and setupPager
 * adds a ViewPager to that layout. The pager's adapter makes one ImageView per path and loads it
 * through MemoryCleaner with a request sized to the screen width. The content view must exist
 * before readIntent runs, and screenWidth must be set before any page is built.
 */
package com.jalvivex.vera.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import image.BitmapLoader;

import memory.MemoryCleaner;

public class ImageViewActivity extends AppCompatActivity {

    /**
     * Page objects are the ImageViews themselves, added to and removed from the pager directly; no
     * page state is saved or restored.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        protected String[] images;
        protected ViewPager viewPager;

        public ImagePagerAdapter(ViewPager viewPager, String[] images) {
            this.images = images;
            this.viewPager = viewPager;

            // Builds and adds a page view for every image as soon as the adapter is created, so
            // loading starts for all of them. A null array builds none.
            if (images != null) {
                int length = images.length;
                for (int i = 0; i < length; i++) {
                    instantiateItem(viewPager, i);
                }
            }
        }

        protected ImageView createPageView(int position) {
            ImageView iv = new ImageView(ImageViewActivity.this);
            String image = images[position];

            iv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            // Decodes against screenWidth, which onCreate sets before any pages are built.
            MemoryCleaner.getInstance()
                    .load(
                            BitmapLoader
                                    .createPathRequest(ImageViewActivity.this, image, screenWidth)
                            , iv
                    );
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            viewPager.addView(iv, 0);
            return iv;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public int getCount() {
            if (images != null) {
                return images.length;
            } else {
                return 0;
            }
        }

        @Override
        public Object instantiateItem(View container, int position) {
            return createPageView(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void finishUpdate(View container) {
        }

    }

    protected String[] images;
    protected ViewPager viewPager = null;
    protected PagerAdapter pagerAdapter;
    protected ViewGroup container;
    protected int screenWidth;
    protected int screenHeight;
    protected String imagesExtra = null;
    protected String currentImage = null;
    /** How pages from resources are decoded. */
    protected BitmapFactory.Options imageOptions = new BitmapFactory.Options();

    protected PagerAdapter createAdapter() {
        // Reads the images and viewPager fields, so viewPager must already be assigned;
        // createViewPager does that before calling here.
        pagerAdapter = new ImagePagerAdapter(viewPager, images);
        return pagerAdapter;
    }

    protected View createContentView() {
        RelativeLayout rl = new RelativeLayout(this);

        rl.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        container = rl;
        return rl;
    }

    protected ViewPager createViewPager(String[] images) {
        viewPager = new ViewPager(this);
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        viewPager.setAdapter(createAdapter());

        return viewPager;
    }

    protected void readIntent() {
        if (getIntent() != null) {
            imagesExtra = getIntent().getStringExtra("images");
            currentImage = getIntent().getStringExtra("currentImage");

            if (imagesExtra != null) {
                // A null extra leaves images null, and setupPager then adds no pager.
                images = imagesExtra.split(",");
            }
            setupPager();
        }
    }

    protected void setupPager() {
        if (images != null) {
            container.addView(createViewPager(images));

            // Stays 0 when currentImage is null or matches nothing. For example, images a,b,c with
            // currentImage b gives index 1. The loop does not stop at a match, so with duplicates
            // the last one wins.
            int index = 0;

            int length = images.length;
            for (int i = 0; i < length; i++) {
                String image = images[i];

                if (currentImage != null) {
                    if (image.equals(currentImage)) {
                        index = i;
                    }
                }
            }

            // Index 0 is already the pager's start page, so only other positions jump, without
            // animation.
            if (index != 0) {
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 300);
                viewPager.setCurrentItem(index, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sizes come from the default display and must be read before readIntent builds pages.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        setContentView(createContentView());
        readIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {

        }
    }
}
