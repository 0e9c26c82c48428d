package app.editor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldario.coloring.club.R;

import i5.a_2;

public class EditorMenuFragment extends EditorBaseFragment implements View.OnClickListener{
    public static final String TAG = EditorMenuFragment.class.getName();

    private final y3.a_2 disposables = new y3.a_2();
    private View rootView;
    private View btnBackground;
    private View btnPaint;
    private View btnText;
    private View btnStickers;

    private final a_2<Boolean> clickableState = a_2.<Boolean>I();
    private void subscribeClickable(){
        disposables.a(clickableState.C(x3.a_2.a()).z(v -> {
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
        if(v == btnStickers){
            Bundle params = new Bundle();
            params.putString("activity","editor");
            activityRef.get().analytics.logEvent("menu_clicked_stickers",params);
            openStickerEditor();
        }else if(v == btnText){
            Bundle params = new Bundle();
            params.putString("activity","editor");
            activityRef.get().analytics.logEvent("menu_clicked_text",params);
            openTextEditor();
        }else if(v == btnPaint){
            Bundle params = new Bundle();
            params.putString("activity","editor");
            activityRef.get().analytics.logEvent("menu_clicked_draw",params);
            openDrawEditor();
        }else if(v == btnBackground){
            Bundle params = new Bundle();
            params.putString("activity","editor");
            activityRef.get().analytics.logEvent("menu_clicked_background",params);
            openBackgroundEditor();
        }
    }

    private void openTextEditor(){
        activityRef.get().bottomGallery.setCurrentItem(2);
        activityRef.get().textFragment.startTextMode();
    }

    private void openBackgroundEditor(){
        if(activityRef.get() == null || activityRef.get().pageBitmap == null)
            return;;
        activityRef.get().showMembershipDialog();
    }

    private void openDrawEditor(){
        activityRef.get().bottomGallery.setCurrentItem(1);
        activityRef.get().paintFragment.startPaintMode();
    }

    private void openStickerEditor(){
        activityRef.get().bottomGallery.setCurrentItem(3);
        activityRef.get().stickersFragment.returnToEditor();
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
        disposables.dispose();
        super.onDestroyView();
    }
}
