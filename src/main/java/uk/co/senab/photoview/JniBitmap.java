package uk.co.senab.photoview;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;

/**
 * The flood fill of the coloring view, on a mutable bitmap.
 */
public class JniBitmap {

    /**
     * Paints color over the area connected (4-way) to (x, y) whose pixels are within tolerance of
     * the start pixel's colour on each channel; any other colour, such as an outline, bounds it.
     */
    public static void floodFill(Bitmap bitmap, int x, int y, int color, int tolerance) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A start outside the bitmap changes nothing.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        // Works on one copy of all pixels and writes it back once, at the end.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int target = pixels[y * width + x];
        // Pixels are marked when queued, not when painted, so none is queued twice, even when
        // color itself matches target.
        boolean[] visited = new boolean[pixels.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * width + x);
        visited[y * width + x] = true;
        while (!queue.isEmpty()) {
            int index = queue.poll();
            pixels[index] = color;
            int px = index % width;
            int py = index / width;
            // -1 marks a neighbour past an edge; checking px keeps rows from wrapping.
            int[] neighbours = {px > 0 ? index - 1 : -1, px < width - 1 ? index + 1 : -1,
                    py > 0 ? index - width : -1, py < height - 1 ? index + width : -1};
            for (int next : neighbours) {
                if (next >= 0 && !visited[next] && matches(pixels[next], target, tolerance)) {
                    visited[next] = true;
                    queue.add(next);
                }
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Tolerance 0 needs an exact ARGB match; tolerance 10 accepts red 250 against a target of 255.
     */
    private static boolean matches(int pixel, int target, int tolerance) {
        return Math.abs(Color.alpha(pixel) - Color.alpha(target)) <= tolerance
                && Math.abs(Color.red(pixel) - Color.red(target)) <= tolerance
                && Math.abs(Color.green(pixel) - Color.green(target)) <= tolerance
                && Math.abs(Color.blue(pixel) - Color.blue(target)) <= tolerance;
    }
}
