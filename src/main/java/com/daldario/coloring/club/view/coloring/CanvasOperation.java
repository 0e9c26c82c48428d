/*
 * Records one canvas step as either a DRAW, which holds a bitmap patch and the rectangle it
 * covers, or a FILL, which holds a seed point, a color and a tolerance. getMemorySize lets callers
 * weigh stored steps by the pixel memory they hold.
 */
package com.daldario.coloring.club.view.coloring;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * キャンバスへの操作を保持するクラス
 */
class CanvasOperation {
    public Bitmap bitmap;
    public Rect bounds;
    public OperationType type ;
    public int fillColor;
    public int fillX;
    public int fillY;
    public int fillTolerance;
    public static enum OperationType {
        DRAW,
        FILL
    }

    /**
     * 描画Operation
     */
    CanvasOperation(Bitmap bitmap, Rect bounds){
        this.bitmap = bitmap;
        // The rectangle is copied, so later changes to the caller's Rect do not move this step.
        this.bounds = new Rect(bounds);
        this.type = OperationType.DRAW;
    }

    /**
     * 塗り潰しOperation
     */
    CanvasOperation(int x, int y, int fillColor, int tolerance){
        this.fillX = x;
        this.fillY = y;
        this.fillColor = fillColor;
        this.type = OperationType.FILL;
        this.fillTolerance = tolerance;
    }

    int getMemorySize(){
        if (type == OperationType.DRAW) {
            return bitmap.getAllocationByteCount();
        } else {
            // 塗り潰しOperationはビットマップを持たない
            return 0;
        }
    }
}
