/*
 * Describes the YearView attribute set: an array of 39 attribute IDs in ascending order, plus one
 * index constant per attribute. Each constant gives that attribute's position in the array and is
 * named after the matching R$attr field.
 */
package mitavio.yearview;

public final class R$styleable {

    private R$styleable() {
    }

    /**
     * The order must stay in step with the YearView_ index constants below, because each constant
     * is a position in this array. For example, YearView_firstDayOfWeek = 6 picks element 6,
     * 2130969108, which equals R$attr.firstDayOfWeek.
     */
    public static int[] YearView = {
        2130968907, 2130968961, 2130968979, 2130968980, 2130968981, 2130968982,
        2130969108, 2130969185, 2130969393, 2130969469, 2130969470, 2130969471,
        2130969472, 2130969473, 2130969474, 2130969475, 2130969523, 2130969630,
        2130969704, 2130969705, 2130969706, 2130969707, 2130969920, 2130969921,
        2130969922, 2130969923, 2130969924, 2130969925, 2130969926, 2130969927,
        2130969928, 2130969929, 2130969930, 2130969976, 2130969991, 2130969992,
        2130969993, 2130969994, 2130969995
    };

    /**
     * Index constants run from 0 through 38 with no gaps, one for each element of YearView.
     */
    public static int YearView_columns = 0;

    public static int YearView_current_year = 1;

    public static int YearView_day_name_font = 2;

    public static int YearView_day_name_font_type = 3;

    public static int YearView_day_name_text_color = 4;

    public static int YearView_day_name_text_size = 5;

    public static int YearView_firstDayOfWeek = 6;

    public static int YearView_horizontal_spacing = 7;

    public static int YearView_margin_below_month_name = 8;

    public static int YearView_month_name_font = 9;

    public static int YearView_month_name_font_type = 10;

    public static int YearView_month_name_text_color = 11;

    public static int YearView_month_name_text_size = 12;

    public static int YearView_month_selection_color = 13;

    public static int YearView_month_selection_margin = 14;

    public static int YearView_month_title_gravity = 15;

    public static int YearView_name_week_transcend_weekend = 16;

    public static int YearView_rows = 17;

    public static int YearView_simple_day_font = 18;

    public static int YearView_simple_day_font_type = 19;

    public static int YearView_simple_day_text_color = 20;

    public static int YearView_simple_day_text_size = 21;

    public static int YearView_today_background_color = 22;

    public static int YearView_today_background_radius = 23;

    public static int YearView_today_background_shape = 24;

    public static int YearView_today_font = 25;

    public static int YearView_today_font_type = 26;

    public static int YearView_today_month_name_font = 27;

    public static int YearView_today_month_name_font_type = 28;

    public static int YearView_today_month_name_text_color = 29;

    public static int YearView_today_month_name_text_size = 30;

    public static int YearView_today_text_color = 31;

    public static int YearView_today_text_size = 32;

    public static int YearView_vertical_spacing = 33;

    public static int YearView_weekend_days = 34;

    public static int YearView_weekend_font = 35;

    public static int YearView_weekend_font_type = 36;

    public static int YearView_weekend_text_color = 37;

    /**
     * Index 38 is the last element, so the array and the constants cover the same 39 attributes.
     */
    public static int YearView_weekend_text_size = 38;
}
