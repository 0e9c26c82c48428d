/*
 * Robolectric tests of the category grid and the coloring screen at a fixed screen size. The grid
 * test writes a small JSON database, points coloring.database at it, and checks which items show
 * and where a free or locked tap leads. openColoring saves the page image, a white page with a
 * black square outline, to a temporary file and opens ColoringActivity on it. loaded then polls
 * until the zoomable view has a bitmap. The remaining tests tap a fill, drive a two-finger pinch
 * through touchState, and save the colored page. Glide is torn down before each test and the
 * database property is cleared after it, since both outlive a single test.
 */
package com.daldario.coloring.club;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;


import uk.co.senab.photoview.ZoomableImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringTest {

    /**
     * Each test gets its own folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Glide is static: one built by an earlier class gives decoded pages that class's (mdpi) density. */
    @Before
    public void freshGlide() {
        Glide.tearDown();
    }

    @After
    public void noDatabase() {
        // Only the grid test sets the property, but it is cleared after every test so that later
        // tests use their default database.
        System.clearProperty("coloring.database");
    }

    /** A white page with a black square outline from 20 to 79. */
    private static Bitmap page() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The default Paint colour is black, so the outline is black on white.
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // A 2-pixel stroke centred on the rectangle's edges keeps column 20 black, which the fill
        // test relies on.
        paint.setStrokeWidth(2);
        new Canvas(bitmap).drawRect(20, 20, 79, 79, paint);
        return bitmap;
    }

    @Test
    public void gridOpensFreePageAndSendsLockedOneToSubscriptions() throws Exception {
        File db = folder.newFile("db.json");
        // Only active items of the requested category are listed. a3 is inactive and f1 is in
        // flowers, so the grid shows a1 and a2: a free cat and a locked dog.
        Files.write(db.toPath(), ("{\"items\": {"
                + "\"a1\": {\"categoryid\": \"animals\", \"filename\": \"cat.svg\", \"isactive\": 1, \"isfree\": 1},"
                + "\"a2\": {\"categoryid\": \"animals\", \"filename\": \"dog.svg\", \"isactive\": 1, \"isfree\": 0},"
                + "\"a3\": {\"categoryid\": \"animals\", \"filename\": \"owl.svg\", \"isactive\": 0, \"isfree\": 1},"
                + "\"f1\": {\"categoryid\": \"flowers\", \"filename\": \"rose.svg\", \"isactive\": 1, \"isfree\": 1}}}").getBytes());
        System.setProperty("coloring.database", db.getAbsolutePath());
        Intent intent = new Intent().putExtra(GridViewActivity.EXTRA_ID, "animals")
                .putExtra(GridViewActivity.EXTRA_NAME, "animals").putExtra(GridViewActivity.EXTRA_PATH, "animals");
        GridViewActivity activity = Robolectric.buildActivity(GridViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        // Two items, so inactive and other-category entries are left out.
        assertEquals(2, grid.getAdapter().getItemCount());

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gridImage).performClick();
        Intent coloring = shadowOf(activity).getNextStartedActivity();
        assertEquals(ColoringActivity.class.getName(), coloring.getComponent().getClassName());
        // The image URL ends with the category path and the file name from the database.
        assertTrue(coloring.getStringExtra("imageurl").endsWith("/animals/cat.svg"));
        // WebStandIn is installed before ColoringActivity is built, so the page URL is served when
        // the activity loads it.
        WebStandIn.install(activity);
        assertEquals(Color.WHITE, loaded(Robolectric.buildActivity(ColoringActivity.class, coloring).setup().get()).getPixel(10, 10));

        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gridImage).performClick();
        // A locked item opens SubscriptionActivity for a result instead of the coloring screen.
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private ColoringActivity openColoring() throws Exception {
        File png = folder.newFile("page.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            page().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // isColored false opens the page as a new, uncoloured page.
        Intent intent = new Intent().putExtra("imageurl", png.getAbsolutePath())
                .putExtra("isColored", false).putExtra("bigpic_user_name", "page.jpg");
        ColoringActivity activity = Robolectric.buildActivity(ColoringActivity.class, intent).setup().get();
        loaded(activity);
        return activity;
    }

    /** The page that the coloring screen shows, once loaded. */
    private static Bitmap loaded(ColoringActivity activity) throws InterruptedException {
        ZoomableImageView view = activity.findViewById(R.id.coloring_image);
        // Loading is asynchronous; this waits at most 50 rounds of 100 ms, idling the looper each
        // round.
        for (int i = 0; i < 50 && view.getBitmap() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNotNull(view.getBitmap());
        return view.getBitmap();
    }

    @Test
    public void tapFillsTheRegionWithThePickedColour() throws Exception {
        ColoringActivity activity = openColoring();
        ZoomableImageView view = activity.findViewById(R.id.coloring_image);
        // color1 is the palette button whose colour the test expects, #A75D5D.
        activity.findViewById(R.id.color1).performClick();

        float[] point = {50, 50};
        // The image may be scaled inside the view, so bitmap point 50, 50 is mapped through the
        // image matrix to view coordinates.
        view.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, point[0], point[1], 0));
        // Advances the clock past the double-tap timeout, so a handler that waits to rule out a
        // second tap has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        int sunset = Color.parseColor("#A75D5D");
        // The fill may finish off the main thread, so the pixel is polled for at most 5 s.
        for (int i = 0; i < 50 && view.getBitmap().getPixel(50, 50) != sunset; i++) {
            Thread.sleep(100);
        }
        assertEquals(sunset, view.getBitmap().getPixel(50, 50));
        // 25, 75 is elsewhere inside the square, so the whole enclosed region is filled. The
        // outline at 20, 50 stays black and 10, 50 outside stays white, so the fill stops at the
        // outline.
        assertEquals(sunset, view.getBitmap().getPixel(25, 75));
        assertEquals(Color.BLACK, view.getBitmap().getPixel(20, 50));
        assertEquals(Color.WHITE, view.getBitmap().getPixel(10, 50));
    }

    @Test
    public void secondFingerStartsAndEndsThePinch() throws Exception {
        ZoomableImageView view = openColoring().findViewById(R.id.coloring_image);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN));
        // The pinch state starts only when a second pointer goes down and clears when it lifts.
        assertEquals(2, view.touchState);
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP));
        assertEquals(0, view.touchState);
    }

    /** The second finger (pointer index 1) going down or up, the first still at 100, 100. */
    private static MotionEvent twoFingers(long downTime, int action) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = 100 + 200 * i;
            coords[i].y = 100 + 200 * i;
        }
        // The action carries pointer index 1 in its index bits. The remaining arguments give two
        // pointers, no meta or button state, a precision of 1, and zero device, edge, source and
        // flags.
        return MotionEvent.obtain(downTime, downTime + 10, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void saveAddsTheColoredPage() throws Exception {
        // Installed before the activity opens, so the save goes to an empty media store and the
        // count is exactly 1.
        MediaStoreStandIn.install();
        ColoringActivity activity = openColoring();
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(1, MyApplication.getColoredPages(activity).size());
        // The toast text confirms that save reported success to the user, not only that it wrote
        // the page.
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }
}
