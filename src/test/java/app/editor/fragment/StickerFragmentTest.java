/*
 * Runs the editor's sticker mode under Robolectric with native graphics. Setup writes a small JSON
 * database to a temporary file, points the "coloring.database" property at it and builds the
 * editor. It then registers an image loader that answers sticker requests with SVG squares and
 * opens sticker mode. The tests tap list rows, dispatch touches and inspect the page bitmap. await
 * polls because placed stickers and the applied page arrive asynchronously.
 */
package app.editor.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.ObjectKey;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.SubscriptionActivity;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;
import com.daldario.coloring.club.edit.view.BitmapSticker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's sticker mode, opened from the menu over a blank page, with its own small database. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerFragmentTest {

    /**
     * The database file is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ColoringPageEditorActivity editor;
    private StickerFragment fragment;

    @Before
    public void openStickerMode() throws Exception {
        // "s00" comes first from the database but is not free; s01..s12 are free.
        StringBuilder items = new StringBuilder("\"s00\": {\"categoryid\": \"cute\", \"filename\": \"paid.svg\", \"isactive\": 1, \"isfree\": 0}");
        // Adds s01 to s12; for i = 3 this gives "s03" with file "free3.svg". That makes 13 items,
        // all in "cute".
        for (int i = 1; i <= 12; i++) {
            items.append(String.format(",\"s%02d\": {\"categoryid\": \"cute\", \"filename\": \"free%d.svg\", \"isactive\": 1, \"isfree\": 1}", i, i));
        }
        File db = folder.newFile("database.json");
        // "animals" is not a sticker category and "old" is inactive, so only "cute" should be
        // listed.
        Files.write(db.toPath(), ("{\"category\": {"
                + "\"animals\": {\"id\": \"animals\", \"name\": \"animals\", \"isactive\": 1, \"issticker\": false},"
                + "\"cute\": {\"id\": \"cute\", \"name\": \"cute\", \"path\": \"cute\", \"isactive\": 1, \"issticker\": true},"
                + "\"old\": {\"id\": \"old\", \"name\": \"old\", \"isactive\": 0, \"issticker\": true}},"
                + "\"items\": {" + items + "}}").getBytes());
        System.setProperty("coloring.database", db.getAbsolutePath());

        editor = Robolectric.buildActivity(ColoringPageEditorActivity.class).setup().get();
        // Prepended so that this loader is asked before Glide's default String loaders.
        Glide.get(editor).getRegistry().prepend(String.class, InputStream.class, new SvgServer());
        // Lets posted main-thread work finish before the sticker button is clicked.
        idle();
        editor.findViewById(R.id.btn_stickers).performClick();
        idle();
        fragment = editor.stickersFragment;
    }

    @After
    public void tearDown() {
        // Resets Glide so the registered loader does not carry into the next test.
        Glide.tearDown();
        System.clearProperty("coloring.database");
    }

    private static void idle() {
        // Runs main-looper tasks that fall due within the next 50 ms of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 20 ms sleep and an idle, about 4 s in all. The assert below then
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tap(RecyclerView list, int position, int viewId) {
        // Scrolling first gets the row bound; findViewHolderForAdapterPosition returns null for a
        // row that is not laid out.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        idle();
    }

    /** Opens the one sticker category and taps the sticker at the position. */
    private void tapSticker(int position) {
        // Row 0 is "cute", the only category listed.
        tap(fragment.typeList, 0, R.id.icon);
        tap(fragment.stickerList, position, R.id.img);
    }

    private BitmapSticker placed() throws InterruptedException {
        // Waits until exactly one sticker is held, then returns it.
        await(() -> fragment.stickerView.getBank().size() == 1);
        return fragment.stickerView.getBank().values().iterator().next();
    }

    @Test
    public void listsOnlyActiveStickerCategories() {
        assertEquals(1, fragment.typeList.getAdapter().getItemCount());
        assertEquals("cute", fragment.categories.get(0).getId());
    }

    @Test
    public void nonMemberLockedStickerOpensSubscriptionsFirstIsFreePlacedAndDraggable() throws Exception {
        // The free items come first, so position 12 is the paid one. Tapping it should start the
        // subscription screen and place nothing.
        tapSticker(12);
        assertEquals(13, fragment.stickerList.getAdapter().getItemCount());
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fragment.stickerView.getBank().isEmpty());

        // Position 0 is free, so it is placed, and the pixel at the centre of its 100x100 bitmap
        // is red.
        tap(fragment.stickerList, 0, R.id.img);
        BitmapSticker sticker = placed();
        // Free stickers are red, the paid one blue: the free ones come first.
        assertEquals(Color.RED, sticker.bitmap.getPixel(50, 50));

        // Maps the bitmap's centre through the sticker's matrix into view coordinates, so the
        // touch lands on the sticker.
        float[] center = {50, 50};
        sticker.matrix.mapPoints(center);
        long t = SystemClock.uptimeMillis();
        // One finger goes down, moves by (40, 30) and lifts. The bitmap centre must then map to a
        // point shifted by the same amount, within 0.5.
        fragment.stickerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, center[0], center[1], 0));
        fragment.stickerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, center[0] + 40, center[1] + 30, 0));
        fragment.stickerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, center[0] + 40, center[1] + 30, 0));
        float[] moved = {50, 50};
        sticker.matrix.mapPoints(moved);
        assertEquals(center[0] + 40, moved[0], 0.5f);
        assertEquals(center[1] + 30, moved[1], 0.5f);
    }

    @Test
    public void applyDrawsPlacedStickerIntoPage() throws Exception {
        // Kept so that replacing the page can be detected by identity.
        Bitmap blank = editor.getPageBitmap();
        tapSticker(0);
        float[] point = {50, 50};
        placed().matrix.mapPoints(point);
        // Maps the sticker's centre into page pixels through the inverse of the image's matrix, as
        // PaintFragment.apply maps its strokes.
        Matrix toPage = new Matrix();
        editor.mainImage.getImageViewMatrix().invert(toPage);
        toPage.mapPoints(point);

        editor.findViewById(R.id.apply).performClick();
        // Waits until the page bitmap is a new object.
        await(() -> editor.getPageBitmap() != blank);
        Bitmap page = editor.getPageBitmap();
        assertNotSame(blank, page);
        // The pixel under the sticker's centre is red, while a corner away from the sticker stays
        // white.
        assertEquals(Color.RED, page.getPixel((int) point[0], (int) point[1]));
        assertEquals(Color.WHITE, page.getPixel(5, 5));
        assertTrue(fragment.stickerView.getBank().isEmpty());
    }

    @Test
    public void backOutOfStickersAppliesOnceAndShowsTheMainBanner() throws Exception {
        Bitmap blank = editor.getPageBitmap();
        tapSticker(0);
        placed();
        // Two back presses, then the positive button of the last dialog shown confirms the change.
        editor.onBackPressed();
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> editor.getPageBitmap() != blank);

        // Sticker mode is left: edit mode 0 and the first banner shown.
        assertEquals(0, editor.editMode);
        assertEquals(0, editor.bannerFlipper.getDisplayedChild());
        assertTrue(fragment.stickerView.getBank().isEmpty());
    }

    /** Answers the sticker addresses with a 100x100 SVG square: red for free files, blue otherwise. */
    private static class SvgServer implements ModelLoaderFactory<String, InputStream>, ModelLoader<String, InputStream> {

        @NonNull
        @Override
        public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
            // The factory is also the loader, so build returns itself.
            return this;
        }

        @Override
        public void teardown() {
        }

        @Override
        public boolean handles(@NonNull String model) {
            // Only addresses under the sticker host prefix are answered; other strings go to the
            // other loaders.
            return model.startsWith("https://cdn.stickers.example/");
        }

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
            // The fill is red when the address contains "/free", as for free3.svg, and blue for
            // any other file, such as paid.svg.
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\"><rect width=\"100\" height=\"100\" fill=\""
                    + (model.contains("/free") ? "#ff0000" : "#0000ff") + "\"/></svg>";
            // Keyed by the address, so each sticker is cached separately.
            return new LoadData<>(new ObjectKey(model), new DataFetcher<InputStream>() {
                @Override
                public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
                    // Returns a new in-memory stream on each call, so there is nothing to close or
                    // cancel.
                    callback.onDataReady(new ByteArrayInputStream(svg.getBytes()));
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @NonNull
                @Override
                public Class<InputStream> getDataClass() {
                    return InputStream.class;
                }

                @NonNull
                @Override
                public DataSource getDataSource() {
                    // Reports the bytes as local data, not remote.
                    return DataSource.LOCAL;
                }
            });
        }
    }
}
