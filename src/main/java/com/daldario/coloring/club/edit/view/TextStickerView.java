package com.daldario.coloring.club.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The text mode's panel: the text stickers are its children, drawn over the page bitmap, which is
 * its background. It takes the bitmap's size, so what it draws lines up with the page pixel for
 * pixel; the ZoomLayout around it scales it to the screen.
 */
public class TextStickerView extends RelativeLayout {

    private Bitmap backgroundBitmap;

    public TextStickerView(Context context) {
        super(context);
    }

    public TextStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null drops the background and lets the parent's measure specs apply again. requestLayout
     * makes the new size take effect.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
        setBackground(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (backgroundBitmap != null) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(backgroundBitmap.getWidth(), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(backgroundBitmap.getHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
