/*
 * Exposes five named int values as static fields for other code to read, and its private
 * constructor keeps code outside the class from creating an instance.
 */
package com.jalvivex.vera.calendarplus.library;

public final class R$anim {
  public static int bottom_sheet_dismiss = 2130771980;
  /**
   * slide_left_in through slide_right_out take the consecutive values 2130772013 to 2130772016,
   * while bottom_sheet_dismiss sits 33 below slide_left_in, so a field's position in the list is
   * not an offset between values.
   */
  public static int slide_left_in = 2130772013;
  public static int slide_left_out = 2130772014;
  public static int slide_right_in = 2130772015;
  public static int slide_right_out = 2130772016;

  private R$anim() {}
}
