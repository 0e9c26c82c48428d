package callbacks;

/**
 * Called when the text dialog is confirmed: the text, its typeface asset name ("DEFAULT" for the
 * system face) and its size in pixels.
 */
public interface TextConfirmListener {

    /**
     * Check typeface for DEFAULT before loading it as an asset.
     */
    void onTextConfirmed(String text, String typeface, int size);
}
