/*
 * Builds and shows, in one call each, the configure screens' dialogs with
 * MaterialAlertDialogBuilder. Each helper takes text as resource ids, except showConfirmation,
 * which takes a ready-made message String.
 */
package util;

import android.app.Activity;
import android.content.DialogInterface;

import ui.dialog.MaterialAlertDialogBuilder;

/** The configure screens' message and confirmation dialogs. */
public final class DialogUtils {
    private DialogUtils() {
    }

    public static void showMessage(Activity activity, int messageId) {
        // A null listener still lets OK close the dialog, because an alert dialog dismisses itself
        // after any button click.
        new MaterialAlertDialogBuilder(activity).setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** A notice with an OK button and a "don't show again" button. */
    public static void showInfoWithDontShowAgain(Activity activity, int messageId, int okText,
                                                 DialogInterface.OnClickListener okListener,
                                                 int dontShowText, DialogInterface.OnClickListener dontShowListener) {
        // okListener goes on the positive button and dontShowListener on the negative one. Either
        // may be null to only close the dialog.
        new MaterialAlertDialogBuilder(activity).setMessage(messageId)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(dontShowText, dontShowListener).show();
    }

    public static void showConfirmation(Activity activity, String message, DialogInterface.OnClickListener okListener,
                                        DialogInterface.OnClickListener cancelListener) {
        // A null cancelListener just dismisses the dialog on Cancel.
        new MaterialAlertDialogBuilder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener).show();
    }

    public static void showTwoButtonDialog(Activity activity, int titleId, int negativeText,
                                           DialogInterface.OnClickListener negativeListener, int positiveText,
                                           DialogInterface.OnClickListener positiveListener) {
        // This dialog shows a title and no message. Which button appears where follows the
        // positive and negative roles, not the order of the calls.
        new MaterialAlertDialogBuilder(activity).setTitle(titleId)
                .setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText, positiveListener).show();
    }
}
