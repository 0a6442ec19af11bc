package app.recurrence2;

/**
 * Text checks.
 */
public abstract class StringUtils {

    /** Null, empty or only white space. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
