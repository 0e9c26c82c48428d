/*
 * Draws strokes by stamping the brush tip into a working bitmap; draw then copies that bitmap onto
 * the target canvas at the origin. setBitmap and setBrush must both be called before addPoints.
 */
package bitmapbrush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.daldario.coloring.club.view.coloring.PointBuffer;

import brush.Brush;
import brush.BrushRenderer;

/**
 * ブラシのチップを作業用ビットマップの各点にスタンプする
 */
public class BitmapRenderer implements BrushRenderer {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    private BitmapBrush brush;
    private Bitmap bitmap;
    private Canvas canvas;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
    }

    @Override
    public void setBrush(Brush brush) {
        // Requires a BitmapBrush; any other Brush throws ClassCastException here.
        this.brush = (BitmapBrush) brush;
        // チップの形をブラシの色で塗る
        paint.setColorFilter(new PorterDuffColorFilter(brush.getColor(), PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void addPoints(PointBuffer points) {
        if (points.getAction() == MotionEvent.ACTION_DOWN) {
            // 新しい線は空の作業用ビットマップから始める
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        // The tip is scaled into a square the size of the brush, centred on the point. Size 20 at
        // (100, 50) gives the rect from 90, 40 to 110, 60.
        float half = brush.getSize() / 2f;
        // The points array holds x, y pairs; the length - 1 bound means an odd length leaves its
        // last lone value unused.
        for (int i = 0; i < points.getLength() - 1; i += 2) {
            float x = points.points[i];
            float y = points.points[i + 1];
            dst.set(x - half, y - half, x + half, y + half);
            canvas.drawBitmap(brush.getTip(), null, dst, paint);
        }
    }

    @Override
    public void draw(Canvas target) {
        target.drawBitmap(bitmap, 0, 0, null);
    }
}
