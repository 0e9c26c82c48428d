package com.daldario.coloring.club.edit.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that shows its child centered and scaled by setChildScale, so a child larger than the
 * frame still fits on screen. Touches reach the child through its scale as usual.
 */
public class ZoomLayout extends FrameLayout {

    /**
     * Scaling is done only through setChildScale. Children are always centered, so a child bigger
     * than the frame overhangs it equally on both sides.
     */
    public ZoomLayout(Context context) {
        super(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scales about the child's center, which onLayout puts at the frame's center.
     */
    public void setChildScale(float scale) {
        // Scaling uses each child's pivot, which by default is its center, so the child stays
        // centered.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Frame-relative position from the size difference. For example, a frame 1080 wide
            // with a child 2000 wide gives childLeft -460.
            int childLeft = (right - left - child.getMeasuredWidth()) / 2;
            int childTop = (bottom - top - child.getMeasuredHeight()) / 2;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }
}
