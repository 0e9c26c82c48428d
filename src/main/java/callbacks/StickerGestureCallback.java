package callbacks;

/**
 * Taps and release on one sticker, reported by its touch listener.
 */
public interface StickerGestureCallback {

    void onDoubleTap();

    void onSingleTap();

    /**
     * Called once the finger is lifted from the sticker.
     */
    void onRelease();
}
