package app.recurrence2;

/**
 * Small string checks.
 */
public abstract class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
