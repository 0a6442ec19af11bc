/*
 * Holds named int values as mutable static fields in a class whose private constructor blocks
 * instantiation from outside. The fields are not final, so they are not compile-time constants and
 * any code may reassign them. Values rise with the alphabetical order of the names, from
 * 2131165265 to 2131166221, each appearing once.
 */
package com.jalvivex.vera.calendarplus.library;

public final class R$dimen {
	
	private R$dimen() {}

	public static int action_bar_date_text_size=2131165265;
	public static int actionbar_home_width=2131165266;
	public static int activity_horizontal_margin=2131165267;
	public static int agenda_item_right_margin=2131165269;
	public static int all_day_bottom_margin=2131165270;
	public static int allday_text_size=2131165271;
	public static int ampm_text_size=2131165274;
	/**
	 * calendar_controls_height and calendar_controls_width are consecutive (2131165279,
	 * 2131165280), as are event_info_dialog_height/width and recurrence_picker_height/width,
	 * following the alphabetical order; code that uses a pair must still name both fields rather
	 * than add 1.
	 */
	public static int calendar_controls_height=2131165279;
	public static int calendar_controls_width=2131165280;
	public static int chip_corner_radius=2131165285;
	public static int color_view_touch_area_increase=2131165303;
	public static int config_prefDialogWidth=2131165311;
	public static int date_header_text_size=2131165331;
	public static int day_header_bottom_margin=2131165336;
	public static int day_header_height=2131165337;
	public static int day_label_text_size=2131165338;
	public static int day_view_event_text_size=2131165342;
	public static int drawer_width=2131165401;
	public static int edit_button_bg_bottom_padding=2131165402;
	public static int edit_button_bg_top_padding=2131165403;
	public static int edit_button_bg_vertical_padding=2131165404;
	public static int edit_event_view_padding_left=2131165405;
	public static int edit_event_view_padding_right=2131165406;
	public static int edit_event_view_width=2131165407;
	public static int edit_reminder_min_size=2131165408;
	public static int edit_segment_color_icon_padding=2131165409;
	public static int edit_segment_edit_text_vertical_padding=2131165410;
	public static int edit_segment_height=2131165411;
	public static int edit_segment_horizontal_padding=2131165412;
	public static int edit_segment_icon_width=2131165413;
	public static int edit_segment_margin_end=2131165414;
	public static int edit_segment_text_size=2131165415;
	public static int edit_segment_title_vertical_padding=2131165416;
	public static int edit_text_size=2131165417;
	public static int event_info_dialog_height=2131165419;
	public static int event_info_dialog_width=2131165420;
	public static int event_info_padding=2131165421;
	public static int event_info_text_size=2131165422;
	public static int event_min_height=2131165423;
	public static int event_text_horizontal_margin=2131165424;
	public static int event_text_vertical_margin=2131165425;
	public static int fab_margin=2131165427;
	public static int hours_left_margin=2131165451;
	public static int hours_right_margin=2131165452;
	public static int hours_text_size=2131165453;
	public static int list_padding=2131165461;
	/**
	 * The step from list_padding at 2131165461 to this field's 2131165883 is 422, the widest here,
	 * and min_portrait_calendar_controls_width lands 59 higher at 2131165942 with min_hours_width
	 * between them, so the two bounds are not neighbouring numbers.
	 */
	public static int max_portrait_calendar_controls_width=2131165883;
	public static int min_hours_width=2131165941;
	public static int min_portrait_calendar_controls_width=2131165942;
	public static int new_event_hint_text_size=2131166148;
	public static int one_day_header_height=2131166164;
	public static int recurrence_picker_height=2131166174;
	public static int recurrence_picker_width=2131166175;
	public static int shadow_width=2131166189;
	public static int slidingmenu_offset=2131166193;
	public static int spacing_small=2131166194;
	public static int today_date_text_size=2131166207;
	public static int today_event_text_size=2131166208;
	public static int today_icon_text_size=2131166209;
	public static int today_month_text_size=2131166210;
	public static int week_view_event_text_size=2131166219;
	public static int widget_day_num_size=2131166220;
	/**
	 * Largest value in this class, 2131166221, below the drawable holder's smallest, 2131230842.
	 */
	public static int widget_day_num_top_padding=2131166221;
}
