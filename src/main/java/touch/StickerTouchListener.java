package touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import callbacks.StickerGestureCallback;
import callbacks.StickerHost;

/**
 * Touch listener of one sticker view: one finger moves it, two fingers also scale and rotate it.
 * Taps and the release go to the gesture callback; the end of a gesture goes to the host.
 * The gestures are measured in the panel's coordinates (the sticker's parent), so they do not
 * depend on the sticker's own scale and rotation.
 */
public class StickerTouchListener implements View.OnTouchListener {

    private final StickerHost host;
    private final GestureDetector gestureDetector;
    private StickerGestureCallback gestureCallback;

    /**
     * Scratch buffer reused by toPanel instead of allocating on every event.
     */
    private final float[] point = new float[2];
    /**
     * How many pointers, at most two, the stored midpoint, span and angle came from.
     */
    private int pointers;
    private float midX, midY, span, angle;
    /**
     * Set by any move; decides whether the release counts as an applied edit.
     */
    private boolean moved;

    /**
     * The delete button, panel and main image are the sticker's own delete button, the panel it
     * sits on and the page image; the delete button handles its own clicks.
     */
    public StickerTouchListener(View deleteButton, View panel, View mainImage, StickerHost host, Context context) {
        this.host = host;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (gestureCallback != null) gestureCallback.onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gestureCallback != null) gestureCallback.onDoubleTap();
                return true;
            }
        });
    }

    public void setGestureCallback(StickerGestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every event goes to the detector first so taps and double taps are seen.
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts unmoved, so a plain tap applies no edit on release.
                moved = false;
                track(view, event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                track(view, event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting pointer is still in this event, so it is skipped and only the
                // remaining ones are tracked.
                track(view, event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                move(view, event);
                break;
            case MotionEvent.ACTION_UP:
                if (gestureCallback != null) gestureCallback.onRelease();
                if (moved) host.onEditApplied();
                break;
            case MotionEvent.ACTION_CANCEL:
                host.onEditCancelled();
                break;
        }
        // Consumes every event so the sticker receives the rest of the gesture.
        return true;
    }

    /**
     * Remembers the midpoint, span and angle of the first two pointers, leaving out the one at
     * skipIndex (a pointer going up).
     */
    private void track(View view, MotionEvent event, int skipIndex) {
        float[] p = new float[4];
        pointers = 0;
        for (int i = 0; i < event.getPointerCount() && pointers < 2; i++) {
            if (i == skipIndex) continue;
            toPanel(view, event, i);
            p[pointers * 2] = point[0];
            p[pointers * 2 + 1] = point[1];
            pointers++;
        }
        remember(p);
    }

    private void move(View view, MotionEvent event) {
        int count = Math.min(event.getPointerCount(), 2);
        // If the pointer count differs from the stored one, only re-base, so the sticker does not
        // jump.
        if (count != pointers) {
            track(view, event, -1);
            return;
        }
        float[] p = new float[4];
        for (int i = 0; i < count; i++) {
            toPanel(view, event, i);
            p[i * 2] = point[0];
            p[i * 2 + 1] = point[1];
        }
        // Previous values, compared with the new ones to get this step's change.
        float lastMidX = midX, lastMidY = midY, lastSpan = span, lastAngle = angle;
        remember(p);

        view.setTranslationX(view.getTranslationX() + midX - lastMidX);
        view.setTranslationY(view.getTranslationY() + midY - lastMidY);
        // A zero span would divide by zero, so scale and rotation wait for a real span.
        if (count == 2 && lastSpan > 0) {
            // Fingers going from 100 to 150 px apart give a scale of 1.5.
            float scale = span / lastSpan;
            view.setScaleX(view.getScaleX() * scale);
            view.setScaleY(view.getScaleY() * scale);
            view.setRotation(view.getRotation() + angle - lastAngle);
        }
        // Set even when the change is zero.
        moved = true;
    }

    private void remember(float[] p) {
        // With one pointer the midpoint is that pointer; span and angle keep their old values.
        if (pointers == 2) {
            midX = (p[0] + p[2]) / 2;
            midY = (p[1] + p[3]) / 2;
            span = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
            angle = (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));
        } else {
            midX = p[0];
            midY = p[1];
        }
    }

    /** Maps a pointer from the sticker's own coordinates into the panel's. */
    private void toPanel(View view, MotionEvent event, int index) {
        point[0] = event.getX(index);
        point[1] = event.getY(index);
        // The view matrix holds translation, scale and rotation about the pivot, so only the
        // layout offset is added after it.
        view.getMatrix().mapPoints(point);
        point[0] += view.getLeft();
        point[1] += view.getTop();
    }
}
