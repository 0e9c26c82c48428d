/*
 * Immutable drawing settings: size, spacing between points and colour; BitmapRenderer uses size as
 * each stamp's side.
 */
package brush;

/**
 * 描画ツールの設定（太さ・点の間隔・色）
 */
public class Brush {

    private final int size;
    private final float spacing;
    private final int color;

    public Brush(int size, float spacing, int color) {
        this.size = size;
        this.spacing = spacing;
        this.color = color;
    }

    public int getSize() { return size; }
    public float getSpacing() { return spacing; }
    public int getColor() { return color; }
}
