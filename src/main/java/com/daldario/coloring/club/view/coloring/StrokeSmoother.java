/*
 * Turns raw touch samples into evenly spaced points along quadratic Bézier curves. Each curve runs
 * from the previous curve's end to the midpoint of the last two samples, with the older sample as
 * its control point. reset must be called at each stroke start, and setSpacing before the second
 * sample.
 */
package com.daldario.coloring.club.view.coloring;

class StrokeSmoother {

    private float[] anchorPoint;
    private float[] lastPoint;
    private float spacing;

    /**
     * ベジエ曲線を使って線を滑らかにする
     */
    void addSample(float x, float y, PointBuffer pointBuffer){
        // The first sample of a stroke is emitted unchanged and becomes both the anchor and the
        // control point.
        if(anchorPoint == null) {
            // まだ開始点が無い時
            anchorPoint = new float[] { x, y };
            lastPoint = new float[] { x, y };
            pointBuffer.addPoint(x, y);
            return;
        }

        // 前回の点と今回の点の中間を中継点とする
        float mx = (lastPoint[0] + x) / 2;
        float my = (lastPoint[1] + y) / 2;
        float dx = mx - anchorPoint[0];
        float dy = my - anchorPoint[1];

        // 開始点-中継点の2次ベジエ曲線を描く
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Spacing must be positive. For example, distance 10 and spacing 3 give 4 divisions: t =
        // 0.25, 0.5 and 0.75, plus the midpoint, make four points.
        int divisions = (int) Math.ceil(distance / spacing);

        for(int i = 1; i < divisions; i++){
            float t = (float)i / (float)divisions;
            float t2 = t * t;
            float rest = 1f - t;
            float rest2 = rest * rest;
            float crossWeight = t * 2f * rest;

            // Computes (1-t)²·anchor + 2t(1-t)·control + t²·midpoint, one axis at a time.
            float a = t2 * mx;
            float b = crossWeight * lastPoint[0];
            float c = rest2 * anchorPoint[0];
            float drawx = a + b + c;

            a = t2 * my;
            b = crossWeight * lastPoint[1];
            c = rest2 * anchorPoint[1];
            float drawy = a + b + c;
            pointBuffer.addPoint(drawx, drawy);
        }

        // 中継点を追加する
        pointBuffer.addPoint(mx, my);

        // The midpoint becomes the start of the next curve, so consecutive curves join without a
        // gap.
        anchorPoint[0] = mx;
        anchorPoint[1] = my;
        lastPoint[0] = x;
        lastPoint[1] = y;
    }

    /**
     * リセットする
     */
    void reset(){
        lastPoint = null;
        anchorPoint = null;
    }

    /**
     * 間隔をセットする
     */
    void setSpacing(float spacing){
        this.spacing = spacing;
    }
}
