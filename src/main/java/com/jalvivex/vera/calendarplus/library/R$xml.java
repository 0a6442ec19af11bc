/*
 * Maps the names of the library's XML resources (preference screens, widget descriptions,
 * changelogs, file paths and config defaults) to integer IDs through public static fields. A
 * private constructor prevents instances, and nothing here reads or changes the values.
 */
package com.jalvivex.vera.calendarplus.library;

public final class R$xml {

    private R$xml() {
    }

    /**
     * The values are not consecutive: the run skips 2132213763 between appwidget_info and
     * biweek_app_widget_four_to_two, so gaps must not be read as free IDs.
     */
    public static int about_preferences = 2132213761;
    public static int appwidget_info = 2132213762;
    public static int biweek_app_widget_four_to_two = 2132213764;
    public static int changelog = 2132213765;
    public static int changelog_master = 2132213766;
    public static int day_and_week_app_widget_four_to_four = 2132213769;
    public static int day_and_week_view_preferences = 2132213770;
    public static int file_paths = 2132213771;
    public static int general_preferences = 2132213772;
    public static int general_view_preferences = 2132213773;
    public static int month_and_custom_week_view_preferences = 2132213777;
    /**
     * Each month widget size is a separate field with its own ID, and none can be computed from
     * another.
     */
    public static int month_app_widget_five_to_five = 2132213778;
    public static int month_app_widget_five_to_six = 2132213779;
    public static int month_app_widget_four_to_five = 2132213780;
    public static int month_app_widget_four_to_four = 2132213781;
    public static int month_app_widget_six_to_four = 2132213782;
    public static int month_app_widget_three_to_three = 2132213783;
    public static int new_event_preferences = 2132213784;
    public static int notification_preferences = 2132213785;
    public static int preferences_root = 2132213787;
    public static int quick_add_preferences = 2132213788;
    public static int quickadd_widget_four_to_one = 2132213789;
    public static int remote_config_defaults = 2132213790;
    public static int today_app_widget = 2132213792;
    public static int triweek_app_widget_four_to_three = 2132213793;
    public static int week_app_widget_four_to_one = 2132213794;

}
