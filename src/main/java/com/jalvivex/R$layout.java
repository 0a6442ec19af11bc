/*
 * Holds fourteen static int identifiers under named fields; the fields are not final, and the
 * private constructor keeps other classes from creating instances.
 */
package com.jalvivex;

public final class R$layout {
   public static int calendar_event_layout = 2131558486;
   public static int chips_alternate_item = 2131558511;
   public static int chips_recipient_dropdown_item = 2131558513;
   public static int copy_chip_dialog_layout = 2131558523;
   public static int default_item_renderer = 2131558539;
   public static int dialog = 2131558555;
   /**
    * Has the same name as a field in R$id but a different value.
    */
   public static int item_header = 2131558594;
   public static int item_layout = 2131558595;
   public static int more_item = 2131558651;
   public static int pager_layout = 2131558706;
   public static int recipient_dropdow_item = 2131558739;
   public static int sort_popup_item_renderer = 2131558758;
   public static int tab_indicator = 2131558762;
   public static int tab_layout = 2131558763;

   private R$layout() {
   }
}
