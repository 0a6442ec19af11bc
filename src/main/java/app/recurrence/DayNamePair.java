package app.recurrence;

/** Day names for display and the matching RRULE day codes, both comma separated. */
public class DayNamePair {
    public String names;
    public String codes;
}
