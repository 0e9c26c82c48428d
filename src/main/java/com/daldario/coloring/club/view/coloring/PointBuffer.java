/*
 * Reusable flat array of x,y floats that StrokeSmoother fills and ColoringCanvas hands to the
 * brush renderer, tagged with the current MotionEvent action.
 */
package com.daldario.coloring.club.view.coloring;

/**
 * 線を引くpointを保持するクラス
 */
public class PointBuffer {

    int capacity = 20000;
    public float[] points = new float[capacity];
    private int length;
    private int action;

    void addPoint(float x, float y){
        // points: { (x1, y1), (x2, y2), ... }
        points[length++] = x;
        points[length++] = y;

        // Empties the buffer once 19998 floats are stored, which keeps every write inside the
        // 20000-slot array.
        if(length >= 19998) reset();
    }

    /**
     * バッファをリセット
     */
    void reset(){
        length = 0;
    }

    public int getAction(){ return action; }
    void setAction(int action){ this.action = action; }
    public int getLength(){ return length; }
}
