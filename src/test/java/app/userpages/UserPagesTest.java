/*
 * Robolectric tests of the My pages tab in MainActivity's pager, run against MediaStoreStandIn
 * with RxJava's io scheduler replaced by the trampoline. The save helper writes a black 40 by 80
 * image into a named bucket. The tests then check that each tab's list shows its own bucket and
 * the empty view, that in-row delete and delete after the system consent both reload the shown
 * tab, and that a page saved by the editor opened through create appears in the list. The PDF
 * export is run through ShadowPdfDocument, which draws each sheet into a bitmap that the test
 * inspects for both layouts.
 */
package app.userpages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.daldario.coloring.club.MainActivity;
import com.daldario.coloring.club.MediaStoreStandIn;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.adapters.CachedImageAdapter;
import app.adapters.ColoredPageAdapter;
import export.PageExportTask;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My pages tab: each tab's MediaStore bucket, the empty view, delete, and the PDF export. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UserPagesTest.ShadowPdfDocument.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserPagesTest {

    @Before
    public void setUp() {
        // A fresh media store for each test, so saved pages never leak into the next test's
        // counts.
        MediaStoreStandIn.install();
        // Work scheduled on Schedulers.io() runs at once on the calling thread, so lists load
        // before the next assertion.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Restores RxJava's default schedulers so that other test classes do not inherit the
        // trampoline.
        RxJavaPlugins.reset();
    }

    @Test
    public void eachTabListsItsOwnBucketAndTheEmptyViewShowsWithoutPages() {
        save("ColoredPages");
        save("ColoredPages");
        UserPagesFragment fragment = start();
        // The colored tab is shown first and uses ColoredPageAdapter; the custom tab switches the
        // list to CachedImageAdapter.
        assertTrue(list(fragment).getAdapter() instanceof ColoredPageAdapter);
        assertEquals(2, list(fragment).getAdapter().getItemCount());
        assertFalse(emptyShown(fragment));

        fragment.tabGroup.check(R.id.tab_custom);
        idle();
        assertTrue(list(fragment).getAdapter() instanceof CachedImageAdapter);
        assertEquals(0, list(fragment).getAdapter().getItemCount());
        assertTrue(emptyShown(fragment));

        save("CustomPages");
        // The page is saved after the tab was loaded, and refreshCustomPages reloads the list so
        // that it appears.
        fragment.refreshCustomPages();
        idle();
        assertEquals(1, list(fragment).getAdapter().getItemCount());
        assertFalse(emptyShown(fragment));
    }

    @Test
    public void rowShowsTheSavedPageAndDeleteRemovesIt() throws InterruptedException {
        save("CustomPages");
        UserPagesFragment fragment = start();
        fragment.tabGroup.check(R.id.tab_custom);
        idle();
        RecyclerView list = list(fragment);
        // The list gets a fixed 480 by 800 size and a layout pass; without them it has no view
        // holders and the lookup below returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ImageView image = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image);
        // The thumbnail is loaded off the main thread; this waits at most 50 rounds of 100 ms for
        // it.
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            idle();
            Thread.sleep(100);
        }
        assertNotNull(image.getDrawable());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The media store is checked as well as the list, so the page is really gone and not just
        // hidden.
        assertTrue(MyApplication.getCustomPages(RuntimeEnvironment.getApplication()).isEmpty());
        assertEquals(0, list(fragment).getAdapter().getItemCount());
        assertTrue(emptyShown(fragment));
    }

    @Test
    public void deleteAfterTheUsersConsentReloadsTheShownTab() {
        Uri colored = save("ColoredPages");
        UserPagesFragment fragment = start();
        assertEquals(1, list(fragment).getAdapter().getItemCount());
        // Colored and custom pages use separate launchers, and each one must reload its own tab.
        consentToDelete(fragment, fragment.coloredDeleteLauncher, colored);
        assertEquals(0, list(fragment).getAdapter().getItemCount());

        Uri custom = save("CustomPages");
        fragment.tabGroup.check(R.id.tab_custom);
        idle();
        assertEquals(1, list(fragment).getAdapter().getItemCount());
        consentToDelete(fragment, fragment.customDeleteLauncher, custom);
        assertEquals(0, list(fragment).getAdapter().getItemCount());
    }

    /** The system's consent dialog: the user allows it, the page is deleted and RESULT_OK comes back. */
    private static void consentToDelete(UserPagesFragment fragment, ActivityResultLauncher<IntentSenderRequest> launcher, Uri page) {
        // The launcher needs an IntentSender; an immutable PendingIntent with an empty intent
        // supplies one, and on this SDK the mutability flag is required.
        MainActivity activity = (MainActivity) fragment.requireActivity();
        launcher.launch(new IntentSenderRequest.Builder(
                PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)).build());
        // The page is deleted directly, as the system would after the user allows it, and only
        // then is the result sent.
        activity.getContentResolver().delete(page, null, null);
        // The result is dispatched under the request code that Robolectric recorded for the
        // launch, so the registry routes it to this launcher's callback.
        activity.getActivityResultRegistry().dispatchResult(
                shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, new Intent());
        idle();
    }

    @Test
    public void pageSavedInTheEditorOpenedByCreateShowsInTheCustomTab() {
        UserPagesFragment fragment = start();
        fragment.tabGroup.check(R.id.tab_custom);
        idle();
        MainActivity activity = (MainActivity) fragment.requireActivity();
        activity.findViewById(R.id.create).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        // A new task would cancel the result at once.
        assertEquals(0, editor.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // The page the editor would save is written before its result arrives, so the reload done
        // on RESULT_OK finds it.
        save("CustomPages");
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(1, list(fragment).getAdapter().getItemCount());
    }

    @Test
    public void pdfExportDrawsThePageInBothLayoutsAndWritesItToTheTarget() throws Exception {
        Uri page = save("CustomPages");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two passes, the full page first and then the card layout, with a new target document
        // each time.
        for (boolean card : new boolean[]{false, true}) {
            ContentValues document = new ContentValues();
            document.put(MediaStore.Images.Media.RELATIVE_PATH, "Documents");
            // The target is an empty file entry under Documents in the media store, which the
            // export writes into.
            Uri target = resolver.insert(MediaStore.Files.getContentUri("external"), document);
            Uri[] ready = new Uri[1];
            PageExportTask task = new PageExportTask(page, target,
                    RuntimeEnvironment.getApplication(), (t, uri) -> ready[0] = uri, card);
            // get blocks until the background work finishes; the main looper is idled next, and
            // only then is ready checked.
            task.execute(page).get();
            idle();

            assertEquals(target, ready[0]);
            try (InputStream in = resolver.openInputStream(target)) {
                // The file starts with the header that ShadowPdfDocument writes, so the bytes went
                // to the target Uri.
                assertTrue(new String(ByteStreams.toByteArray(in), StandardCharsets.US_ASCII).startsWith("%PDF-"));
            }
            Bitmap sheet = ShadowPdfDocument.page;
            // 595 and 842 are the A4 width in points, portrait and landscape, so the card sheet is
            // landscape.
            assertEquals(card ? 842 : 595, sheet.getWidth());
            // The card puts the page on the right half only; the full page spans the middle.
            assertEquals(card ? Color.WHITE : Color.BLACK, sheet.getPixel(sheet.getWidth() / 4, sheet.getHeight() / 2));
            // In both layouts the saved black page covers the middle of the right half.
            assertEquals(Color.BLACK, sheet.getPixel(sheet.getWidth() * 3 / 4, sheet.getHeight() / 2));
            // The corner stays white, so neither layout draws the page to the sheet's edge.
            assertEquals(Color.WHITE, sheet.getPixel(10, 10));
        }
    }

    private static Uri save(String bucket) {
        // A solid black image makes any drawn copy of the page easy to find by pixel colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return MyApplication.saveImageUri(bitmap, RuntimeEnvironment.getApplication(), "page.jpg", bucket);
    }

    private static UserPagesFragment start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The fragment comes from the pager adapter, the same instance the activity shows.
        return activity.pagerAdapter.getUserPagesFragment();
    }

    private static RecyclerView list(UserPagesFragment fragment) {
        return fragment.requireView().findViewById(R.id.userpaintlist);
    }

    private static boolean emptyShown(UserPagesFragment fragment) {
        return fragment.requireView().findViewById(R.id.emptylay_paintlist).getVisibility() == View.VISIBLE;
    }

    private static void idle() {
        // Unlike idleFor, idle runs only the tasks due now and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The platform's PDF writer is native code the host lacks: each page is drawn into a bitmap
     * kept in {@link #page}, and the document written is a bare PDF naming the page's size.
     */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {

        /**
         * Static because nativeStartPage is static; it holds the bitmap of the last sheet started,
         * which the test reads after the export.
         */
        static Bitmap page;

        @Implementation
        protected long nativeCreateDocument() {
            // Any handle works here, as the shadow keeps no state per document.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            // The sheet is drawn into a bitmap of the requested size. Its native pointer is passed
            // to Canvas's raster initialiser, and the resulting canvas handle is returned as the
            // page's canvas, so whatever the export draws lands in page.
            page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            long bitmap = ReflectionHelpers.callInstanceMethod(page, "getNativeInstance");
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                    ReflectionHelpers.ClassParameter.from(long.class, bitmap));
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // The chunk buffer goes unused; the output is only a header line, a comment giving the
            // sheet's size, and the end marker.
            out.write(("%PDF-1.4\n% page " + page.getWidth() + " x " + page.getHeight() + "\n%%EOF\n")
                    .getBytes(StandardCharsets.US_ASCII));
        }
    }
}
