/*
 * Builds one stroke as a polyline Path from buffers of x,y pairs and draws it with the brush's
 * colour and width. setBrush sets the paint and must run before draw. A buffer whose action is
 * ACTION_DOWN starts a new path, and later buffers extend it.
 */
package pathbrush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.daldario.coloring.club.view.coloring.PointBuffer;

import brush.Brush;
import brush.BrushRenderer;

/**
 * 点を結んだPathをブラシの太さと色で描く
 */
public class PathRenderer implements BrushRenderer {

    public final Path path = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PathRenderer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void setBrush(Brush brush) {
        paint.setColor(brush.getColor());
        // The stroke width is the brush size in canvas units.
        paint.setStrokeWidth(brush.getSize());
        // 消しゴムは描いた所の画素を消す
        paint.setXfermode(brush instanceof EraserBrush
                ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    @Override
    public void addPoints(PointBuffer points) {
        int i = 0;
        if (points.getAction() == MotionEvent.ACTION_DOWN) {
            // 新しい線を始める
            path.reset();
            // A down buffer without one full pair leaves the path empty.
            if (points.getLength() < 2) return;
            path.moveTo(points.points[0], points.points[1]);
            i = 2;
        }
        // The stop at length - 1 keeps only whole pairs. For a down buffer of length 6: moveTo(p0,
        // p1), then lineTo(p2, p3) and lineTo(p4, p5).
        for (; i < points.getLength() - 1; i += 2) {
            path.lineTo(points.points[i], points.points[i + 1]);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
