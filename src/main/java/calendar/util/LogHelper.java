/*
 * Routes every logging call into logMessage, which only consults isLoggable. Since isLoggable
 * always returns false, nothing is ever written.
 */
package calendar.util;

public abstract class LogHelper {

  public static void logWithDefaultTag(String message) {
    String tag = "calendar.common";

    logMessage(tag, message);
  }

  public static void logWithTag(String tag, String message) {
    logMessage(tag, message);
  }

  public static void logMessage(String tag, String message) {
    // Logging is disabled, so the message is dropped
    isLoggable();
  }

  public static boolean isLoggable() {
    return false;
  }
}
