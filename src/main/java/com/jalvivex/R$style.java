/*
 * Holds eleven static int identifiers under named fields; the fields are not final, and the
 * private constructor keeps other classes from creating instances.
 */
package com.jalvivex;

public final class R$style {
   public static int BaseTopBar = 2132017521;
   public static int ButtonText = 2132017524;
   public static int ButtonTextBlack = 2132017525;
   public static int Dialog = 2132017562;
   public static int DialogText = 2132017563;
   public static int DialogText_Title = 2132017564;
   public static int PageTitle = 2132017621;
   public static int Widget_Overflow = 2132018538;
   public static int card = 2132018547;
   public static int card_header_button_base = 2132018548;
   public static int rating_bar_small = 2132018562;

   private R$style() {
   }
}
