/*
 * Feeds touch events straight into ColoringCanvas with one brush and records what its stroke
 * listener receives. canvas() builds a 100 x 100 canvas whose settings always pick brush 1, the
 * brush under test. The listener writes into got: the bitmap or path at index 0, the paint at 1
 * and the bounds at 2. Bitmap and path brushes report a patch or a path once the stroke ends on
 * ACTION_UP. The eraser is checked mid-stroke through draw().
 */
package com.daldario.coloring.club.view.coloring;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import bitmapbrush.BitmapBrush;
import brush.Brush;
import pathbrush.EraserBrush;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringCanvasTest {

    /**
     * Overwritten on each listener call, so it holds only the latest result; the bitmap callback
     * leaves index 1 unset.
     */
    private final Object[] got = new Object[3];

    private ColoringCanvas canvas(Brush brush) {
        ColoringCanvas canvas = new ColoringCanvas(new brush.BrushProvider() {
            @Override public Settings getSettings() { return () -> 1; }
            @Override public Brush getBrush(int index) { return index == 1 ? brush : null; }
        });
        canvas.initBitmap(100, 100);
        canvas.setListener(new ColoringCanvas.StrokeListener() {
            @Override public void onBitmapReady(Bitmap bitmap, Rect bounds) { got[0] = bitmap; got[2] = bounds; }
            @Override public void onPathReady(Path path, Paint paint, Rect bounds) {
                got[0] = path; got[1] = paint; got[2] = bounds;
            }
        });
        return canvas;
    }

    private static void touch(ColoringCanvas canvas, int... actionXs) {
        for (int i = 0; i < actionXs.length; i += 2) {
            // Values come in pairs of action and x. Both y and the event times are 0, so every
            // stroke runs along the top edge.
            canvas.onTouch(MotionEvent.obtain(0, 0, actionXs[i], actionXs[i + 1], 0, 0));
        }
    }

    /**
     * Down at x 20, a move to 40, and up at 60.
     */
    private static int[] stroke() {
        return new int[] {MotionEvent.ACTION_DOWN, 20, MotionEvent.ACTION_MOVE, 40, MotionEvent.ACTION_UP, 60};
    }

    @Test
    public void bitmapBrushStrokeSendsTheChangedPatch() {
        Bitmap tip = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        tip.eraseColor(Color.WHITE);
        ColoringCanvas canvas = canvas(new BitmapBrush(tip, 10, 2, Color.RED));
        touch(canvas, stroke());

        assertFalse(canvas.isDrawing());
        // The bounds run from 15 to 55, which is 5 past the path's ends at x 20 and 50 for the
        // size-10 brush. The path stops at 50, short of the up point at 60, as the path test's box
        // also shows.
        assertEquals(new Rect(15, 0, 55, 10), got[2]);
        Bitmap patch = (Bitmap) got[0];
        assertEquals(40, patch.getWidth());
        assertEquals(10, patch.getHeight());
        // Patch coordinates start at the bounds' corner, so (20, 2) is canvas point (35, 2).
        assertEquals(Color.RED, patch.getPixel(20, 2));
    }

    @Test
    public void pathBrushStrokeSendsThePath() {
        touch(canvas(new Brush(6, 2, Color.BLUE)), stroke());

        // Here the horizontal margin is 3, half of the width 6: 20 - 3 = 17 and 50 + 3 = 53.
        assertEquals(new Rect(17, 0, 53, 6), got[2]);
        RectF box = new RectF();
        ((Path) got[0]).computeBounds(box, true);
        assertEquals(new RectF(20, 0, 50, 0), box);
        assertEquals(Color.BLUE, ((Paint) got[1]).getColor());
        assertEquals(6f, ((Paint) got[1]).getStrokeWidth(), 0f);
    }

    @Test
    public void eraserDrawsThroughItsWorkBitmap() {
        ColoringCanvas canvas = canvas(new EraserBrush(10, 2));
        // There is no ACTION_UP, so the eraser stroke is still open when draw() runs.
        touch(canvas, MotionEvent.ACTION_DOWN, 20, MotionEvent.ACTION_MOVE, 60, MotionEvent.ACTION_MOVE, 80);
        Bitmap cache = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        cache.eraseColor(Color.RED);
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(screen), cache);

        // The erased line shows as transparent on screen while the cache keeps its red. This shows
        // the erasing happens in the eraser's own bitmap, not in the cache passed in.
        assertEquals(Color.TRANSPARENT, screen.getPixel(40, 2));
        assertEquals(Color.RED, screen.getPixel(40, 60));
        assertEquals(Color.RED, cache.getPixel(40, 2));
    }
}
