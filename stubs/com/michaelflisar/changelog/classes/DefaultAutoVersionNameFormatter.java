// Stand-in for the changelog library, which no registry here serves: shows the changelog entries of an XML resource in a dialog.
package com.michaelflisar.changelog.classes;

/** Names a release that has no versionName from its versionCode: 270 gives "2.70" plus the suffix. */
public class DefaultAutoVersionNameFormatter {

    public enum Type { MajorMinor }

    private final Type type;
    private final String suffix;

    public DefaultAutoVersionNameFormatter(Type type, String suffix) {
        this.type = type;
        this.suffix = suffix;
    }

    public String format(int versionCode) {
        return String.format(java.util.Locale.ROOT, "%d.%02d%s", versionCode / 100, versionCode % 100, suffix);
    }
}
