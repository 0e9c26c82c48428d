/*
 * A brush whose colour is transparent; PathRenderer clears pixels with it.
 */
package pathbrush;

import android.graphics.Color;

import brush.Brush;

/**
 * 線の通った所を透明に戻すブラシ
 */
public class EraserBrush extends Brush {

    public EraserBrush(int size, float spacing) {
        super(size, spacing, Color.TRANSPARENT);
    }
}
