/*
 * Drives the walkthrough screen through its four pager pages. It checks that each page has its own
 * picture, by comparing the top-left pixel of every page the pager attaches while it moves. It
 * also checks that the description text goes from the first page's text to the last page's, that
 * the button row appears only at the end, and that the start button finishes the activity.
 */
package com.jalvivex.vera.calendarplus.activities;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseActivityTest {

    /** Four pages, each its own picture; the text follows the page, the last one's start button closes. */
    @Test
    public void walkthroughPagesThenStartCloses() throws Exception {
        // Null gives Phone.setUp no events file path; other tests in this suite pass one.
        Phone.setUp(null);
        ShowcaseActivity activity = Robolectric.buildActivity(ShowcaseActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        TextView description = activity.findViewById(R.id.description);
        View buttons = activity.findViewById(R.id.buttonContainer);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.app_welcome_description_download), description.getText().toString());
        assertEquals(View.GONE, buttons.getVisibility());

        Set<Integer> colours = new HashSet<>();
        // Page 0 is already shown, so the loop visits 1 to 3. The pager keeps neighbouring pages
        // attached as children, so pages 0 to 3 are all sampled along the way.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page, false);
            // Runs posted main-looper work so the page change reaches the description and the
            // buttons before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView image = (ImageView) pager.getChildAt(i);
                colours.add(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
            }
        }
        // Four distinct top-left colours mean no two pages share a picture. Each child must be an
        // ImageView holding a BitmapDrawable, or the casts above throw.
        assertEquals(4, colours.size());
        assertEquals(activity.getString(R.string.app_welcome_description_start), description.getText().toString());
        assertEquals(View.VISIBLE, buttons.getVisibility());

        activity.findViewById(R.id.start).performClick();
        assertTrue(activity.isFinishing());
    }
}
