/*
 * Turns finger touches into a brush stroke. On ACTION_DOWN onTouch picks the current brush, then
 * smooths each sample through StrokeSmoother into a PointBuffer, widens the stroke's bounding box
 * and feeds the points to a bitmap or path renderer. draw paints the cached picture plus the
 * stroke in progress. On ACTION_UP or ACTION_CANCEL the stroke goes to the StrokeListener, either
 * as pixels cut from the stroke area or as the renderer's path and paint. initBitmap and
 * setListener must run before a stroke commits.
 */
package com.daldario.coloring.club.view.coloring;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;

import bitmapbrush.BitmapBrush;
import bitmapbrush.BitmapRenderer;
import brush.Brush;
import brush.BrushProvider;
import brush.BrushRenderer;
import pathbrush.EraserBrush;
import pathbrush.PathRenderer;

/**
 * 指から入力された線をビットマップに描き、変化した領域を通知
 */
public class ColoringCanvas {

    /**
     * Receives each finished stroke once, on lift; bounds is the clipped dirty rectangle in bitmap
     * coordinates.
     */
    interface StrokeListener {
        void onBitmapReady(Bitmap bitmap, Rect bounds);
        void onPathReady(Path path, Paint paint, Rect bounds);
    }

    /**
     * 現在の描画ツール
     */
    private BrushRenderer tool;
    /**
     * Supplies the settings that hold the selected tool index and the brush for that index; both
     * are read afresh at every stroke start.
     */
    private final BrushProvider host;
    private final StrokeSmoother smoother = new StrokeSmoother();
    private StrokeListener listener;
    private final BitmapRenderer bitmapRenderer;
    private final PathRenderer shapeRenderer;

    /**
     * Scratch image sized by initBitmap; the bitmap renderer draws into it, and the eraser branch
     * of draw reuses it as its composite target.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Brush currentItem;
    private boolean drawing = false;
    private final PointBuffer pointBuffer = new PointBuffer();
    private final Bounds bounds;

    public ColoringCanvas(BrushProvider host){
        this.host = host;
        bitmapRenderer = new BitmapRenderer();
        shapeRenderer = new PathRenderer();
        bounds = new Bounds();
    }

    /**
     * ストロークの変化領域を算出
     */
    private Rect getDirtyRect(){
        // ストローク線の大きさを含めた線の矩形領域
        int strokeSize = currentItem.getSize();
        // Half the stroke width is added on each side. For example, minX 30, maxX 70 and size 20
        // give left 20 and width 60, so the rectangle spans 20 to 80.
        int outset = strokeSize / 2;

        int left = (int)(bounds.minX - outset);
        // Clamped to the bitmap edge, after which width and height are trimmed so that right and
        // bottom also stay inside the bitmap.
        if(left <= 0) left = 0;
        int top = (int)(bounds.minY - outset);
        if(top <= 0) top = 0;
        int width = (int)(bounds.maxX - bounds.minX + strokeSize);
        if(width > bitmap.getWidth() - left){
            width = bitmap.getWidth() - left;
        }
        int height = (int)(bounds.maxY - bounds.minY + strokeSize);
        if(height > bitmap.getHeight() - top){
            height = bitmap.getHeight() - top;
        }

        return new Rect(left, top, left + width, top + height);
    }

    /**
     * 描画完成（コミット）
     */
    private void commitStroke(){
        Rect area = getDirtyRect();
        // Skips strokes whose clipped area is empty, such as one lying wholly past the right or
        // bottom edge, because createBitmap rejects zero or negative sizes.
        if (area.right - area.left <= 0 || area.bottom - area.top <= 0) return;

        if(currentItem instanceof BitmapBrush){
            // Bitmap brushes deliver pixels: only the dirty area of the stroke bitmap is copied
            // out, so the listener gets a small patch plus the place it belongs.
            Bitmap out = Bitmap.createBitmap(bitmap,
                    area.left, area.top, area.right - area.left, area.bottom - area.top);
            listener.onBitmapReady(out, area);
        } else {
            // Path brushes deliver the renderer's own path and paint objects, not copies, together
            // with the dirty area.
            listener.onPathReady(shapeRenderer.path, shapeRenderer.paint, area);
        }
    }

