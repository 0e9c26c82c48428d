/*
 * A Brush that also carries the bitmap tip, which BitmapRenderer stamps at each stroke point.
 */
package bitmapbrush;

import android.graphics.Bitmap;

import brush.Brush;

/**
 * 画像（チップ）をスタンプして描くブラシ
 */
public class BitmapBrush extends Brush {

    private final Bitmap tip;

    public BitmapBrush(Bitmap tip, int size, float spacing, int color) {
        super(size, spacing, color);
        this.tip = tip;
    }

    public Bitmap getTip() { return tip; }
}
