package paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;

import app.editor.fragment.EditorBaseFragment;

/**
 * Paint tool: the user draws on the paint view over the page; apply merges the strokes into the
 * page, back drops them.
 */
public class PaintFragment extends EditorBaseFragment {

    public static PaintFragment newInstance() {
        return new PaintFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_fragment_edit_image_paint, container, false);
        rootView.findViewById(R.id.back_to_main).setOnClickListener(v -> handleBack());
        return rootView;
    }

    public void startPaintMode() {
        ColoringPageEditorActivity activity = getEditorActivityRef().get();
        // Paint mode is marked by 3 here and set back to 0 in leavePaintMode.
        activity.editMode = 3;
        // Clears strokes from an earlier session before the view is shown.
        activity.paintView.reset();
        activity.paintView.setVisibility(View.VISIBLE);
        activity.bannerFlipper.showNext();
    }

    /**
     * Draws the strokes into a copy of the page, mapped from the view onto the page through the
     * inverse of the matrix the page is shown with, and records the copy as the new page.
     */
    public void apply() {
        ColoringPageEditorActivity activity = getEditorActivityRef().get();
        Bitmap page = activity.getPageBitmap();
        // With no page or no strokes nothing is recorded, but paint mode still ends.
        if (page != null && !activity.paintView.isEmpty()) {
            // Draws into a mutable copy, so the current page bitmap is left unchanged.
            Bitmap merged = page.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(merged);
            Matrix inverse = new Matrix();
            activity.mainImage.getImageViewMatrix().invert(inverse);
            canvas.concat(inverse);
            activity.paintView.drawStrokes(canvas);
            activity.setPageBitmap(merged, true);
        }
        // Runs on both paths so the mode, gallery and banner are always restored.
        leavePaintMode(activity);
    }

    public void handleBack() {
        leavePaintMode(getEditorActivityRef().get());
    }

    private void leavePaintMode(ColoringPageEditorActivity activity) {
        activity.editMode = 0;
        activity.bottomGallery.setCurrentItem(0);
        activity.paintView.reset();
        activity.paintView.setVisibility(View.GONE);
        // Pairs with the showNext in startPaintMode; each leave steps the banner back once.
        activity.bannerFlipper.showPrevious();
    }
}
