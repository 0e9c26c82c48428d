/*
 * Places a bitmap on a parent view and keeps it editable by drag, scale and rotate, with a border
 * and two corner handles drawn around it. One of the setup methods must run before drawItems,
 * translate or scaleAndRotate, because they create the matrix, bounds, frame and handle rects
 * those methods use. The matrix carries the bitmap's whole transform, while bounds tracks the
 * unrotated box and frame is bounds grown by 25 on each side. Two sets of handle rects are kept:
 * the plain ones are drawn on a canvas rotated by the accumulated rotation, and the ...HandleRect
 * copies are themselves turned by that rotation.
 */
package com.daldario.coloring.club.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.daldario.coloring.club.R;

import java.util.Objects;

import v2.RectUtil;

public class BitmapSticker {
    /**
     * The icons and handle size are static, so every sticker shares them; the drawables load only
     * once, while handleSize is recomputed by each construction.
     */
    private static Drawable deleteDrawable;
    private static Drawable rotateDrawable;
    private static float handleSize;
    private final Paint borderPaint = new Paint();
    public Matrix matrix;
    public Bitmap bitmap;
    private float rotation = 0.0F;
    /**
     * Width right after setup; scaleAndRotate refuses any step that would take the width below 15%
     * of it.
     */
    private float initialWidth;
    /**
     * Package-visible copy of the rotate handle that scaleAndRotate turns with the sticker, unlike
     * rotateHandle, which stays unrotated and is drawn on a rotated canvas.
     */
    RectF rotateHandleRect;
    RectF deleteHandleRect;
    boolean visible = false;
    private Rect iconRect;
    private boolean locked = false;

    private RectF frame;
    private RectF rotateHandle;
    private RectF deleteHandle;
    RectF bounds;

    BitmapSticker(Context context) {

        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(4);


        if (deleteDrawable == null) {
            deleteDrawable = Objects.requireNonNull(AppCompatResources.getDrawable(context, R.drawable.ic_text_delete)).mutate();
        }

        if (rotateDrawable == null) {
            rotateDrawable = Objects.requireNonNull(AppCompatResources.getDrawable(context, R.drawable.ic_text_rotate)).mutate();
        }

        // 24 density-independent pixels; each handle is a square of twice this size centered on a
        // frame corner.
        handleSize = 24 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A BitmapDrawable yields its own bitmap; any other drawable is rendered into a new ARGB_4444
     * bitmap at its intrinsic size, or 1x1 when it reports none, and that bitmap is made afresh on
     * each call.
     */
    private Bitmap toBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Grows frame by 25 on every side while unlocked; when locked, the negated offsets shrink it
     * by 25 instead, so frame has to be reset from bounds before each call, as setup and
     * scaleAndRotate do.
     */
    private void enlargeFrame() {

        if (!locked) {
            frame.left -= 25;
            frame.right += 25;
            frame.top -= 25;
            frame.bottom += 25;
        }else{
            frame.left -= -25;
            frame.right += -25;
            frame.top -= -25;
            frame.bottom += -25;
        }
    }

    void drawItems(Canvas canvas) {
        // The matrix already holds any rotation, so only the border and handles need the rotated
        // canvas below.
        canvas.drawBitmap(bitmap, matrix, null);

        if (visible) {
            canvas.save();
            canvas.rotate(rotation, frame.centerX(), frame.centerY());

            if (!locked) {
                canvas.drawRoundRect(frame, 10, 10, borderPaint);
            }

            // The delete icon is drawn even when locked, while the border and rotate icon are
            // hidden; both icons take iconRect, sized from the delete drawable, as their source.
            canvas.drawBitmap(toBitmap(deleteDrawable), iconRect, deleteHandle, null);

            if (!locked) {
                canvas.drawBitmap(toBitmap(rotateDrawable), iconRect, rotateHandle, null);
            }

            canvas.restore();
        }
    }

    /**
     * Caps the width at half the parent's width, keeps the aspect ratio and centers the box: an
     * 800x400 bitmap in a 1000x1600 parent gives width 500, height 250, left 250, top 675.
     */
    void setup(Bitmap bitmap, View parent) {
        this.bitmap = bitmap;

        int width = Math.min(bitmap.getWidth(), parent.getWidth() >> 1);
        int height = (bitmap.getHeight() * width) / bitmap.getWidth();

        int left = (parent.getWidth() >> 1) - (width >> 1);
        int top = (parent.getHeight() >> 1) - (height >> 1);

        bounds = new RectF(left, top, left + width, top + height);

        matrix = new Matrix();
        matrix.postTranslate(bounds.left, bounds.top);
        // Translating first and then scaling about the bounds' top-left pins the bitmap's origin
        // at that corner while it shrinks to width x height.
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight(), bounds.left, bounds.top);

        initialWidth = bounds.width();
        visible = true;

        frame = new RectF(bounds);
        enlargeFrame();

        iconRect = new Rect(0, 0, deleteDrawable.getIntrinsicWidth(), deleteDrawable.getIntrinsicHeight());

        // Delete sits on frame's top-left corner and rotate on its bottom-right.
        deleteHandle = new RectF(frame.left - handleSize, frame.top - handleSize, frame.left + handleSize, frame.top + handleSize);
        rotateHandle = new RectF(frame.right - handleSize, frame.bottom - handleSize, frame.right + handleSize, frame.bottom + handleSize);

        // Copies rather than the same objects, so turning these for rotation leaves the drawn
        // handles unrotated.
        rotateHandleRect = new RectF(rotateHandle);
        deleteHandleRect = new RectF(deleteHandle);
    }


