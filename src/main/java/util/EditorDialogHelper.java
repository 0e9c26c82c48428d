package util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.daldario.coloring.club.MainActivity;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.SubscriptionActivity;

/**
 * The app's dialogs: settings, delete and PDF choices for a page, and the editor's saving,
 * unsaved-changes and membership dialogs. It keeps the dialog it shows so that dismiss() closes it.
 */
public class EditorDialogHelper {

    private final Context context;
    /**
     * The one dialog this helper shows; each show dismisses the previous one first.
     */
    private Dialog dialog;

    public EditorDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Asks whether to delete a page; the listeners run on the buttons' clicks and dismiss() closes it.
     */
    public void showDeleteDialog(View.OnClickListener onDelete, View.OnClickListener onCancel, Context context) {
        // The dialog is built from the context argument, not the constructor's.
        showChoice(context, R.string.delete_page_title, R.string.delete_page_message,
                R.string.delete_page, onDelete, R.string.cancel, onCancel);
    }

    /**
     * Asks for the PDF layout of a page: the full page or a card.
     */
    public void showPdfDialog(View.OnClickListener onFullPage, View.OnClickListener onCard, Context context) {
        showChoice(context, R.string.pdf_title, R.string.pdf_message,
                R.string.pdf_full_page, onFullPage, R.string.pdf_card, onCard);
    }

    /**
     * The settings: clear the image cache, delete the colored pages or delete the custom pages.
     */
    public void showSettings(MainActivity activity) {
        // Only one helper dialog is open at a time.
        dismiss();
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings)
                .setItems(R.array.settings_actions, (d, which) -> {
                    // which is the index in settings_actions: 0 clears the cache, 1 deletes
                    // colored pages, any other index the custom pages.
                    if (which == 0) {
                        MyApplication.clearCache(activity);
                    } else if (which == 1) {
                        MyApplication.deleteColoredPages(activity);
                        // Refreshed after deleting so the tab no longer lists the removed pages.
                        activity.refreshMyPagesTab();
                    } else {
                        MyApplication.deleteCustomPages(activity);
                        activity.refreshCustomTab();
                    }
                })
                .create();
        dialog = alert;
        alert.show();
    }

    /**
     * Asks whether to save the page before leaving the editor.
     */
    public void showUnsavedChangesDialog(View.OnClickListener onSave, View.OnClickListener onDiscard, Context context) {
        showChoice(context, R.string.unsaved_title, R.string.unsaved_message,
                R.string.save, onSave, R.string.discard, onDiscard);
    }

    /**
     * Asks whether to apply an editor tool's changes to the page before leaving the tool.
     */
    public void showSaveDialog(View.OnClickListener onSave, View.OnClickListener onDiscard, Context context) {
        showChoice(context, R.string.apply_changes_title, R.string.apply_changes_message,
                R.string.apply, onSave, R.string.discard, onDiscard);
    }

    /**
     * Closes the unsaved-changes dialog for the save: onDismissed runs once it is gone, and the
     * save shows its own progress.
     */
    public void showSavingDialog(DialogInterface.OnDismissListener onDismissed) {
        if (dialog != null && dialog.isShowing()) {
            // Set before dismiss so this dismissal triggers it.
            dialog.setOnDismissListener(onDismissed);
            dialog.dismiss();
            // Cleared so a later dismiss() leaves the closed dialog alone.
            dialog = null;
        } else {
            // Runs at once when nothing is showing; dialog may be null here.
            onDismissed.onDismiss(dialog);
        }
    }

    public void dismissDialog() {
        dismiss();
    }

    /**
     * Offers the membership; its button opens the subscription screen.
     */
    public void showMembershipOffer(Activity activity) {
        dismiss();
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle(R.string.sub_title)
                .setMessage(R.string.membership_message)
                .setPositiveButton(R.string.membership_open,
                        (d, which) -> activity.startActivity(new Intent(activity, SubscriptionActivity.class)))
                .setNegativeButton(R.string.later, null)
                .create();
        dialog = alert;
        alert.show();
    }

    private void showChoice(Context context, int title, int message, int positiveText,
                            View.OnClickListener positive, int negativeText, View.OnClickListener negative) {
        dismiss();
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, null)
                .create();
        dialog = alert;
        alert.show();
        // Setting the button's own listener replaces the dialog's handler, so a click does not
        // close the dialog and the caller calls dismiss(). Must follow show().
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(positive);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(negative);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when not showing, so no stale dialog is kept.
        dialog = null;
    }
}
