/*
 * Gives the selected tool index and the brush for any index.
 */
package brush;

/**
 * 選択中のツール番号とその番号のブラシを渡す
 */
public interface BrushProvider {

    interface Settings {
        int getToolIndex();
    }

    Settings getSettings();
    Brush getBrush(int index);
}
