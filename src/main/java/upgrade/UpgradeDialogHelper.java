package upgrade;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.jalvivex.calendar.common.billing.BillingClientLifecycle;
import com.jalvivex.vera.calendarplus.library.R;

import ui.dialog.MaterialAlertDialogBuilder;

/**
 * Tells the user that an option is part of premium. With offerUpgrade the dialog has an Upgrade
 * button that starts the purchase through billing; the option stays locked until billing reports
 * the purchase.
 */
public abstract class UpgradeDialogHelper {

    /** Makes the upgrade purchasable from the activity: billing looks up the premium product. */
    public static void setup(Activity activity) {
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(activity.getApplication());
        BillingClientLifecycle.setSkuList(new java.util.ArrayList<>(java.util.Collections.singletonList(
                "com.example.vera.free.calendarplus.premium_upgrade")));
        billing.querySkuDetails();
    }

    public static void show(final Context context, boolean offerUpgrade, int messageResId) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.upgrade)
                .setMessage(messageResId)
                .setNegativeButton(android.R.string.cancel, null);
        if (offerUpgrade && context instanceof Activity) {
            builder.setPositiveButton(R.string.upgrade, (dialog, which) ->
                    BillingClientLifecycle.getInstance((Application) context.getApplicationContext())
                            .launchBillingFlow((Activity) context));
        }
        builder.show();
    }
}
