/*
 * Integer IDs of the YearView styling attributes, each also listed in R$styleable.YearView.
 */
package mitavio.yearview;

/**
 * Fields are static but not final, so callers read each value at run time instead of having it
 * inlined as a compile-time constant.
 */
public final class R$attr {

    private R$attr() {
    }

    /**
     * Its value is element 0 of R$styleable.YearView, the position that
     * R$styleable.YearView_columns names.
     */
    public static int columns = 2130968907;

    public static int current_year = 2130968961;

    public static int day_name_font = 2130968979;

    public static int day_name_font_type = 2130968980;

    public static int day_name_text_color = 2130968981;

    public static int day_name_text_size = 2130968982;

    public static int firstDayOfWeek = 2130969108;

    public static int horizontal_spacing = 2130969185;

    public static int margin_below_month_name = 2130969393;

    public static int month_name_font = 2130969469;

    public static int month_name_font_type = 2130969470;

    public static int month_name_text_color = 2130969471;

    public static int month_name_text_size = 2130969472;

    public static int month_selection_color = 2130969473;

    public static int month_selection_margin = 2130969474;

    public static int month_title_gravity = 2130969475;

    public static int name_week_transcend_weekend = 2130969523;

    /**
     * Equals element 17 of R$styleable.YearView, matching R$styleable.YearView_rows = 17.
     */
    public static int rows = 2130969630;

    public static int simple_day_font = 2130969704;

    public static int simple_day_font_type = 2130969705;

    public static int simple_day_text_color = 2130969706;

    public static int simple_day_text_size = 2130969707;

    public static int today_background_color = 2130969920;

    public static int today_background_radius = 2130969921;

    public static int today_background_shape = 2130969922;

    public static int today_font = 2130969923;

    public static int today_font_type = 2130969924;

    public static int today_month_name_font = 2130969925;

    public static int today_month_name_font_type = 2130969926;

    public static int today_month_name_text_color = 2130969927;

    public static int today_month_name_text_size = 2130969928;

    public static int today_text_color = 2130969929;

    public static int today_text_size = 2130969930;

    public static int vertical_spacing = 2130969976;

    /**
     * A separate ID from R$array.weekendDays, which names an array resource rather than an
     * attribute.
     */
    public static int weekend_days = 2130969991;

    public static int weekend_font = 2130969992;

    public static int weekend_font_type = 2130969993;

    public static int weekend_text_color = 2130969994;

    /**
     * The highest ID here, and the last of the 39 elements of R$styleable.YearView, at index 38.
     */
    public static int weekend_text_size = 2130969995;
}
