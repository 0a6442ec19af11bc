package com.android.calendar.widget;

import android.app.Activity;

import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.widget.activities.CalendarWidgetSettingsActivityBase;

import upgrade.UpgradeDialogHelper;

/**
 * The month widgets' configure screen, named by their provider info and by the widget's settings
 * button. Premium options lead to the upgrade dialog.
 */
public class CalendarWidgetSettingsActivity extends CalendarWidgetSettingsActivityBase {

    @Override
    protected void showUpgradeDialog(Activity activity, boolean offerUpgrade) {
        UpgradeDialogHelper.show(activity, offerUpgrade, R.string.want_to_upgrade);
    }

    @Override
    protected void showUpgradeMessage(Activity activity, boolean offerUpgrade, int messageResId) {
        UpgradeDialogHelper.show(activity, offerUpgrade, messageResId);
    }

    @Override
    protected void onUpgradeClicked() {
        showUpgradeDialog(this, true);
    }
}
