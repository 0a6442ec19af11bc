// Stand-in for the changelog library, which no registry here serves: shows the changelog entries of an XML resource in a dialog.
package com.michaelflisar.changelog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Xml;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.changelog.classes.ChangelogFilter;
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads releases from a raw XML resource:
 * {@code <changelog><release versionCode="270" versionName="2.7" filter=".."><summary>..</summary>
 * <new>..</new><bugfix>..</bugfix><info>..</info></release></changelog>}
 * and shows those at or above the minimum version, newest first as written, in a dialog.
 */
public class ChangelogBuilder {

    private boolean bulletList;
    private int minVersionToShow;
    private ChangelogFilter filter;
    private boolean managedShowOnStart;
    private boolean showSummary;
    private boolean showVersionNames;
    private DefaultAutoVersionNameFormatter versionNameFormatter;
    private String okButtonLabel;
    private boolean rateButton;
    private String rateButtonLabel;
    private DialogInterface.OnClickListener rateButtonListener;
    private boolean shareButton;
    private String shareButtonLabel;
    private DialogInterface.OnClickListener shareButtonListener;
    private int xmlFile;

    public ChangelogBuilder withUseBulletList(boolean bulletList) {
        this.bulletList = bulletList;
        return this;
    }

    public ChangelogBuilder withMinVersionToShow(int minVersionToShow) {
        this.minVersionToShow = minVersionToShow;
        return this;
    }

    public ChangelogBuilder withFilter(ChangelogFilter filter) {
        this.filter = filter;
        return this;
    }

    /** When set, the dialog shows only once for each version of the app. */
    public ChangelogBuilder withManagedShowOnStart(boolean managedShowOnStart) {
        this.managedShowOnStart = managedShowOnStart;
        return this;
    }

    /** Whether each release's summary row and each release's name are shown. */
    public ChangelogBuilder withSummary(boolean showSummary, boolean showVersionNames) {
        this.showSummary = showSummary;
        this.showVersionNames = showVersionNames;
        return this;
    }

    public ChangelogBuilder withVersionNameFormatter(DefaultAutoVersionNameFormatter formatter) {
        this.versionNameFormatter = formatter;
        return this;
    }

    public ChangelogBuilder withOkButtonLabel(String label) {
        this.okButtonLabel = label;
        return this;
    }

    public ChangelogBuilder withRateButton(boolean rateButton) {
        this.rateButton = rateButton;
        return this;
    }

    public ChangelogBuilder withRateButtonLabel(String label) {
        this.rateButtonLabel = label;
        return this;
    }

    public ChangelogBuilder withRateButtonListener(DialogInterface.OnClickListener listener) {
        this.rateButtonListener = listener;
        return this;
    }

    public ChangelogBuilder withShareButton(boolean shareButton) {
        this.shareButton = shareButton;
        return this;
    }

    public ChangelogBuilder withShareButtonLabel(String label) {
        this.shareButtonLabel = label;
        return this;
    }

    public ChangelogBuilder withShareButtonListener(DialogInterface.OnClickListener listener) {
        this.shareButtonListener = listener;
        return this;
    }

    public ChangelogBuilder withXmlFile(int xmlFile) {
        this.xmlFile = xmlFile;
        return this;
    }

    /** The changelog's text, as the dialog shows it. */
    public String buildText(AppCompatActivity activity) throws Exception {
        StringBuilder text = new StringBuilder();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(activity.getResources().openRawResource(xmlFile), "UTF-8");
        boolean releaseShown = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String entryFilter = parser.getAttributeValue(null, "filter");
            if (parser.getName().equals("release")) {
                int code = Integer.parseInt(parser.getAttributeValue(null, "versionCode"));
                releaseShown = code >= minVersionToShow && (filter == null || filter.keeps(entryFilter, true));
                if (releaseShown && showVersionNames) {
                    String name = parser.getAttributeValue(null, "versionName");
                    if (name == null && versionNameFormatter != null) {
                        name = versionNameFormatter.format(code);
                    }
                    text.append(text.length() > 0 ? "\n" : "").append(name != null ? name : code).append('\n');
                }
            } else if (releaseShown && !parser.getName().equals("changelog")
                    && (showSummary || !parser.getName().equals("summary"))
                    && (filter == null || filter.keeps(entryFilter, false))) {
                text.append(bulletList ? "\u2022 " : "").append(parser.nextText().trim()).append('\n');
            }
        }
        return text.toString().trim();
    }

    public AlertDialog buildAndShowDialog(AppCompatActivity activity) throws Exception {
        SharedPreferences prefs = activity.getSharedPreferences("changelog", 0);
        long appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        // With managed show on, the library shows only releases newer than the one last shown.
        // This stub still shows every release from minVersionToShow, and it skips the dialog only
        // when the stored app version equals the current one.
        if (managedShowOnStart && prefs.getLong("shownForVersion", -1) == appVersion) {
            return null;
        }
        prefs.edit().putLong("shownForVersion", appVersion).apply();
        // The library lays the entries out as rows of a list in its own dialog, while here they
        // are plain text in an AlertDialog's message.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Changelog")
                .setMessage(buildText(activity))
                .setNegativeButton(okButtonLabel, null);
        if (rateButton) {
            builder.setPositiveButton(rateButtonLabel, rateButtonListener);
        }
        if (shareButton) {
            builder.setNeutralButton(shareButtonLabel, shareButtonListener);
        }
        return builder.show();
    }
}
