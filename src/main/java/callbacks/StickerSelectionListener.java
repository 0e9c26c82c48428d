/*
 * Told which sticker view has just become the selected one.
 */
package callbacks;

import android.view.View;

public interface StickerSelectionListener {

    void onStickerSelected(View newSelectedSticker);
}
