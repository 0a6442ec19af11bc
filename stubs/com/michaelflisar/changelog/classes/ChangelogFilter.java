// Stand-in for the changelog library, which no registry here serves: shows the changelog entries of an XML resource in a dialog.
package com.michaelflisar.changelog.classes;

/** Keeps the entries whose filter attribute is the given text; entries with none always show. */
public class ChangelogFilter {

    public enum Mode { Exact }

    private final Mode mode;
    private final String filter;
    private final boolean filterReleases;

    public ChangelogFilter(Mode mode, String filter, boolean filterReleases) {
        this.mode = mode;
        this.filter = filter;
        this.filterReleases = filterReleases;
    }

    /** entryFilter is the entry's filter attribute, or null; release tells a release from a row. */
    public boolean keeps(String entryFilter, boolean release) {
        if (entryFilter == null || (release && !filterReleases)) {
            return true;
        }
        return mode == Mode.Exact && entryFilter.equals(filter);
    }
}
