/*
 * Holds seven static int identifiers under named fields; the fields are not final, and the private
 * constructor keeps other classes from creating instances.
 */
package com.jalvivex;

public final class R$color {
   public static int calendar_hour_background = 2131099752;
   public static int month_day_names_color = 2131100911;
   public static int month_saturday = 2131100923;
   public static int month_sunday = 2131100925;
   public static int primary_month_background = 2131101003;
   public static int secondary_month_background = 2131101029;
   public static int setting_item_text_color_selector = 2131101037;

   private R$color() {
   }
}
