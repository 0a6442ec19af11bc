/*
 * Holds thirty-eight static int identifiers under named fields, which other code reads by name.
 * The fields are not final, so an assignment anywhere would change the value every later reader
 * sees. The class has no behavior of its own.
 */
package com.jalvivex;

public final class R$dimen {
   /**
    * Field names pair up by axis or side, such as horizontal and vertical margins or left and
    * right padding, but each one carries its own separate value.
    */
   public static int activity_horizontal_margin = 2131165267;
   public static int activity_vertical_margin = 2131165268;
   public static int all_day_bottom_margin = 2131165270;
   public static int allday_text_size = 2131165271;
   public static int ampm_text_size = 2131165274;
   public static int calendar_content_size = 2131165278;
   public static int calendar_date_size = 2131165281;
   public static int chip_height = 2131165288;
   public static int chip_padding = 2131165290;
   public static int chip_text_size = 2131165293;
   public static int date_header_text_size = 2131165331;
   public static int day_header_bottom_margin = 2131165336;
   public static int day_header_height = 2131165337;
   public static int day_label_text_size = 2131165338;
   public static int day_of_week_size = 2131165341;
   public static int day_view_event_text_size = 2131165342;
   public static int edit_event_view_padding_left = 2131165405;
   public static int edit_event_view_padding_right = 2131165406;
   public static int edit_event_view_width = 2131165407;
   public static int edit_reminder_min_size = 2131165408;
   public static int event_info_dialog_height = 2131165419;
   public static int event_info_dialog_width = 2131165420;
   public static int event_info_padding = 2131165421;
   public static int event_info_text_size = 2131165422;
   public static int event_min_height = 2131165423;
   public static int event_text_horizontal_margin = 2131165424;
   public static int event_text_vertical_margin = 2131165425;
   public static int hours_left_margin = 2131165451;
   public static int hours_right_margin = 2131165452;
   public static int hours_text_size = 2131165453;
   public static int line_spacing_extra = 2131165459;
   public static int min_hours_width = 2131165941;
   public static int new_event_hint_text_size = 2131166148;
   public static int one_day_header_height = 2131166164;
   public static int pie_wedge_font_size = 2131166166;
   public static int week_view_event_text_size = 2131166219;
   public static int widget_day_num_size = 2131166220;
   public static int widget_day_num_top_padding = 2131166221;

   /**
    * Private, so no other class can create an instance; the class exists only to hold its static
    * fields.
    */
   private R$dimen() {
   }
}
