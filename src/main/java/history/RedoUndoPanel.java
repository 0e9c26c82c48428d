package history;

import android.graphics.Bitmap;
import android.view.View;

import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the page bitmaps of the edits in order; the panel's undo and redo buttons put the previous
 * or next one back on the editor without recording it again.
 */
public class RedoUndoPanel implements View.OnClickListener {

    private final ColoringPageEditorActivity activity;
    private final View undoButton;
    private final View redoButton;
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * Index of the page shown, -1 while the history is empty.
     */
    private int current = -1;

    public RedoUndoPanel(ColoringPageEditorActivity activity, View panelView) {
        this.activity = activity;
        undoButton = panelView.findViewById(R.id.undo_btn);
        redoButton = panelView.findViewById(R.id.redo_btn);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        updateButtons();
    }

    /**
     * An edit made previous into current: the pages undone before it are dropped. When previous is
     * not the page the history stands at (the page was loaded anew), the history starts over.
     */
    public void record(Bitmap previous, Bitmap current) {
        // Compares identity, not content. The history goes on only when previous is the very
        // bitmap it stands at.
        if (this.current < 0 || pages.get(this.current) != previous) {
            pages.clear();
            // With a null previous, the history starts with current alone.
            if (previous != null) {
                pages.add(previous);
            }
        } else {
            // For example, [A, B, C] at index 1 with record(B, D) becomes [A, B, D] at index 2.
            pages.subList(this.current + 1, pages.size()).clear();
        }
        pages.add(current);
        this.current = pages.size() - 1;
        updateButtons();
    }

    @Override
    public void onClick(View v) {
        if (v == undoButton && current > 0) {
            current--;
        } else if (v == redoButton && current < pages.size() - 1) {
            current++;
        } else {
            return;
        }
        // False keeps this change from being recorded again.
        activity.setPageBitmap(pages.get(current), false);
        updateButtons();
    }

    private void updateButtons() {
        // Undo needs an earlier page, and redo a later one.
        undoButton.setEnabled(current > 0);
        redoButton.setEnabled(current < pages.size() - 1);
    }

    /**
     * Drops the references to the kept bitmaps; the buttons keep their last state.
     */
    public void release() {
        pages.clear();
        current = -1;
    }
}
