/*
 * Integer view and value IDs of the module; YearAdapter and YearFragment look up several of them
 * with findViewById.
 */
package mitavio.yearview;

public final class R$id {

    private R$id() {
    }

    public static int bold = 2131361964;

    public static int bold_italic = 2131361965;

    public static int center = 2131362004;

    public static int circle = 2131362021;

    public static int eight = 2131362190;

    public static int eleven = 2131362193;

    public static int end = 2131362199;

    public static int five = 2131362256;

    public static int four = 2131362264;

    public static int friday = 2131362271;

    public static int italic = 2131362342;

    public static int left = 2131362360;

    public static int monday = 2131362476;

    public static int nine = 2131362535;

    public static int normal = 2131362543;

    public static int one = 2131362561;

    public static int right = 2131362669;

    public static int saturday = 2131362682;

    public static int seven = 2131362726;

    public static int six = 2131362745;

    public static int square = 2131362768;

    public static int start = 2131362773;

    public static int sunday = 2131362798;

    public static int ten = 2131362826;

    public static int three = 2131362858;

    public static int thursday = 2131362863;

    public static int tuesday = 2131362928;

    public static int two = 2131362945;

    /**
     * Looked up by YearFragment to find its ViewPager2.
     */
    public static int viewPager = 2131362971;

    public static int wednesday = 2131362991;

    /**
     * Looked up by each YearViewHolder inside an inflated year_view layout.
     */
    public static int yearView = 2131363038;

    /**
     * zero through eleven are the twelve IDs that YearAdapter.collectButtons looks up in
     * numeric-word order, so list index 0 holds zero and index 11 holds eleven.
     */
    public static int zero = 2131363039;
}
