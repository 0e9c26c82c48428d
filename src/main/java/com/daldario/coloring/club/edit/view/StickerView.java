package com.daldario.coloring.club.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The layer of image stickers over the page. Each sticker is kept in the bank under its own id,
 * drawn in the order it was added. A touch on a sticker selects and moves it, a drag of its rotate
 * handle scales and turns it, and a tap on its delete handle removes it. A border is locked: it
 * keeps its place and only its delete handle answers.
 */
public class StickerView extends View {
    /**
     * What the current gesture does to the selected sticker. It is set on down and back to IDLE on
     * up or cancel.
     */
    private static final int IDLE = 0;
    private static final int MOVE = 1;
    private static final int ROTATE = 2;

    /**
     * Insertion order is draw order, and reverse order is hit order. getBank hands out this live
     * map.
     */
    private final LinkedHashMap<Integer, BitmapSticker> bank = new LinkedHashMap<>();
    /**
     * Ids start at 1 and are not reused, even after clear, so an id never names two stickers.
     */
    private int nextId = 0;
    private BitmapSticker current;
    private int mode = IDLE;
    private float lastX;
    private float lastY;

    public StickerView(Context context) {
        super(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Places the bitmap in the middle of the view, at most half the view wide, and selects it.
     */
    public void addBitmapSticker(Bitmap bitmap) {
        BitmapSticker item = new BitmapSticker(getContext());
        item.setup(bitmap, this);
        add(item);
    }

    /**
     * Places the bitmap over the given rect (the page's place in the view) as a locked border.
     */
    public void addBorder(Bitmap bitmap, int left, int top, int width, int height) {
        BitmapSticker item = new BitmapSticker(getContext());
        item.setupAt(bitmap, left, top, width, height);
        item.lock();
        add(item);
    }

    /**
     * The new sticker goes on top and becomes the selected one.
     */
    private void add(BitmapSticker item) {
        bank.put(++nextId, item);
        select(item);
        invalidate();
    }

    public void clear() {
        bank.clear();
        current = null;
        mode = IDLE;
        invalidate();
    }

    public LinkedHashMap<Integer, BitmapSticker> getBank() {
        return bank;
    }

    /**
     * Only the selected sticker keeps visible set, so only its handles answer a touch. Null clears
     * them all.
     */
    private void select(BitmapSticker item) {
        for (BitmapSticker sticker : bank.values()) {
            sticker.visible = sticker == item;
        }
        current = item;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (BitmapSticker sticker : bank.values()) {
            sticker.drawItems(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            // A miss everywhere deselects and returns false, so the rest of that gesture does not
            // come here.
            case MotionEvent.ACTION_DOWN:
                // The sticker drawn last is on top, so it is tried first.
                List<Integer> ids = new ArrayList<>(bank.keySet());
                Collections.reverse(ids);
                for (Integer id : ids) {
                    BitmapSticker sticker = bank.get(id);
                    // The delete handle is tried before the rotate handle and the body. It answers
                    // even on a locked border.
                    if (sticker.visible && sticker.deleteHandleRect.contains(x, y)) {
                        bank.remove(id);
                        current = null;
                        mode = IDLE;
                        invalidate();
                        return true;
                    }
                    if (sticker.visible && !sticker.isLocked() && sticker.rotateHandleRect.contains(x, y)) {
                        mode = ROTATE;
                    } else if (contains(sticker, x, y)) {
                        // A locked sticker is selected by a touch but never moved.
                        mode = sticker.isLocked() ? IDLE : MOVE;
                    } else {
                        continue;
                    }
                    select(sticker);
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                }
                select(null);
                mode = IDLE;
                invalidate();
                return false;
            // Deltas are taken from the previous event, so lastX and lastY advance even while
            // IDLE.
            case MotionEvent.ACTION_MOVE:
                if (current != null && mode == MOVE) {
                    current.translate(x - lastX, y - lastY);
                } else if (current != null && mode == ROTATE) {
                    current.scaleAndRotate(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = IDLE;
                return true;
        }
        return true;
    }

    /**
     * Whether the point falls on the sticker's bitmap as its matrix places it (turned or not).
     */
    private static boolean contains(BitmapSticker sticker, float x, float y) {
        // Maps the touch back into bitmap pixels. For example, scale 2 with translation (100,100)
        // maps (300,300) to (100,100). A matrix with no inverse, such as scale 0, is never hit.
        Matrix inverse = new Matrix();
        if (!sticker.matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0
                && point[0] <= sticker.bitmap.getWidth() && point[1] <= sticker.bitmap.getHeight();
    }
}