    /**
     * Like setup but with caller-given placement; bounds gets 6 extra on the right and 12 on the
     * bottom beyond width x height, while the matrix scales the bitmap to exactly width x height.
     */
    void setupAt(Bitmap bitmap, int left, int top, int width, int height) {
        this.bitmap = bitmap;

        bounds = new RectF(left, top, left + width + 6, top + height + 12);

        matrix = new Matrix();
        matrix.postTranslate(bounds.left, bounds.top);
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight(), bounds.left, bounds.top);

        initialWidth = bounds.width();
        visible = true;

        frame = new RectF(bounds);
        enlargeFrame();

        iconRect = new Rect(0, 0, deleteDrawable.getIntrinsicWidth(), deleteDrawable.getIntrinsicHeight());

        deleteHandle = new RectF(frame.left - handleSize, frame.top - handleSize, frame.left + handleSize, frame.top + handleSize);
        rotateHandle = new RectF(frame.right - handleSize, frame.bottom - handleSize, frame.right + handleSize, frame.bottom + handleSize);

        rotateHandleRect = new RectF(rotateHandle);
        deleteHandleRect = new RectF(deleteHandle);
    }


    public boolean isLocked() {
        return locked;
    }

    void lock() {
        locked = true;
    }


    /**
     * Moves the matrix and every rect by the same offset so bitmap, frame and both handle sets
     * stay in step; the rotated copies only need shifting, not re-rotating.
     */
    void translate(float x, float y) {
        matrix.postTranslate(x, y);
        bounds.offset(x, y);

        frame.offset(x, y);
        deleteHandle.offset(x, y);
        rotateHandle.offset(x, y);

        rotateHandleRect.offset(x, y);
        deleteHandleRect.offset(x, y);
    }

    /**
     * The drag delta moves the rotate handle's center; scale is the ratio of its new to old
     * distance from the bounds center, and the angle is the turn between the two vectors. Center
     * (100,100), handle (150,100), drag (0,50): old (50,0), new (50,50), scale 70.71/50 = 1.414,
     * cos 0.7071, angle +45 degrees.
     */
    void scaleAndRotate(float x, float y) {
        float px = bounds.centerX();
        float py = bounds.centerY();

        float px1 = rotateHandleRect.centerX();
        float py1 = rotateHandleRect.centerY();

        float ox = px1 - px;
        float oy = py1 - py;

        float nx = (x + px1) - px;
        float ny = (y + py1) - py;

        float or = (float) Math.sqrt((ox * ox) + (oy * oy));
        float nr = (float) Math.sqrt((nx * nx) + (ny * ny));

        float scaleFactor = nr / or;

        float tempWidth = bounds.width() * scaleFactor;

        // Checked before anything changes, so a too-small scale also drops that step's rotation.
        if (tempWidth / initialWidth < 0.15F) {
            return;
        }

        matrix.postScale(scaleFactor, scaleFactor, bounds.centerX(), bounds.centerY());
        RectUtil.scaleRect(bounds, scaleFactor);

        // Frame and handles are rebuilt from the scaled bounds rather than scaled themselves;
        // offsetTo keeps each handle's size and moves it to its corner.
        frame.set(bounds);
        enlargeFrame();

        rotateHandle.offsetTo(frame.right - handleSize, frame.bottom - handleSize);
        deleteHandle.offsetTo(frame.left - handleSize, frame.top - handleSize);

        rotateHandleRect.offsetTo(frame.right - handleSize, frame.bottom - handleSize);
        deleteHandleRect.offsetTo(frame.left - handleSize, frame.top - handleSize);

        double cos = (ox * nx + oy * ny) / (or * nr);

        // Rounding can push cos just outside [-1, 1], where acos has no value, so it is held at the
        // edge: no turn, and the handles below still get the total rotation.
        if (cos > 1 || cos < -1) {
            cos = Math.signum(cos);
        }

        // acos alone gives only 0 to 180 degrees, so the sign of the 2D cross product of old and
        // new vectors picks the direction of the turn.
        float angle = (float) (ox * ny - nx * oy > 0.0f ? 1 : -1) * (float) Math.toDegrees(Math.acos(cos));

        rotation += angle;
        matrix.postRotate(angle, bounds.centerX(), bounds.centerY());

        // The hit rects were just moved back to unrotated corners, so they take the total
        // rotation, not this step's angle.
        RectUtil.rotateRect(rotateHandleRect, bounds.centerX(), bounds.centerY(), rotation);
        RectUtil.rotateRect(deleteHandleRect, bounds.centerX(), bounds.centerY(), rotation);
    }
}
