package uk.co.senab.photoview;

/**
 * One fill on the coloring view: where it started, the colour it replaced and the colour it laid.
 */
public class ColoringMove {

    public int oldColor;
    public int newColor;
    private int startX;
    private int startY;

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }
}
