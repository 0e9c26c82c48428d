package callbacks;

/**
 * The screen that holds the stickers; told when a gesture on a sticker ends.
 */
public interface StickerHost {

    /** A gesture moved, scaled or rotated a sticker and the finger was lifted. */
    void onEditApplied();

    /** The system cancelled a gesture on a sticker. */
    void onEditCancelled();
}
