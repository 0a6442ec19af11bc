/*
 * Shows a four-page swipeable welcome showcase of drawable images, with a circle page indicator
 * and a description that changes with each page. createContentView inflates the layout into the
 * inherited container, readIntent builds the pager and indicator through setupPager and
 * createAdapter, and onCreate binds the description, button container and start button. Only the
 * last page reveals the button container, and the start button closes the activity.
 * ImagePagerAdapter creates one ImageView per resource id when the pager asks for it, loads the
 * image through MemoryCleaner and removes the view again in destroyItem.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.activities.ImageViewActivity;
import com.jalvivex.vera.calendarplus.library.R;
import memory.MemoryCleaner;
import image.ImageRequest;
import com.jalvivex.vera.image.ImageRequestFactory;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class ShowcaseActivity extends ImageViewActivity {

  private TextView descriptionView = null;
  private LinearLayout buttonContainer = null;
  private Button startButton = null;
  private PageIndicator pageIndicator = null;

  @Override
  protected void onStart() {
    super.onStart();
    CalendarUtils.onActivityStarted(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    CalendarUtils.onActivityStopped(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // container is the inherited field that createContentView assigns.
    container.setBackgroundColor(Color.WHITE);

    bindViews();
    setupStartButton();
  }

  private void setupStartButton() {
    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ShowcaseActivity.this.finish();
      }
    });
  }

  protected void bindViews() {
    descriptionView = (TextView) findViewById(R.id.description);
    // Starts with the page-0 text, the same text onPageSelected sets for position 0.
    descriptionView.setText(R.string.app_welcome_description_download);
    buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
    startButton = (Button) findViewById(R.id.start);
  }

  @Override
  protected View createContentView() {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    container = (ViewGroup) inflater.inflate(R.layout.showcase_layout,
      null);

    return container;
  }

  @Override
  protected void readIntent() {
    // setupPager ignores its argument; the pages come from createAdapter.
    setupPager(null);
  }

  protected ViewPager setupPager(String[] assetFolderNames) {
    viewPager = (ViewPager) findViewById(R.id.pager);
    // viewPager must be assigned before createAdapter runs, because createAdapter passes the field
    // to the adapter.
    viewPager.setAdapter(createAdapter());

    pageIndicator = (PageIndicator) findViewById(R.id.indicator);
    pageIndicator.setViewPager(viewPager);
    ((CirclePageIndicator) pageIndicator).setFillColor(Color.GRAY);

      pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          // Pages 0 to 2 hide the button container and page 3 shows it; any other position leaves
          // both views unchanged. Example: swiping from page 3 back to page 2 hides the container
          // again.
          switch (position) {
            case 0:
              descriptionView
                  .setText(R.string.app_welcome_description_download);
              buttonContainer.setVisibility(View.GONE);
              break;
            case 1:
              descriptionView
                  .setText(R.string.app_welcome_description_quickadd);
              buttonContainer.setVisibility(View.GONE);
              break;
            case 2:
              descriptionView.setText(R.string.app_welcome_description_feature);
              buttonContainer.setVisibility(View.GONE);
              break;
            case 3:
              descriptionView.setText(R.string.app_welcome_description_start);
              buttonContainer.setVisibility(View.VISIBLE);
              break;
          }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
      });

    return viewPager;
  }

  @Override
  protected PagerAdapter createAdapter() {
    // Four images, in the same order as the four cases in onPageSelected.
    int[] imageIds = {R.drawable.various_themes_and_settings,
      R.drawable.voice_quickadd,
      R.drawable.responsiveness, R.drawable.excellent_features,};

    pagerAdapter = new ShowcaseActivity.ImagePagerAdapter(viewPager, imageIds);
    return pagerAdapter;
  }

  public class ImagePagerAdapter extends PagerAdapter {

    int[] imageIds;
    protected ViewPager pager;

    public ImagePagerAdapter(ViewPager viewPager,
                             int[] imageIds) {

      this.imageIds = imageIds;
      pager = viewPager;
    }

    protected ImageView createImageView(int position) {

      ImageView imageView = new ImageView(ShowcaseActivity.this);
      // position indexes imageIds directly, so it must be below getCount.
      int imageId = imageIds[position];

      ImageRequest imageCacheParams = ImageRequestFactory.create(
        ShowcaseActivity.this, imageId, imageOptions);
      // Loading goes to the MemoryCleaner singleton with a request built from the resource id and
      // the inherited imageOptions.
      MemoryCleaner.getInstance().load(imageCacheParams, imageView);

      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      imageView.setLayoutParams(params);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

      // The view is added to the pager and returned as the page key that isViewFromObject and
      // destroyItem use.
      pager.addView(imageView, 0);

      return imageView;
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
      // A null array gives zero pages.
      if (imageIds != null) {
        return imageIds.length;
      } else {
        return 0;
      }
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
      // Identity comparison works because instantiateItem returns the view itself as the key.
      return view == obj;
    }

    @Override
    public void finishUpdate(View arg0) {

    }

    @Override
    public Object instantiateItem(View container, int position) {
      return createImageView(position);
    }

    @Override
    public Parcelable saveState() {
      // Nothing is saved, so restoreState has nothing to restore.
      return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

  }

}
