package t7;

import java.util.List;

/**
 * The outcome of comparing two domain objects: success, and the names of the properties that
 * differ (null when none).
 */
public class CompareResult {
    public boolean success;
    public List<String> errorFields;
}
