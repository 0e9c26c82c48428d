/*
 * Adds one optional fling listener to the library's zoomable image view; each setFlingListener
 * call replaces the previous listener, and null removes it.
 */
package com.daldario.coloring.club.edit.view.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The served zoomable image view, which also tells a listener of each fling on it.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public interface OnFlingListener {
        void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    private OnFlingListener flingListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingListener(OnFlingListener listener) {
        flingListener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The listener hears the fling first, then the library handles it as before, and its
        // return value is passed on unchanged.
        if (flingListener != null) {
            flingListener.onFling(e1, e2, velocityX, velocityY);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
