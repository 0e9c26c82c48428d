/*
 * Checks that the sticker's text shrinks to fit a 300 x 600 view and that its lines stack
 * downward. draw() measures, lays out and draws the view onto a canvas that records the baseline
 * of each filled drawText call, so a test sees one y value per drawn line.
 */
package com.daldario.coloring.club.edit.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The text view that fits its lines to its size. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewStickerTest {

    /** Draws the view at 300 x 600 and returns the baselines of the fill pass, line by line. */
    private static List<Float> draw(TextViewSticker view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 600);
        List<Float> baselines = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(@NonNull String text, float x, float y, @NonNull Paint paint) {
                // Only FILL calls are kept, so a line that is also drawn with other paint styles
                // is still counted once.
                if (paint.getStyle() == Paint.Style.FILL) {
                    baselines.add(y);
                }
                super.drawText(text, x, y, paint);
            }
        });
        return baselines;
    }

    @Test
    public void wideTextShrinksFromTheDefaultSizeAndLinesStackDownward() {
        TextViewSticker view = new TextViewSticker(RuntimeEnvironment.getApplication(), null);
        view.setText("a line far wider than the view");
        draw(view);
        // The long single line does not fit at the default size, and the test expects the size to
        // end 4 below it.
        assertEquals(TextViewSticker.DEFAULT_TEXT_SIZE - 4, view.getFontSize());

        // The short last line still goes below the others.
        view.setText("Ab\nAb\n.");
        List<Float> baselines = draw(view);
        assertEquals(3, baselines.size());
        // Baselines must rise strictly, even for the short last line ".".
        assertTrue(baselines.get(0) < baselines.get(1));
        assertTrue(baselines.get(1) < baselines.get(2));

        // The text holds only line breaks, so no line is drawn at all.
        view.setText("\n\n");
        assertTrue(draw(view).isEmpty());
    }
}
