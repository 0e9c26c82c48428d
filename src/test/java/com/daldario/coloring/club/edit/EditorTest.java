/*
 * Drives the page editor through Robolectric with native graphics, so bitmaps hold real pixels.
 * Setup makes AsyncTask work run inline, clears the static selected image and builds a fresh
 * editor on a blank page. paintStroke() is the shared edit: it enters paint mode, draws one stroke
 * and applies it. Tests then save, undo, go back or load, and check the page bitmap, the activity
 * result, dialogs and toasts. They install MediaStoreStandIn or WebStandIn where a save or a web
 * load needs one.
 */
package com.daldario.coloring.club.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.daldario.coloring.club.MediaStoreStandIn;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.SubscriptionActivity;
import com.daldario.coloring.club.WebStandIn;

import model.CustomPageItem;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page editor opened with no extras, as the main screen's Create button opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    private ColoringPageEditorActivity editor;

    @Before
    public void openBlankPage() {
        // With the executor replaced by a direct call, AsyncTask work runs on the calling thread,
        // so its results are in place once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The field is static, so a value left by an earlier test would make the editor open that
        // image instead of a blank page.
        ColoringPageEditorActivity.selectedImageUri = null;
        editor = Robolectric.buildActivity(ColoringPageEditorActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Paint mode from the menu, a stroke on the paint view, then Apply. */
    private Bitmap paintStroke() {
        editor.findViewById(R.id.btn_paint).performClick();
        idle();
        // Paint mode is mode 3; Apply must bring the editor back to mode 0.
        assertEquals(3, editor.editMode);
        long t = SystemClock.uptimeMillis();
        // One stroke from (20, 20) to (120, 140), sent as down, move and up with event times 10 ms
        // apart.
        editor.paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        editor.paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 140, 0));
        editor.paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 140, 0));
        editor.findViewById(R.id.apply).performClick();
        idle();
        assertEquals(0, editor.editMode);
        return editor.getPageBitmap();
    }

    @Test
    public void showsWhiteLetterPage() {
        Bitmap page = editor.getPageBitmap();
        assertEquals(2550, page.getWidth());
        assertEquals(3300, page.getHeight());
        // The center of the page, half of each side.
        assertEquals(Color.WHITE, page.getPixel(1275, 1650));
        assertSame(page, ((FastBitmapDrawable) editor.mainImage.getDrawable()).getBitmap());
    }

    @Test
    public void appliedStrokeChangesPageAndUndoRedoSwapIt() {
        Bitmap blank = editor.getPageBitmap();
        Bitmap painted = paintStroke();
        assertNotSame(blank, painted);
        assertFalse(painted.sameAs(blank));

        editor.findViewById(R.id.undo_btn).performClick();
        // Undo and redo hand back the very same bitmap objects, so the history keeps references to
        // whole pages.
        assertSame(blank, editor.getPageBitmap());
        editor.findViewById(R.id.redo_btn).performClick();
        assertSame(painted, editor.getPageBitmap());
    }

    @Test
    public void saveAfterEditInsertsCustomPageAndReturnsOk() {
        // Registers the media provider before saving, so the insert has a provider to reach.
        MediaStoreStandIn.install();
        paintStroke();
        editor.findViewById(R.id.save_btn).performClick();
        idle();

        List<CustomPageItem> pages = MyApplication.getCustomPages(editor);
        assertEquals(1, pages.size());
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result's output_path must equal the URI of the page that the save added.
        assertEquals(pages.get(0).getUri(), shadowOf(editor).getResultIntent().getStringExtra("output_path"));
    }

    @Test
    public void failedSaveKeepsTheEditorOpenAndSaysSo() {
        editor.isFromCustom = true;
        // A custom page whose URI points into a folder that does not exist, so the save is
        // expected to fail.
        ColoringPageEditorActivity.selectedImageUri = "file:///no-such-folder/page.png";
        paintStroke();
        editor.findViewById(R.id.save_btn).performClick();
        idle();

        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.saveFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithUnsavedEditAsksAndDiscardLeavesWithoutSaving() {
        paintStroke();
        editor.findViewById(R.id.back_btn).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(editor.getString(R.string.unsaved_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(editor.isFinishing());
        // Discarding must leave without any insert through the content resolver.
        assertTrue(shadowOf(editor.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void loadFromUrlAsNonMemberOpensSubscriptionsAndLoadsNothing() {
        Bitmap blank = editor.getPageBitmap();
        // For a non-member, the load is expected to open the plans screen and leave both the page
        // and the selected URI untouched.
        editor.loadFromUrl("https://images.example/backgrounds/hills.png");
        idle();

        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertNull(ColoringPageEditorActivity.selectedImageUri);
        assertSame(blank, editor.getPageBitmap());
    }

    @Test
    public void notificationKeyIsPresignedAndLoadedFromTheBucket() {
        // Installed before the second editor is built, so Glide answers that editor's web requests
        // from local files.
        WebStandIn.install(editor);
        ColoringPageEditorActivity.selectedImageUri = null;
        Intent intent = new Intent().putExtra("selected_image_uri", "pages/fish.svg").putExtra("from_notification", true);
        ColoringPageEditorActivity fromNotification = Robolectric.buildActivity(ColoringPageEditorActivity.class, intent).setup().get();
        // Loading runs on Glide's threads, so the loop polls up to 50 times, 100 ms apart, until
        // the page reaches the expected 400-pixel width.
        for (int i = 0; i < 50 && fromNotification.getPageBitmap().getWidth() != 400; i++) {
            idle();
            SystemClock.sleep(100);
        }
        // Torn down before the assertion, so Glide's shared instance is released even when the
        // assertion fails.
        Glide.tearDown();
        assertEquals(400, fromNotification.getPageBitmap().getWidth());
    }

    @Test
    public void deepLinkResolvesToTheEditor() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/open?selected_image_uri=https://images.example/animals/cat.svg"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution goes through the manifest's intent filters, so this checks that a browsable
        // VIEW link reaches the editor.
        assertEquals(ColoringPageEditorActivity.class.getName(), editor.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }
}
