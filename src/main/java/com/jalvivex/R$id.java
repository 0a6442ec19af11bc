/*
 * Holds twenty-two static int identifiers under named fields; the fields are not final, and the
 * private constructor keeps other classes from creating instances.
 */
package com.jalvivex;

public final class R$id {
   public static int Dynamic = 2131361796;
   public static int Simple = 2131361805;
   public static int color = 2131362035;
   public static int content = 2131362058;
   public static int context_menu = 2131362062;
   public static int dateLayout = 2131362088;
   public static int datePicker = 2131362089;
   public static int icon = 2131362316;
   /**
    * Shares its name with a field in R$layout and holds a different value there, so code must pick
    * the right class.
    */
   public static int item_header = 2131362350;
   public static int pager = 2131362587;
   public static int pickerCancel = 2131362600;
   public static int pickerOK = 2131362601;
   public static int sort_checkbox = 2131362757;
   public static int sort_content = 2131362758;
   public static int text1 = 2131362828;
   public static int text2 = 2131362829;
   public static int textView = 2131362835;
   public static int timePicker = 2131362865;
   /**
    * The drawable class also has a field called title; the values differ, so the class prefix
    * decides which one is meant.
    */
   public static int title = 2131362883;
   public static int top = 2131362909;
   public static int when = 2131363011;
   public static int where = 2131363017;

   private R$id() {
   }
}
