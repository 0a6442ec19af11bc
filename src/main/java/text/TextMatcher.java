/*
 * Tests whether text contains part. With ignoreCase, both are first lowercased in the default
 * locale.
 */
package text;

/** Substring test, optionally ignoring case. */
public final class TextMatcher {
    private TextMatcher() {
    }

    public static boolean containsText(CharSequence text, CharSequence part, boolean ignoreCase) {
        if (ignoreCase) {
            return text.toString().toLowerCase().contains(part.toString().toLowerCase());
        }
        return text.toString().contains(part);
    }
}
