/*
 * Records every touch gesture into a single Path and draws it with one fixed paint: black, 12 px
 * wide, with round joins and caps. Each finger-down starts a new contour in the same path, so
 * strokes build up until reset clears them all, and drawStrokes lets another canvas get the same
 * path.
 */
package com.daldario.coloring.club.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lies over the page in paint mode and keeps the finger strokes, in view coordinates, until the
 * paint tool merges them into the page or drops them.
 */
public class CustomPaintView extends View {

    private final Path strokes = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(12f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down must return true, or the view gets no later move or up events; any other action is
        // left unhandled and causes no redraw.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokes.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                strokes.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    /**
     * The path is in this view's coordinates, so the given canvas must already map them onto its
     * target.
     */
    public void drawStrokes(Canvas canvas) {
        canvas.drawPath(strokes, paint);
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    public void reset() {
        strokes.reset();
        invalidate();
    }
}
