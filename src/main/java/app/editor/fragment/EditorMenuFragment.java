/*
 * Shows the editor's main tool menu with four buttons and routes each tap to one editing tool.
 * onCreateView inflates the layout, and onActivityCreated then looks up the buttons in it, so the
 * lookups depend on that call order. A tap logs an analytics event tagged with
 * "activity"="editor", then switches the editor activity's bottom gallery to that tool's page and
 * puts the tool into its working mode. The background button instead opens a membership dialog.
 * Booleans published on clickableState switch all four buttons on or off at once, on the main
 * thread, until the view is destroyed.
 */
package app.editor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldario.coloring.club.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

public class EditorMenuFragment extends EditorBaseFragment implements View.OnClickListener{
    public static final String TAG = EditorMenuFragment.class.getName();

    /**
     * Holds the clickableState subscription made in onActivityCreated and is disposed in
     * onDestroyView.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View rootView;
    private View btnBackground;
    private View btnPaint;
    private View btnText;
    private View btnStickers;

    /**
     * A PublishSubject does not replay, so a value emitted before subscribeClickable runs never
     * reaches the buttons.
     */
    private final PublishSubject<Boolean> clickableState = PublishSubject.create();
    private void subscribeClickable(){
        // Observing on the main thread lets callers emit from any thread, because setClickable
        // must touch the views on the UI thread.
        disposables.add(clickableState.observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
            setButtonsClickable(v);
        }, EditorMenuFragment::onError));
    }

    private void setButtonsClickable(Boolean v) throws Exception {
        btnPaint.setClickable(v);
        btnBackground.setClickable(v);
        btnText.setClickable(v);
        btnStickers.setClickable(v);
    }

    public static EditorMenuFragment newInstance(){
        return new EditorMenuFragment();
    }

    private static void onError(Throwable t) throws Exception{}
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is assigned in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated.
        btnPaint = rootView.findViewById(R.id.btn_paint);
        btnBackground = rootView.findViewById(R.id.btn_background);
        btnText = rootView.findViewById(R.id.btn_text);
        btnStickers = rootView.findViewById(R.id.btn_stickers);

        btnBackground.setVisibility(View.VISIBLE);
        btnBackground.setOnClickListener(this);
        btnPaint.setVisibility(View.VISIBLE);
        btnPaint.setOnClickListener(EditorMenuFragment.this);
        btnText.setVisibility(View.VISIBLE);
        btnText.setOnClickListener(EditorMenuFragment.this);
        btnStickers.setVisibility(View.VISIBLE);
        btnStickers.setOnClickListener(EditorMenuFragment.this);

        subscribeClickable();
    }

    public void reset(){
    }

    @Override
    public void onClick(View v) {
        // Matches by reference against the stored button fields, so only these four views trigger
        // an action.
        if(v == btnStickers){
            Bundle params = new Bundle();
            params.putString("activity","editor");
            editorActivity.get().analytics.logEvent("menu_clicked_stickers",params);
            openStickerEditor();
        }else if(v == btnText){
            Bundle params = new Bundle();
            params.putString("activity","editor");
            editorActivity.get().analytics.logEvent("menu_clicked_text",params);
            openTextEditor();
        }else if(v == btnPaint){
            Bundle params = new Bundle();
            params.putString("activity","editor");
            editorActivity.get().analytics.logEvent("menu_clicked_draw",params);
            openDrawEditor();
        }else if(v == btnBackground){
            Bundle params = new Bundle();
            params.putString("activity","editor");
            editorActivity.get().analytics.logEvent("menu_clicked_background",params);
            openBackgroundEditor();
        }
    }

    private void openTextEditor(){
        // Gallery pages are 1 for drawing, 2 for text and 3 for stickers, as the three open
        // methods set them.
        editorActivity.get().bottomGallery.setCurrentItem(2);
        editorActivity.get().textFragment.enterStickerMode();
    }

    private void openBackgroundEditor(){
        // Does nothing when the activity reference is cleared or no page bitmap is loaded yet.
        if(editorActivity.get() == null || editorActivity.get().pageBitmap == null)
            return;
        editorActivity.get().showMembershipDialog();
    }

    private void openDrawEditor(){
        editorActivity.get().bottomGallery.setCurrentItem(1);
        editorActivity.get().paintFragment.startPaintMode();
    }

    private void openStickerEditor(){
        editorActivity.get().bottomGallery.setCurrentItem(3);
        editorActivity.get().stickersFragment.returnToEditor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_fragment_edit_image_main_menu, null);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Disposing before super ends the clickable subscription while the button views still
        // exist.
        disposables.dispose();
        super.onDestroyView();
    }
}
