/*
 * Holds twelve static int identifiers under named fields; the fields are not final, and the
 * private constructor keeps other classes from creating instances.
 */
package com.jalvivex;

public final class R$string {
   public static int chips_waiting_for_directory_result = 2131951786;
   public static int copy = 2131951833;
   public static int copy_email = 2131951835;
   public static int copy_number = 2131951837;
   public static int done = 2131951917;
   public static int intime = 2131952092;
   public static int more_string = 2131952240;
   public static int no_todo_to_display = 2131952333;
   public static int overdue = 2131952362;
   public static int todos = 2131952648;
   public static int you_want_to_delete_map = 2131952718;
   public static int you_want_to_delete_photo = 2131952719;

   private R$string() {
   }
}
