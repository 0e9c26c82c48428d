package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Makes the app's modal progress dialogs: a spinner with a message that the user cannot cancel.
 */
public class DialogFactory {

    public static Dialog createProgressDialog(Context context, int messageRes) {
        return createProgressDialog(context, context.getString(messageRes));
    }

    public static Dialog createProgressDialog(Context context, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Back and outside touches don't close it, so the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Same as createProgressDialog with a string resource.
     */
    public static Dialog create(Activity activity, int messageRes) {
        return createProgressDialog(activity, messageRes);
    }
}
