/*
 * Shows an info screen with a version label above a list of actions: feedback mail, social page,
 * consent update, changelog, privacy policy and licenses. onCreateView inflates the layout,
 * initVersionLabel finds the list and wires its clicks, and setupAdapter then builds the items and
 * attaches the adapter. Each item carries a kind number, and a click looks the item up by position
 * and dispatches on that kind, so list order and action stay independent. The activity stored in
 * onAttach is used for item building, the version lookup and several actions.
 */
package app.calendar.dayweek;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.calendar.CalendarUtils;
import com.jalvivex.calendar.common.R;
import com.jalvivex.vera.calendarplus.activities.OpenSourceLicenseActivity;
import com.michaelflisar.changelog.ChangelogBuilder;
import com.michaelflisar.changelog.classes.ChangelogFilter;
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter;

import app.consent.ConsentManager;
import upgrade.UpgradeDialogHelper;
import review.ReviewHelper;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends Fragment {
    protected StringBuilder shareText = null;
    /**
     * Same list the adapter holds, assigned in createAdapter; onListItemClick indexes into it by
     * click position, so it must match what the adapter shows.
     */
    private List items = null;
    /**
     * Kept for the fragment's lifetime, so a recreated view reuses these items rather than
     * building new ones.
     */
    private BaseAdapter adapter;
    private ListView listView;
    private View rootView;
    private Activity activity = null;

    /**
     * Renders each item as a single text label, reusing recycled rows through a tag-stored holder.
     */
    private static class InfoAdapter extends BaseAdapter {
        StringBuilder scratch = new StringBuilder();
        protected LayoutInflater inflater;
        private final List items;

        static class ViewHolder {
            TextView label;

            ViewHolder() {
            }
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public InfoAdapter(Context context, List items) {
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            this.items = items;
        }

        /**
         * A new row is inflated only when nothing is recycled; a recycled row gets its holder back
         * from the tag instead of searching the view again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder views;
            if (convertView == null) {
                convertView = this.inflater.inflate(com.jalvivex.vera.calendarplus.library.R.layout.info_item_renderer_layout, null);
                views = new ViewHolder();
                views.label = (TextView) convertView.findViewById(com.jalvivex.vera.calendarplus.library.R.id.label);
                convertView.setTag(views);
            } else {
                views = (ViewHolder) convertView.getTag();
            }
            // Cleared first so a recycled row never keeps a previous item's title when the item is
            // missing.
            views.label.setText(null);
            this.scratch.setLength(0);
            if (this.items != null) {
                InfoItem infoItem = (InfoItem) getItem(position);
                if (infoItem != null) {
                    views.label.setText(infoItem.title);
                }
            }
            return convertView;
        }
    }

    /**
     * Pairs a display title with the kind number that onListItemClick switches on; kinds 0 to 5
     * each map to one action.
     */
    private static class InfoItem {
        // action id dispatched in onListItemClick
        public int kind = 0;
        public String title;

        public InfoItem(String title, int kind) {
            this.title = title;
            this.kind = kind;
        }
    }

    /**
     * Stores the built list in the field as well, so clicks and rendering read the same items.
     */
    protected BaseAdapter createAdapter() {
        List menuItems = buildMenuItems();
        this.items = menuItems;
        return new InfoAdapter(this.activity, menuItems);
    }

    /**
     * Does nothing outside GDPR regions, and any failure from the consent request is swallowed.
     */
    private void requestConsentUpdate() {
        if (CalendarUtils.isGdprRegion(getActivity())) {
            try {
                ConsentManager.getInstance().requestConsent(getActivity());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens a fixed privacy policy web address; if no app can handle it, the exception is caught
     * and nothing happens.
     */
    private void openPrivacyPolicy() {
        if (this.activity != null) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://www.iubenda.com/privacy-policy/1234567"));
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dispatch uses the item's kind, not its position. For example, when the consent item is
     * absent, position 2 is the changelog (kind 4) and still opens the changelog.
     */
    private void onListItemClick(AdapterView parent, View view, int position, long id) {
        InfoItem infoItem = (InfoItem) this.items.get(position);
        switch (infoItem.kind) {
            case 0:
                sendFeedbackEmail();
                return;
            case 1:
                openFacebookPage();
                return;
            case 2:
                requestConsentUpdate();
                return;
            case 3:
                openPrivacyPolicy();
                return;
            case 4:
                showChangelog();
                return;
            case 5:
                openLicenses();
                return;
            default:
                return;
        }
    }

    /**
     * Needs this.activity set by onAttach. The consent entry (kind 2) appears only when privacy
     * options are required, and that check runs only when the list is built. Changelog (kind 4) is
     * added before privacy policy (kind 3), so display order does not follow kind numbers.
     */
    protected List buildMenuItems() {
        ArrayList list = new ArrayList();
        boolean isPrivacyOptionsRequired = ConsentManager.getInstance().isPrivacyOptionsRequired();
        Resources resources = this.activity.getResources();
        list.add(new InfoItem(resources.getString(com.jalvivex.vera.calendarplus.library.R.string.feedback), 0));
        list.add(new InfoItem(resources.getString(com.jalvivex.vera.calendarplus.library.R.string.homepage), 1));
        if (isPrivacyOptionsRequired) {
            list.add(new InfoItem(resources.getString(R.string.gdpr_consent), 2));
        }
        list.add(new InfoItem(resources.getString(R.string.changelog), 4));
        list.add(new InfoItem(resources.getString(com.jalvivex.vera.calendarplus.library.R.string.privacy_policy), 3));
        list.add(new InfoItem(resources.getString(com.jalvivex.vera.calendarplus.library.R.string.opensource_license), 5));
        return list;
    }

    /**
     * Built once and cached. If the fragment has no activity on the first call, the package name
     * is left off, and the cached text keeps that form for later calls.
     */
    protected String getShareText() {
        if (this.shareText == null) {
            StringBuilder sb = new StringBuilder();
            this.shareText = sb;
            sb.append(getResources().getString(R.string.app_recommend));
            this.shareText.append("\n");
            this.shareText.append("http://play.google.com/store/apps/details?id=");
            Context context = getActivity();
            if (context != null) {
                this.shareText.append(context.getPackageName());
            }
        }
        return this.shareText.toString();
    }

    public void onEmptyHook() {
    }

    /**
     * Dismisses the changelog dialog first. Paid builds then go to the review flow, and other
     * builds get the upgrade dialog.
     */
    private static void onReviewDialogClick(boolean isPaidVersion, AppCompatActivity a, DialogInterface di, int which) {
        di.dismiss();
        if (isPaidVersion) {
            ReviewHelper.openReview(a);
        } else {
            UpgradeDialogHelper.show(a, true, R.string.want_to_upgrade);
        }
    }

    /**
     * Sends the share text as plain text through a system chooser, so the user picks the target
     * app.
     */
    private void shareApp(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", getShareText());
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Tries a mailto VIEW intent first. If starting it throws, for example when no app handles
     * mailto, it falls back to a chooser for rfc822 mail with the same recipient, but only while
     * an activity is still attached.
     */
    private void sendFeedbackEmail() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("mailto:support@mailbox.example"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            FragmentActivity fa = getActivity();
            if (fa != null) {
                new ShareCompat.IntentBuilder(fa)
                        .setType("message/rfc822")
                        .addEmailTo("support@mailbox.example")
                        .startChooser();
            }
        }
    }

    private void openLicenses() {
        startActivity(new Intent(this.activity, OpenSourceLicenseActivity.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The item list, including whether the consent entry is shown, is fixed at first creation and
     * is not rebuilt when the view is recreated.
     */
    protected void setupAdapter() {
        // The adapter is built only once; later calls reuse it and attach it to the current
        // list.
        if (this.adapter == null) {
            BaseAdapter newAdapter = createAdapter();
            this.adapter = newAdapter;
        }
        ListView listView = this.listView;
        if (listView != null) {
            listView.setAdapter(this.adapter);
        }
    }

    /**
     * Shows the build label, a colon and the package's versionName. If the package lookup throws,
     * the label text is left unchanged. The list lookup and click wiring after the try run either
     * way.
     */
    protected void initVersionLabel() {
        TextView textView = (TextView) this.rootView.findViewById(com.jalvivex.vera.calendarplus.library.R.id.versionLabel);
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(com.jalvivex.vera.calendarplus.library.R.string.preferences_build_version));
        sb.append(":");
        try {
            PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            sb.append(packageInfo.versionName);
            textView.setText(sb.toString());
        } catch (Exception e) {
        }
        this.listView = (ListView) this.rootView.findViewById(android.R.id.list);
        setItemClickListener();
    }

    /**
     * Requires listView to be assigned first, so it is called only after the list lookup in
     * initVersionLabel.
     */
    protected void setItemClickListener() {
        this.listView.setOnItemClickListener(
                (parent, view, position, id) -> onListItemClick(parent, view, position, id));
    }

    /**
     * The rate button's label and its listener both use the same paid flag, so the button text
     * always matches the action it starts. Any exception, including a cast failure when the host
     * is not an AppCompatActivity, is swallowed and no dialog appears.
     */
    protected void showChangelog() {
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            boolean isPaidVersion = CalendarUtils.isPaidVersion(activity);
            int title = isPaidVersion ? R.string.write_a_review : com.jalvivex.vera.calendarplus.library.R.string.upgrade;
            new ChangelogBuilder()
                    .withUseBulletList(true)
                    .withMinVersionToShow(270)
                    .withFilter(new ChangelogFilter(ChangelogFilter.Mode.Exact, "somefilterstring", true))
                    .withManagedShowOnStart(false)
                    .withSummary(true, true)
                    .withVersionNameFormatter(
                            new DefaultAutoVersionNameFormatter(
                                    DefaultAutoVersionNameFormatter.Type.MajorMinor, "b"))
                    .withOkButtonLabel(getString(android.R.string.ok))
                    .withRateButton(true)
                    .withRateButtonLabel(getString(title))
                    .withRateButtonListener(
                            (dialog, which) -> {
                                onReviewDialogClick(isPaidVersion, activity, dialog, which);
                            })
                    .withShareButton(true)
                    .withShareButtonLabel(getString(R.string.share_app))
                    .withShareButtonListener(
                            (dialog, which) -> {
                                this.shareApp(dialog, which);
                            })
                    .withXmlFile(com.jalvivex.vera.calendarplus.library.R.raw.changelogs)
                    .buildAndShowDialog(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries the social app's page link first and falls back to the web page when starting it
     * throws. The event is logged only after one of the two opens has been started without an
     * exception.
     */
    protected void openFacebookPage() {
        if (this.activity != null) {
            try {
                Intent intent =
                        new Intent("android.intent.action.VIEW", Uri.parse("fb://page/1234567890"));
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                intent.setFlags(270532608);
                startActivity(intent);
            } catch (Exception e) {
                Intent intent2 = new Intent("android.intent.action.VIEW");
                intent2.setData(Uri.parse("http://www.facebook.com/sampleapp"));
                startActivity(intent2);
            }
            CalendarUtils.logEvent("share_like", CalendarUtils.newEventParams());
        }
    }

    /**
     * This older overload and the Context one below both store the host, so this.activity is set
     * whichever one the framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept. Otherwise the value set by onAttach(Activity) remains.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflated with attachToRoot false, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.jalvivex.vera.calendarplus.library.R.layout.info, container, false);
        this.rootView = view;
        // Must run before setupAdapter, because it is what assigns listView. If the order were
        // reversed, the adapter would not be attached to the new list, since setupAdapter only
        // attaches it to the list already assigned.
        initVersionLabel();
        setupAdapter();
        return view;
    }
}
