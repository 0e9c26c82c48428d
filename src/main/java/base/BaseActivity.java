package base;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;

import dialog.LoadingDialog;
import dialogs.DialogFactory;

/**
 * The base of the app's screens: the app bar they show and their progress dialog.
 */
public class BaseActivity extends AppCompatActivity {

    protected AppBarLayout appBarLayout;

    /**
     * Builds the dialog through DialogFactory; this call alone does not show it.
     */
    public static Dialog createLoadingDialog(Activity activity, int messageRes) {
        return DialogFactory.createProgressDialog(activity, messageRes);
    }

    public static void showProgress(String text, Activity activity) {
        LoadingDialog.show(activity, text);
    }

    /**
     * Takes no activity, because the dialog is closed through LoadingDialog alone.
     */
    public static void hideProgress() {
        LoadingDialog.dismiss(null);
    }
}
