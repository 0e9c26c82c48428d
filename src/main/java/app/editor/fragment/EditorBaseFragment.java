package app.editor.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.daldario.coloring.club.edit.ColoringPageEditorActivity;

import java.lang.ref.WeakReference;

/**
 * Base fragment for the editor tools; keeps a weak reference to the hosting editor activity.
 */

public abstract class EditorBaseFragment extends Fragment {

    /**
     * Weak, so the fragment does not keep the editor activity alive.
     */
    protected WeakReference<ColoringPageEditorActivity> editorActivity;

    /**
     * Created once, on the first call, and never refreshed after that. requireEditorActivity needs
     * this to have run first.
     */
    protected WeakReference<ColoringPageEditorActivity> getEditorActivityRef() {

        if (editorActivity == null) {
            editorActivity = new WeakReference<>((ColoringPageEditorActivity) getActivity());
        }
        return editorActivity;
    }

    public ColoringPageEditorActivity requireEditorActivity() {
        return editorActivity.get();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // save a reference to the host activity
        getEditorActivityRef();
    }

    @Override
    public void onResume() {

        super.onResume();

        // save a reference to the host activity
        getEditorActivityRef();
    }
}
