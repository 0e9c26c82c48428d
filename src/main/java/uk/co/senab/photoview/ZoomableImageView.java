/*
 * An image view for a coloring screen that shows a bitmap through a Matrix, and supports pinch
 * zoom, clamped panning and taps. One-finger and pinch gestures change the matrix's scale and
 * translation; the touch listener and ScaleListener share zoom, touchState, lastTouch and the
 * maxPan limits that onMeasure first computes. A confirmed single tap is mapped from view to
 * bitmap pixels and, depending on ToolMode, starts an AsyncTask flood fill of the public bitmap or
 * reports the pixel's color. Fills are pushed onto an undo stack, and a new fill resets the redo
 * stack. Points passed to addPoint are joined by black strokes drawn straight into the bitmap.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import drawing.OnDrawLineListener;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ZoomableImageView extends AppCompatImageView {

    /*
     * Size of the view, size of the bitmap and the offsets that center it
     */
    public float viewWidth;
    public float viewHeight;
    /**
     * Pixel size of the last bitmap passed to setImageBitmap, which onMeasure uses to fit the
     * image into the view.
     */
    float imageWidth;
    float imageHeight;
    float offsetX;
    float offsetY;
    /*
     * Pan maximums. (derived in onMeasure)
     */
    float maxPanX;
    /**
     * Largest distance the matrix translation may move left or up; panning keeps each translation
     * within [-maxPan, 0].
     */
    float maxPanY;
    /**
     * Single matrix holding both the fit scale and all later zoom and pan; matrixValues[2] and [5]
     * are its x and y translation.
     */
    Matrix matrix = new Matrix();
    public Bitmap bitmap;
    // 0 = idle, 1 = one-finger drag, 2 = pinch
    public int touchState = 0;
    PointF lastTouch = new PointF();
    PointF downTouch = new PointF();
    /**
     * Zoom is relative to the fitted size, so 1 means the whole image fits and 4 is four times
     * that.
     */
    float minZoom = 1;
    float maxZoom = 4;
    float zoom = 1;
    /**
     * Size of the fitted image on screen at zoom 1; multiplying by zoom gives its current
     * on-screen size.
     */
    float contentWidth;
    float contentHeight;

    private OnStackChangedListener stackListener;
    private ToolMode mode = ToolMode.FILLCOLOR;
    private OnDrawLineListener drawLineListener;
    private OnColorPickListener colorPickListener;
    /**
     * fillColor is the chosen color; currentColor is what the fill task paints with, and floodFill
     * copies fillColor into it first.
     */
    private int fillColor;
    private int currentColor;
    ScaleGestureDetector scaleDetector;
    private FloodFillTask fillTask;
    private GestureDetector gestureDetector;

    private OnRedoUndoListener redoUndoListener;
    private GestureDetector.OnDoubleTapListener doubleTapListener = null;
    private Point lastPoint;

    /**
     * Each fill pushes a ColoringMove holding the old color, new color and start pixel.
     */
    private Stack<ColoringMove> undoStack = new Stack<>();
    private Stack<ColoringMove> redoStack = new Stack<>();

    float[] matrixValues;

    /**
     * Points of the line being drawn; each new point is joined to the one on top.
     */
    private Stack<Point> points = new Stack<>();
    private Stack<Point> redoPoints = new Stack<>();

    /**
     * hasFilled is set once a fill task delivers its bitmap; fillRequested is set on the first
     * fill tap.
     */
    public boolean hasFilled = false;
    public boolean fillRequested = false;

    /**
     * Runs the fill off the UI thread and holds the view weakly so a pending task does not keep
     * the view alive.
     */
    private static class FloodFillTask extends AsyncTask<Integer, Void, Bitmap> {

        private int startX;
        private int startY;

        private WeakReference<ZoomableImageView> viewRef;

        FloodFillTask(ZoomableImageView view, int startX, int startY) {
            this.viewRef = new WeakReference<>(view);
            this.startX = startX;
            this.startY = startY;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Hands the view's own bitmap object to the native fill and returns that same object; it
         * returns null only if reading the bitmap throws, and an exception from the fill itself is
         * logged while the bitmap is still returned.
         */
        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap resultImage;
            try {
                resultImage = viewRef.get().bitmap;
                try {
                    tryFloodFill(resultImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultImage = null;
            }
            return resultImage;
        }

        /**
         * Passes the tap pixel and the view's currentColor as read at run time, so setCurrentColor
         * calls made before the task runs change the paint color.
         */
        private void tryFloodFill(Bitmap bitmap) {
            JniBitmap.floodFill(bitmap, startX, startY, viewRef.get().currentColor, 0);
        }

        /**
         * On the UI thread, sets the filled bitmap back on the view, which also refreshes
         * imageWidth and imageHeight, and reports the undo and redo stack sizes before clearing
         * fillTask.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (viewRef.get() == null) {
                return;
            }
            if (viewRef != null && bitmap != null)  {
                ZoomableImageView view = viewRef.get();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                    view.hasFilled = true;
                }

                OnRedoUndoListener temp = viewRef.get().redoUndoListener;
                if (temp != null) {
                    viewRef.get().redoUndoListener.onStackChanged(viewRef.get().undoStack.size(), viewRef.get().redoStack.size());
                }
            }
            viewRef.get().fillTask = null;
        }
    }

    /**
     * Receives point-stack sizes after each stroke, which is separate from the fill undo and redo
     * counts.
     */
    public interface OnStackChangedListener {
        void onStackChanged(int undoStackSize, int redoStackSize);
    }

    public interface OnRedoUndoListener {
        void onStackChanged(int undoStackSize, int redoStackSize);
    }

    /**
     * Selects what a confirmed single tap does; onSingleTapConfirmed acts on FILLCOLOR and
     * PICKCOLOR.
     */
    public enum ToolMode {
        FILLCOLOR,
        FILLGRADUALCOLOR,
        PICKCOLOR,
        DRAW_LINE
    }


    /**
     * Current on-screen image size, used by mapToBitmap to turn a view offset into a bitmap
     * fraction.
     */
    private float getImageHeight() {
        return contentHeight * zoom;
    }

    private float getImageWidth() {
        return contentWidth * zoom;
    }

    /**
     * Paints a 6-pixel black segment directly into the given bitmap, so the change stays in the
     * bitmap's pixels.
     */
    private void drawLine(Bitmap bitmap, int x0, int y0, int x1, int y1)
    {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6);

        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    /**
     * Clamps both ends into the bitmap, draws, shows the result, and reports success or failure to
     * the line listener.
     */
    private void drawStroke(int x0, int y0, int x1, int y1) {

        try {
            Log.e("draw",x0 + "," + y0 + "," + x1 + "," + y1);
           Bitmap bitmap = this.bitmap;

            // Each coordinate is limited to [0, size-1]; for a 500-pixel-wide bitmap, x1 = 620
            // becomes 499 and x0 = -3 becomes 0.
            if (x0 >= bitmap.getWidth())
                x0 = bitmap.getWidth()-1;
            if (x0 < 0)
                x0 = 0;

            if (y0 >= bitmap.getHeight())
                y0 = bitmap.getHeight()-1;
            if (y0 < 0)
                y0 = 0;

            if (x1 >= bitmap.getWidth())
                x1 = bitmap.getWidth()-1;
            if (x1 < 0)
                x1 = 0;

            if (y1 >= bitmap.getHeight())
                y1 = bitmap.getHeight()-1;
            if (y1 < 0)
                y1 = 0;

            drawLine(bitmap, x0, y0, x1, y1);

            // Wrapping the changed bitmap in a new drawable makes the view redraw the new stroke.
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            setImageDrawable(drawable);

            if (stackListener != null) {
                stackListener.onStackChanged(this.points.size(), this.redoPoints.size());
            }

            if (drawLineListener != null) {
                drawLineListener.onLineDrawn(true, x0,y0,x1,y1);
            }
        }
        catch (Exception e) {
            // On failure the listener gets false along with whatever coordinates were clamped
            // before the exception.
            Log.e("drawline", e.toString());
            if (drawLineListener != null) {
                drawLineListener.onLineDrawn(false, x0,y0,x1,y1);
            }
        }
    }

    /**
     * Maps a view point to bitmap pixels by removing the matrix translation and scaling by bitmap
     * size over on-screen image size.
     */
    private PointF mapToBitmap(float x, float y, boolean clamp) {
        matrix.getValues(matrixValues);

        if (getDrawable() != null) {
            float bitmapWidth = getDrawable().getIntrinsicWidth();
            float bitmapHeight = getDrawable().getIntrinsicHeight();
            // Example: 540-pixel-wide drawable, contentWidth 1080, zoom 1, translation 0; a touch
            // at x = 540 gives 540 * 540 / 1080 = 270, the bitmap's middle column.
            float zeroX = matrixValues[2];
            float zeroY = matrixValues[5];
            float resultX = bitmapWidth * (x - zeroX) / getImageWidth();
            float resultY = bitmapHeight * (y - zeroY) / getImageHeight();

            // Without clamping, taps outside the image give negative or too-large pixels, which
            // later getPixel calls reject with an exception.
            if (clamp) {
                resultX = Math.min(Math.max(resultX, 0), bitmapWidth);
                resultY = Math.min(Math.max(resultY, 0), bitmapHeight);
            }

            return new PointF(resultX, resultY);
        }

        return new PointF(0,0);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public ToolMode getMode() { return  this.mode; }

    /**
     * The first point only starts a line and notifies onLineStarted; each later point draws a
     * stroke from the previous top point before being pushed.
     */
    public void addPoint(int x, int y) {
        this.lastPoint = new Point(x,y);
        if (this.points != null && !this.points.empty()) {
            drawStroke(this.points.peek().x, this.points.peek().y, x, y);
            this.points.push(new Point(x, y));
            if (this.drawLineListener != null) {
                this.drawLineListener.onPointAdded(x,y);
            }
            return;
        }
        this.points.push(new Point(x, y));
        if (this.drawLineListener != null) {
            this.drawLineListener.onLineStarted(x,y);
        }
    }

    /**
     * Starts a fill unless the pixel already has the fill color or is black, so black outlines
     * bound fills and cannot be filled themselves.
     */
    public void floodFill(int x, int y) {
        this.currentColor = fillColor;

        try {
            // getPixel throws on an out-of-range point, which the catch below absorbs, so nothing
            // is pushed for taps outside the bitmap.
            if (this.bitmap != null && bitmap.getPixel(x, y) != this.currentColor && bitmap.getPixel(x, y) != Color.BLACK)
            {
                ColoringMove coloringMove = new ColoringMove();
                coloringMove.oldColor = pixelColorAt(x, y);
                coloringMove.newColor = this.currentColor;
                coloringMove.setStartX(x);
                coloringMove.setStartY(y);
                undoStack.push(coloringMove);

                // Any new fill makes earlier undone moves unreachable by giving redo a fresh empty
                // stack.
                redoStack = new Stack<>();

                if (redoUndoListener != null) {
                    redoUndoListener.onStackChanged(undoStack.size(), redoStack.size());
                }


                    // The undo entry is pushed before the task finishes, so the undo count already
                    // includes a fill still in progress.
                    fillTask = new FloodFillTask(this, x, y);
                    fillTask.execute();


            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits the image into the measured size, centers it, resets zoom to 1 and derives the pan
     * limits.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Example: 1080x1920 view and 540x540 image give scaleX 2 and scaleY about 3.56; the
            // smaller value, 2, fits the width.
            float scaleX = viewWidth / imageWidth;
            float scaleY = viewHeight / imageHeight;
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);

            zoom = 1;

            // Continuing the example: offsetY = (1920 - 1080) / 2 = 420 and offsetX = 0, which
            // centers the image vertically.
            offsetY = (viewHeight - (scale * imageHeight)) / 2;

            offsetX = (viewWidth - (scale * imageWidth)) / 2;

            matrix.postTranslate(offsetX, offsetY);

            // Here contentWidth = 1080 and contentHeight = 1920 - 840 = 1080, the fitted image
            // size.
            contentWidth = viewWidth - (2 * offsetX);
            contentHeight = viewHeight - (2 * offsetY);

            // At zoom 2, maxPanX = 2160 - 1080 - 0 = 1080 and maxPanY = 3840 - 1920 - 1680 = 240.
            maxPanX = (viewWidth * zoom) - viewWidth - (2 * offsetX * zoom);
            maxPanY = (viewHeight * zoom) - viewHeight - ((2 * offsetY * zoom));

            setImageMatrix(matrix);
    }

    /**
     * Returns 0 for black pixels and when the read fails, such as for a point outside the bitmap.
     */
    public int pixelColorAt(int x, int y) {

        int color = 0;
        try {
            Bitmap bitmap = this.bitmap;
            if (bitmap.getPixel(x, y) != Color.BLACK)
                color = this.bitmap.getPixel(x, y);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Reports false with color 0 for a black pixel, a missing bitmap or an out-of-range point;
     * otherwise it reports true with the pixel color.
     */
    public void pickColorAt(int x, int y) {

        int color = 0;
        boolean getColor = false;
        try {
            Bitmap bitmap = this.bitmap;
            if (bitmap.getPixel(x, y) != Color.BLACK) {
                color = bitmap.getPixel(x, y);
                getColor = true;
            }
        } catch (Exception e) {
        }

        if (colorPickListener != null) {
            colorPickListener.onColorPicked(getColor, color);
        }
    }

    /**
     * Integer math keeps the drawable's aspect ratio: 400x300 at width 1080 gives 300 * 1080 / 400
     * = 810.
     */
    public void fitHeightToWidth() {
        final int height = this.getDrawable().getIntrinsicHeight() * this.getMeasuredWidth() / this.getDrawable()
                .getIntrinsicWidth();
        this.setMeasuredDimension(getMeasuredWidth(), height);
    }

    /**
     * Needs MATRIX scale type so the view applies the matrix, which both gesture handlers and
     * onMeasure rewrite.
     */
    public ZoomableImageView(Context context, AttributeSet attr) {
        super(context, attr);
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new TapGestureListener());

        matrix.setTranslate(1, 1);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);



        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event first, so a pinch is scaled and taps are
                // recognized before the raw pan handling below.
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                // Translation is read before this event's changes, and the clamps below compare it
                // against the pan limits.
                matrix.getValues(matrixValues);
                float x = matrixValues[2];
                float y = matrixValues[5];

                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        downTouch.set(lastTouch);
                        touchState = 1;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = 0;
                        float deltaY = 0;

                        // One-finger panning happens only when zoomed in; at zoom 1 a drag leaves
                        // the image still.
                        if (touchState == 2  || (touchState == 1 && zoom > minZoom)) {
                            // If the zoomed image is narrower than the view, only vertical panning
                            // is allowed; the branch below allows only horizontal panning when it
                            // is shorter.
                            if (Math.round(contentWidth * zoom) < viewWidth) {
                                deltaY = curr.y - lastTouch.y;

                                if (y + deltaY > 0) {
                                    deltaY = -y;
                                }
                                else if (y + deltaY < -maxPanY) {
                                    deltaY = -(y + maxPanY);
                                }
                            }
                            else if (Math.round(contentHeight * zoom) < viewHeight) {
                                // The delta is cut so that x + deltaX stays within [-maxPanX, 0];
                                // with x = -100 and a drag of +150, deltaX becomes 100, which
                                // brings x to 0.
                                deltaX = curr.x - lastTouch.x;

                                if (x + deltaX > 0) {
                                    deltaX = -x;
                                }
                                else if (x + deltaX < -maxPanX) {
                                    deltaX = -(x + maxPanX);
                                }
                            }
                            else {
                                deltaX = curr.x - lastTouch.x;
                                deltaY = curr.y - lastTouch.y;

                                if (x + deltaX > 0) {
                                    deltaX = -x;
                                }
                                else if (x + deltaX < -maxPanX) {
                                    deltaX = -(x + maxPanX);
                                }

                                if (y + deltaY > 0) {
                                    deltaY = -y;
                                }
                                else if (y + deltaY < -maxPanY) {
                                    deltaY = -(y + maxPanY);
                                }
                            }
                            // lastTouch is updated only when a pan runs, so the next move measures
                            // from the last applied position.
                            matrix.postTranslate(deltaX, deltaY);
                            lastTouch.set(curr.x, curr.y);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        touchState = 0;
                        // A release within 3 pixels of the down point on both axes counts as a
                        // click.
                        int xDiff = (int) Math.abs(curr.x - downTouch.x);
                        int yDiff = (int) Math.abs(curr.y - downTouch.y);
                        if (xDiff < 3 && yDiff < 3) {
                          performClick();
                        }
                        break;

                    // Lifting any finger of a pinch stops panning until a new down event.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchState = 0;
                        break;

                    // The pinch start becomes the pan reference, so the next move does not jump.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastTouch.set(event.getX(), event.getY());
                        downTouch.set(lastTouch);
                        touchState = 2;
                        break;
                }

                setImageMatrix(matrix);
                invalidate();

                return true; // indicate event was handled
            }

        });
    }

    /**
     * Records the new bitmap's pixel size for the next onMeasure fit.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();
    }

    public void setMaxZoom(float x) {
        maxZoom = x;
    }

    public void setMode(ToolMode mode) { this.mode = mode; }

    public void setOnColorPickListener(OnColorPickListener listener) {
        colorPickListener = listener;
    }

    /**
     * Sets both colors; setCurrentColor changes only the paint color, and floodFill copies
     * fillColor back into it anyway.
     */
    public void setColor(int color) {
        this.fillColor = color;

        this.currentColor = color;
    }

    public void setCurrentColor(int color) {
        this.currentColor = color;
    }

    public void setOnDrawLineListener(OnDrawLineListener listener) { this.drawLineListener = listener; }

    public void setOnRedoUndoListener(OnRedoUndoListener listener) {
        this.redoUndoListener = listener;
    }

    /**
     * Multiplies zoom by each scale step, clamps it to [minZoom, maxZoom], and keeps the
     * translation inside the pan limits.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchState = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // When clamped, the factor is recomputed so the matrix lands exactly on the limit;
            // zoom 3.8 times 1.1 gives 4.18, so zoom becomes 4 and the factor becomes 4 / 3.8,
            // about 1.053.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = zoom;
            zoom *= mScaleFactor;
            if (zoom > maxZoom) {
                zoom = maxZoom;
                mScaleFactor = maxZoom / origScale;
            } else if (zoom < minZoom) {
                zoom = minZoom;
                mScaleFactor = minZoom / origScale;
            }

            // The pan limits are rebuilt from the new zoom before they are used to clamp the
            // translation.
            maxPanX = (viewWidth * zoom) - viewWidth - (2 * offsetX * zoom);
            maxPanY = (viewHeight * zoom) - viewHeight - (2 * offsetY * zoom);

            // While the image does not overflow the view on some axis, it scales about the view
            // center instead of the fingers.
            if ((contentWidth * zoom) <= viewWidth || (contentHeight * zoom) <= viewHeight) {
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);

                // Only shrinking can leave a gap, so only then is the translation pulled back into
                // bounds on the axis that still overflows.
                if (mScaleFactor < 1) {
                    matrix.getValues(matrixValues);
                    float x = matrixValues[2];
                    float y = matrixValues[5];

                    if (mScaleFactor < 1) {
                        if (Math.round(contentWidth * zoom) < viewWidth) {
                            if (y < -maxPanY)
                                matrix.postTranslate(0, -(y + maxPanY));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            if (x < -maxPanX)
                                matrix.postTranslate(-(x + maxPanX), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                // Once the image is larger than the view on both axes, it scales about the pinch
                // focus, and after shrinking both axes are clamped.
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                matrix.getValues(matrixValues);
                float x = matrixValues[2];
                float y = matrixValues[5];

                if (mScaleFactor < 1) {
                    if (x < -maxPanX)
                        matrix.postTranslate(-(x + maxPanX), 0);
                    else if (x > 0)
                        matrix.postTranslate(-x, 0);
                    if (y < -maxPanY)
                        matrix.postTranslate(0, -(y + maxPanY));
                    else if (y > 0)
                        matrix.postTranslate(0, -y);
                }
            }
            return true;
        }
    }

    /**
     * Turns recognized gestures into long-click, click and tool actions.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress (MotionEvent ev) {
            performLongClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        /**
         * Double taps are handled only through doubleTapListener; without one, the event is left
         * unhandled.
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (doubleTapListener != null) {
                return doubleTapListener.onDoubleTapEvent(event);
            }
            return false;
        }

        /**
         * Acts on the current tool and then still reports a click, or passes the tap to
         * doubleTapListener when one is set.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (mode == ToolMode.FILLCOLOR) {
                currentColor = fillColor;
                // Unclamped mapping, so taps beside the image give out-of-range pixels that
                // floodFill and pickColorAt ignore.
                PointF convertedPoint = mapToBitmap(event.getX(), event.getY(), false);
                if (!fillRequested)
                    fillRequested = true;
                floodFill((int) convertedPoint.x, (int) convertedPoint.y);
            }
            if (mode == ToolMode.PICKCOLOR) {
                PointF convertedPoint = mapToBitmap(event.getX(), event.getY(), false);
                pickColorAt((int) convertedPoint.x, (int) convertedPoint.y);
            }

            if (doubleTapListener != null) {
                return doubleTapListener.onSingleTapConfirmed(event);
            }
            return performClick();
        }
    }

    /**
     * isSuccess is false when the pixel was black or could not be read, and then pixelColor is 0.
     */
    public interface OnColorPickListener {
        void onColorPicked(boolean isSuccess, int pixelColor);
    }
}
