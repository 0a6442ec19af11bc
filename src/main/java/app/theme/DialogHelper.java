/*
 * Builds Material alert dialogs from resource ids or strings, wiring a title, an optional message
 * and two buttons to caller listeners. The build methods return the configured builder so callers
 * can add more before creating it. Each create method calls one of them, or builds inline, and
 * returns the dialog without showing it, leaving show to the caller.
 */
package app.theme;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import ui.dialog.MaterialAlertDialogBuilder;

public abstract class DialogHelper {

    /**
     * Button labels and title are resource ids; each listener, null included, is handed to the
     * builder unchanged.
     */
    public static MaterialAlertDialogBuilder buildDialogBuilderWithMessage(Context context, int titleResId, int messageResId,
                                                                           int positiveButtonResId, DialogInterface.OnClickListener positiveButtonListener,
                                                                           int negativeButtonResId, DialogInterface.OnClickListener negativeButtonListener) {
        return new MaterialAlertDialogBuilder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(positiveButtonResId, positiveButtonListener)
                .setNegativeButton(negativeButtonResId, negativeButtonListener);
    }

    public static MaterialAlertDialogBuilder buildDialogBuilder(Context context, int titleResId, int positiveButtonResId,
                                                                DialogInterface.OnClickListener positiveButtonListener,
                                                                int negativeButtonResId, DialogInterface.OnClickListener negativeButtonListener) {
        return new MaterialAlertDialogBuilder(context)
                .setTitle(titleResId)
                .setPositiveButton(positiveButtonResId, positiveButtonListener)
                .setNegativeButton(negativeButtonResId, negativeButtonListener);
    }

    /**
     * Uses the platform's own OK and Cancel labels, so the text follows the device language; the
     * title here is a plain string, not a resource id.
     */
    public static MaterialAlertDialogBuilder buildOkCancelDialogBuilder(Context context, String title,
                                                                        DialogInterface.OnClickListener okListener,
                                                                        DialogInterface.OnClickListener cancelListener) {
        return new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener);
    }

    public static AlertDialog createDialogWithMessage(Context context, int titleResId, int messageResId,
                                                      int positiveButtonResId, DialogInterface.OnClickListener positiveButtonListener,
                                                      int negativeButtonResId, DialogInterface.OnClickListener negativeButtonListener) {
        // Same dialog as buildDialogBuilderWithMessage gives, already created.
        return buildDialogBuilderWithMessage(context, titleResId, messageResId, positiveButtonResId,
                positiveButtonListener, negativeButtonResId, negativeButtonListener).create();
    }

    public static AlertDialog createDialog(Context context, int titleResId, int positiveButtonResId,
                                           DialogInterface.OnClickListener positiveButtonListener,
                                           int negativeButtonResId, DialogInterface.OnClickListener negativeButtonListener) {
        return buildDialogBuilder(context, titleResId, positiveButtonResId, positiveButtonListener,
                negativeButtonResId, negativeButtonListener).create();
    }

    public static AlertDialog createOkCancelDialog(Context context, String title, DialogInterface.OnClickListener okListener,
                                                   DialogInterface.OnClickListener cancelListener) {
        return buildOkCancelDialogBuilder(context, title, okListener, cancelListener).create();
    }

    /**
     * Message only, with a Cancel button whose null listener means pressing it just closes the
     * dialog; there is no title or positive button.
     */
    public static AlertDialog createCancelableDialog(Context context, int messageResId) {
        return new MaterialAlertDialogBuilder(context)
                .setMessage(messageResId)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Offers positive and neutral buttons but no negative one, so dismissing needs one of these or
     * the back action.
     */
    public static AlertDialog createDialogWithNeutralButton(Context context, int titleResId, int positiveButtonResId,
                                                            DialogInterface.OnClickListener positiveButtonListener,
                                                            int neutralButtonResId, DialogInterface.OnClickListener neutralButtonListener) {
        return new MaterialAlertDialogBuilder(context)
                .setTitle(titleResId)
                .setPositiveButton(positiveButtonResId, positiveButtonListener)
                .setNeutralButton(neutralButtonResId, neutralButtonListener)
                .create();
    }
}
