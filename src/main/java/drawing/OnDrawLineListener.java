package drawing;

/**
 * Told of the line drawn point by point on the coloring view.
 */
public interface OnDrawLineListener {
    void onLineStarted(int x, int y);

    void onPointAdded(int x, int y);

    void onLineDrawn(boolean isSuccess, int x0, int y0, int x1, int y1);
}
