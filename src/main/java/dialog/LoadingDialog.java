package dialog;

import android.app.Activity;
import android.app.Dialog;

import dialogs.DialogFactory;

/**
 * The one progress dialog shown over an activity while a long task runs.
 */
public class LoadingDialog {

    /**
     * Only one dialog at a time. show closes any earlier one first.
     */
    private static Dialog current;

    public static void show(Activity activity, CharSequence message) {
        dismiss(activity);
        // A null message falls back to the loading string.
        current = DialogFactory.createProgressDialog(activity, message != null ? message : activity.getText(com.daldario.coloring.club.R.string.loading));
        current.show();
    }

    public static void dismiss(Activity activity) {
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        current = null;
    }
}
