package brush;

import android.graphics.Canvas;

import com.daldario.coloring.club.view.coloring.PointBuffer;

/**
 * ブラシで線を描くクラス
 */
public interface BrushRenderer {
    /**
     * Set the brush before adding points, because addPoints reads its size and colour.
     */
    void setBrush(Brush brush);
    /** Adds the buffer's points to the stroke; a buffer whose action is ACTION_DOWN starts a new one. */
    void addPoints(PointBuffer points);
    void draw(Canvas canvas);
}
