// Stand-in for the store's in-app review, which no registry here serves: opens the app's store page instead.
package review;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class ReviewHelper {

    private ReviewHelper() {
    }

    public static void openReview(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }
}