    /**
     * 選択中のツールで描画する準備をする
     */
    private void selectTool(){
        // Tool choice is read only here, at stroke start, so a tool change made mid-stroke applies
        // from the next ACTION_DOWN.
        int toolIndex = host.getSettings().getToolIndex();
        currentItem = host.getBrush(toolIndex);
        if(currentItem instanceof BitmapBrush){
            tool = bitmapRenderer;
        } else {
            tool = shapeRenderer;
        }
        tool.setBrush(currentItem);
        // The brush's spacing sets how far apart the smoother places the points it interpolates.
        smoother.setSpacing(currentItem.getSpacing());
    }

    /**
     * キャンバスの描画
     * @param target 実際に描画するキャンバス
     * @param cache 描画内容をキャッシュするビットマップ
     */
    void draw(Canvas target, Bitmap cache){
        // 消しゴムは一時ビットマップ上で下地と合成してから描画する
        if(currentItem.getClass().equals(EraserBrush.class)){
            // Only the exact EraserBrush class takes this branch, not subclasses, and currentItem
            // must already be set by an ACTION_DOWN. The scratch bitmap is cleared, given the
            // cache, then erased into, so the erasing shows on screen while the cache stays
            // untouched.
            bitmapCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            bitmapCanvas.drawBitmap(cache, 0, 0, null);
            tool.draw(bitmapCanvas);
            target.drawBitmap(bitmap, 0, 0, null);
        } else {
            // Other brushes draw straight onto the target, on top of the cached picture.
            target.drawBitmap(cache, 0, 0, null);
            // 現在描いている線を描画する
            tool.draw(target);
        }
    }

    boolean isDrawing(){ return this.drawing; }

    /**
     * タッチイベントをもとに線を描く
     * @param event MotionEvent
     */
    void onTouch(MotionEvent event){
        int action = event.getActionMasked();
        // A cancelled gesture is handled as a lift, so the stroke still ends and commits.
        if(action == MotionEvent.ACTION_CANCEL){
            action = MotionEvent.ACTION_UP;
        }
        // Only the event's current position is used; batched historical samples are not read.
        float sx = event.getX();
        float sy = event.getY();

        if(action == MotionEvent.ACTION_DOWN) {
            // 新しい線を引き始める準備をする
            selectTool();
            this.drawing = true;
            smoother.reset();
        }
        // Moves and lifts that arrive without a preceding ACTION_DOWN are ignored.
        if(!this.drawing) return;

        // Emptied on every event so the buffer holds only the points produced by this sample.
        pointBuffer.reset();

        // 線を描く準備をする
        smoother.addSample(sx, sy, pointBuffer);
        pointBuffer.setAction(action);
        if(action == MotionEvent.ACTION_DOWN) {
            // The box restarts at the touch-down point; later events grow it with every smoothed
            // point.
            bounds.reset(sx, sy);
        } else {
            // 経路付近の座標を記録する
            bounds.extend(pointBuffer);
        }

        // 実際に線を描く
        tool.addPoints(pointBuffer);

        // 線の描画が完了したら次の動作の準備をする
        if(action == MotionEvent.ACTION_UP){
            // drawing is cleared before commitStroke, so isDrawing already reports false while the
            // listener runs.
            this.drawing = false;
            commitStroke();
        }
    }

    public void setDrawing(boolean drawing){ this.drawing = drawing; }
    void setListener(StrokeListener listener){ this.listener = listener; }

    void initBitmap(int width, int height){
        // ARGB_4444 stores two bytes per pixel, half the memory of ARGB_8888.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        bitmapCanvas = new Canvas(bitmap);
        bitmapRenderer.setBitmap(bitmap);
    }

    /**
     * 線の矩形領域(Bounds)を保持するクラス
     */
    private static class Bounds {

        private float minX, minY, maxX, maxY;

        /**
         * 領域をリセット
         */
        void reset(float sx, float sy){
            // Starts as a single point, with min equal to max until extend sees other points.
            maxX = minX = sx;
            maxY = minY = sy;
        }

        /**
         * pointを元にバウンドを算出
         */
        void extend(PointBuffer buffer){
            int length = buffer.getLength();
            // Reads x,y pairs; the length - 1 bound stops an odd length from reading past the last
            // complete pair. The else-if holds because after reset min never exceeds max.
            for(int i = 0; i < length - 1;) {
                float x = buffer.points[i++];
                if(x < minX) minX = x;
                else if(x > maxX) maxX = x;
                float y = buffer.points[i++];
                if(y < minY) minY = y;
                else if(y > maxY) maxY = y;
            }
        }
    }
}
