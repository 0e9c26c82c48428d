package v2;

import android.graphics.RectF;

/**
 * Rect helpers for the stickers' frames and handle hit areas.
 */
public class RectUtil {

    /**
     * Scales the rect about its own centre: a scale of 2 doubles its width and height.
     */
    public static void scaleRect(RectF rect, float scale) {
        // Width 100 at scale 1.5 gives dx 25, so each side moves out by 25.
        float dx = (rect.width() * scale - rect.width()) / 2;
        float dy = (rect.height() * scale - rect.height()) / 2;
        // A scale below 1 makes dx negative and moves the sides inward.
        rect.left -= dx;
        rect.right += dx;
        rect.top -= dy;
        rect.bottom += dy;
    }

    /**
     * Moves the rect so that its centre turns by degrees about (centerX, centerY); its size stays.
     * A positive angle turns clockwise on screen, as Matrix.postRotate does.
     */
    public static void rotateRect(RectF rect, float centerX, float centerY, float degrees) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float x = rect.centerX() - centerX;
        float y = rect.centerY() - centerY;
        // With y pointing down on screen, a centre 10 right of the pivot turned 90 degrees ends 10
        // below it.
        float newX = centerX + x * cos - y * sin;
        float newY = centerY + x * sin + y * cos;
        rect.offset(newX - rect.centerX(), newY - rect.centerY());
    }
}
