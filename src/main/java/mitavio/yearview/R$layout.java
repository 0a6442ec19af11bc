/*
 * Layout IDs: YearFragment inflates year_fragment_layout, and YearAdapter inflates year_view once
 * per page holder.
 */
package mitavio.yearview;

public final class R$layout {

    private R$layout() {
    }

    public static int response_button_group = 2131558742;

    public static int year_fragment_layout = 2131558805;

    public static int year_view = 2131558807;
}
