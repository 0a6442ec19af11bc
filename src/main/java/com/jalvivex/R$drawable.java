/*
 * Holds thirteen static int identifiers under named fields; the fields are not final, and the
 * private constructor keeps other classes from creating instances.
 */
package com.jalvivex;

public final class R$drawable {
   public static int baseline_overflow_24 = 2131230854;
   public static int baseline_overflow_dark_24 = 2131230855;
   public static int calendar_item_bg = 2131230879;
   public static int item_header_background = 2131231050;
   public static int layout_bg = 2131231051;
   public static int list_item_font_primary = 2131231077;
   public static int list_item_font_secondary = 2131231078;
   public static int outline_contacts_24 = 2131231194;
   public static int send_background = 2131231227;
   /**
    * Shares its name with a field in R$id, but the two live in separate classes and hold different
    * values, so neither replaces the other.
    */
   public static int title = 2131231235;
   public static int title_bar_gradient = 2131231236;
   public static int today_highlight = 2131231237;
   public static int todo_item_bg = 2131231239;

   private R$drawable() {
   }
}
