package util;

import android.content.Context;

/**
 * The app's dialogs: settings, delete and PDF choices for a page, and the editor's saving,
 * unsaved-changes and membership dialogs. It keeps the dialog it shows so that dismiss() closes it.
 */
public class EditorDialogHelper {

    private final Context context;

    public EditorDialogHelper(Context context) {
        this.context = context;
    }
}
