/*
 * Runs the text-sticker mode of the page editor. enterStickerMode hides the main image, shows the
 * host's sticker panel over the page bitmap and fits it into the zoom frame. The add button and
 * each sticker's edit button open TextStickerDialog, whose callback creates or updates a sticker
 * view with its own style, alignment, rotation and delete controls. A single tap selects one
 * sticker and deselects the rest, with selection kept as a Boolean tag on each border frame.
 * saveImage hides all controls and renders the panel at page-bitmap scale for the activity, then
 * exitStickerMode clears the stickers and restores the editor.
 */
package app.editor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;
import com.daldario.coloring.club.edit.layout.ZoomLayout;
import com.daldario.coloring.club.edit.view.BorderedTextView;
import com.daldario.coloring.club.edit.view.TextStickerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import dialogs.DialogFactory;

import touch.StickerTouchListener;

import surface.EditorSurface;
import callbacks.StickerGestureCallback;
import callbacks.StickerHost;
import callbacks.StickerSelectionListener;

import io.reactivex.Single;

import io.reactivex.android.schedulers.AndroidSchedulers;


import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class TextStickerFragment extends EditorBaseFragment implements StickerHost, View.OnClickListener, EditorSurface, StickerSelectionListener {

    /**
     * Holds the pending save task so onDestroy can dispose it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set in onCreateView and read in onActivityCreated, which the fragment lifecycle runs
     * afterwards.
     */
    private View rootView;
    /**
     * Found in the host activity's layout, not in this fragment's; stickers are added as its
     * children.
     */
    private TextStickerView stickerPanel;
    private InputMethodManager imm;
    /**
     * Holds the same views as the panel's sticker children, in the order they were added.
     * attachStickerView, removeSticker and removeAllStickers change both together.
     */
    private List<View> stickerViews;
    /**
     * Frame whose child scale updateScale sets so the whole panel fits on screen.
     */
    private ZoomLayout zoomLayout;

    private Dialog loadingDialog;

    /**
     * Needs a focused view in the activity, whose window token is passed to the input method.
     */
    public void hideKeyboard() {
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            if (isKeyboardActive()) imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * InputMethodManager.isActive() with no argument reports whether any view is currently active
     * in the input method.
     */
    private boolean isKeyboardActive()
    {
        return imm.isActive();
    }

    /**
     * super stores the weak reference to the host first; every lookup below goes through it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        WeakReference<ColoringPageEditorActivity> editorActivityRef = getEditorActivityRef();
        imm = (InputMethodManager) editorActivityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);

        stickerPanel = editorActivityRef.get().findViewById(R.id.text_sticker_panel);
        // Drawing cache is enabled on the panel; saveImage later raises its quality to high before
        // capturing.
        stickerPanel.setDrawingCacheEnabled(true);
        stickerViews = new ArrayList<>();
        zoomLayout = editorActivityRef.get().findViewById(R.id.text_sticker_panel_frame);

        // set click listener
        rootView.findViewById(R.id.back_to_main).setOnClickListener(new BackClickListener());

        LinearLayout addTextBtn = rootView.findViewById(R.id.add_text_btn);

        addTextBtn.setOnClickListener(this);

    }

    /**
     * The add button opens an empty default dialog, and a confirmed result becomes a new sticker.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_text_btn) {
            TextStickerDialog.showDefault(editorActivity.get()).setCallback((text, typeface, size) -> addSticker(text, typeface, size));
        }
    }

    public static TextStickerFragment newInstance() {
        return new TextStickerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The loading dialog is created here, while the activity is available.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_fragment_edit_image_add_text, container, false);

        loadingDialog = DialogFactory.create(getActivity(), R.string.loading);

        return rootView;
    }

    /**
     * Disposing cancels a pending save, so onBitmapSaved and onSaveError don't run against a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * deselectAll(null) comes first so no border or control buttons are drawn into the captured
     * bitmap.
     */
    public void saveImage() {

        deselectAll(null);

        stickerPanel.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The panel's views are laid out and drawn on the main thread, which owns them; the result
        // or error is handled there too.
        Disposable saveTask = Single.fromCallable(this::renderBitmap)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onBitmapSaved,
                        this::onSaveError);

        // Both the render and its result run on the main thread, which owns the panel's views.
        disposables.add(saveTask);

    }

    private Bitmap renderBitmap() throws Exception {
        return captureStickerBitmap(stickerPanel); // Captures current view
    }

    /**
     * With no stickers the page bitmap is left untouched; the mode is exited either way.
     */
    private void onBitmapSaved(Bitmap result) throws Exception {
        if (stickerViews.size() > 0) editorActivity.get().setPageBitmap(result, true);
        exitStickerMode();
    }

    /**
     * A failed render still leaves sticker mode, discarding the stickers, then reports the failure
     * in a toast.
     */
    private void onSaveError(Throwable error) throws Exception {

        error.printStackTrace();

        exitStickerMode();
        Toast.makeText(getContext(), getString(R.string.saveFailed), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Reverses enterStickerMode: editMode goes from 2 back to 0, the gallery returns to its first
     * item, the main image shows again, and the banner steps back. All stickers are removed, so
     * anything not already passed to setPageBitmap is lost.
     */
    public void exitStickerMode() {
        hideKeyboard();

        removeAllStickers();


        editorActivity.get().editMode = 0;
        editorActivity.get().bottomGallery.setCurrentItem(0);
        editorActivity.get().mainImage.setVisibility(View.VISIBLE);
        editorActivity.get().bannerFlipper.showPrevious();
        stickerPanel.setVisibility(View.GONE);
    }

    /**
     * Leaves sticker mode without rendering, so added stickers are discarded.
     */
    private final class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            exitStickerMode();
        }
    }

    private void onDeleteClicked(View sticker, View view) {
        removeSticker(sticker);
    }

    private void onEditClicked(View sticker, View view) { openTextEditor(sticker); }

    private void onTextEdited(View sticker, String text, String typeface, int size) { updateSticker(sticker, text, typeface, size); }

    /**
     * Scales the panel to fit inside the zoom frame while keeping its aspect ratio. Example: a
     * 1080×1500 frame and a 2000×1500 panel give min(0.54, 1.0) = 0.54.
     */
    private void updateScale() {
        float width = zoomLayout.getWidth();
        float height = zoomLayout.getHeight();
        float stickerWidth = stickerPanel.getWidth();
        float stickerHeight = stickerPanel.getHeight();
        // Before layout, sizes are 0; returning here avoids dividing by zero and an infinite
        // scale.
        if (stickerHeight == 0 ||  stickerWidth == 0 || height == 0 || width == 0) return;
        float scale = Math.min(width / stickerWidth, height / stickerHeight);
        zoomLayout.setChildScale(scale);
    }

    /**
     * A sticker with text reopens the dialog with its current text, face name and pixel size;
     * otherwise the dialog starts from the defaults.
     */
    private void openTextEditor(View sticker) {

        TextStickerDialog dialog;
        BorderedTextView textView = sticker.findViewById(R.id.border_text);
        if (textView.getText() != null && !textView.getText().equals("")){
            dialog = TextStickerDialog.showWithText(editorActivity.get(), textView.getText().toString(),textView.getTypeFaceName(),textView.getTextSize());
        }
        else{
            dialog = TextStickerDialog.showDefault(editorActivity.get());
        }
        // The listener captures this sticker, so a confirmed edit updates it in place instead of
        // adding a new one.
        dialog.setCallback((text, typeface, size) -> onTextEdited(sticker, text, typeface, size));
    }

    /**
     * Removes the sticker from both the panel and stickerViews, keeping them in step, then clears
     * any selection.
     */
    private void removeSticker(View sticker) {
        stickerPanel.removeView(sticker);
        stickerViews.remove(sticker);
        stickerPanel.invalidate();
        deselectAll(null);
    }

    /**
     * Applies an edit from the dialog to an existing sticker.
     */
    private void updateSticker(View sticker, String text, String typeface, int size) {
        BorderedTextView textView = sticker.findViewById(R.id.border_text);

        Bundle params = new Bundle();
        params.putString("class", "AddTextFragment");
        // The analytics event is logged on every confirmed edit, before the checks below.
        editorActivity.get().analytics.logEvent("added_text", params);

        // Skipped when the text is empty or the sticker is no longer tracked, e.g. it was deleted
        // while the dialog was open.
        if (textView != null && stickerViews.contains(sticker) && !TextUtils.isEmpty(text)) {

            stickerPanel.updateViewLayout(sticker, sticker.getLayoutParams());

            // Update list
            int index = stickerViews.indexOf(sticker);
            // stickerViews holds the same view object, so this changes the sticker shown on the
            // panel.
            BorderedTextView view = stickerViews.get(index).findViewById(R.id.border_text);
            view.setTextSizePX(size);
            view.setTypeFaceName(typeface);
            view.setText(text);
            // Only a real asset path reloads the face; "DEFAULT" leaves the current typeface in
            // place.
            if (!typeface.equals("DEFAULT")){
                Typeface font = Typeface.createFromAsset(requireContext().getAssets(), typeface);
                view.setTypeface(font);
            }


            if (index > -1) {
                stickerViews.set(index, sticker);
            }
        }
    }

    /**
     * Clears both the panel and the list so they stay in step.
     */
    private void removeAllStickers() {
        stickerPanel.removeAllViews();
        stickerViews.clear();
    }

    /**
     * Inflates one sticker with a null parent; addSticker sets its layout params later. Each
     * listener captures this sticker and its text view, so the buttons act only on their own
     * sticker. Control buttons are wired only when the border frame exists.
     */
    private View createStickerView() {

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View sticker = layoutInflater.inflate(R.layout.view_text_sticker, null);
        RelativeLayout mainFrame = sticker.findViewById(R.id.sticker_border);

        BorderedTextView textView =  sticker.findViewById(R.id.border_text);

        if (mainFrame != null) {
            ImageView deleteBtn = sticker.findViewById(R.id.sticker_delete_btn);

            if (deleteBtn != null) {
                deleteBtn.setOnClickListener((view) -> onDeleteClicked(sticker, view));
            }
            ImageView editBtn = sticker.findViewById(R.id.sticker_edit_btn);

            if (editBtn != null) {
                editBtn.setOnClickListener((view) -> onEditClicked(sticker, view));
            }

            ImageView boldButton = sticker.findViewById(R.id.sticker_bold_btn);
            // Toggles bold by rebuilding from the base face, either built-in or loaded from
            // assets. Styles don't combine: bold and italic each replace the other.
            boldButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only an exact BOLD style counts as bold: a bold-italic face (style 3) is not
                    // 1, so a click sets it to plain bold.
                    if ((textView.getTypeface().getStyle() == Typeface.BOLD))
                    {

                        if (textView.getTypeFaceName().equals("DEFAULT")){
                            textView.setTypeface(Typeface.DEFAULT);
                        }
                        else{
                            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), textView.getTypeFaceName());
                            textView.setTypeface(typeface);
                        }

                    } else
                    {

                        if (textView.getTypeFaceName().equals("DEFAULT")){
                            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        }
                        else{
                            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), textView.getTypeFaceName());
                            textView.setTypeface(typeface, Typeface.BOLD);
                        }

                    }
                }
            });

            ImageView italicButton = sticker.findViewById(R.id.sticker_italic_btn);
            // Same toggle rule as bold, using ITALIC; a bold face clicked here becomes italic
            // only.
            italicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((textView.getTypeface().getStyle() == Typeface.ITALIC))
                    {
                        if (textView.getTypeFaceName().equals("DEFAULT")){
                            textView.setTypeface(Typeface.DEFAULT);
                        }
                        else{
                            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), textView.getTypeFaceName());
                            textView.setTypeface(typeface);
                        }

                    } else
                    {

                        if (textView.getTypeFaceName().equals("DEFAULT")){
                            textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                        }
                        else{
                            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), textView.getTypeFaceName());
                            textView.setTypeface(typeface, Typeface.ITALIC);
                        }

                    }
                }
            });

            ImageView underlineButton = sticker.findViewById(R.id.sticker_underline_btn);
            underlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Underline is a single paint flag bit, set with OR and cleared with AND NOT,
                    // leaving the other flags unchanged.
                    if ((textView.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) > 0)
                    {
                        textView.setPaintFlags(textView.getPaintFlags()&(~Paint.UNDERLINE_TEXT_FLAG));
                    } else
                    {
                        textView.setPaintFlags(textView.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
                    }
                }
            });

            // Alignment acts on the text inside the text view; the sticker's position on the panel
            // is unchanged.
            ImageView leftButton = sticker.findViewById(R.id.sticker_left_btn);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textView.setGravity(Gravity.START);
                }
            });

            ImageView centerButton = sticker.findViewById(R.id.sticker_center_btn);
            centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textView.setGravity(Gravity.CENTER);
                }
            });

            ImageView rightButton = sticker.findViewById(R.id.sticker_right_btn);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textView.setGravity(Gravity.END);
                }
            });

            ImageView noRotationButton = sticker.findViewById(R.id.sticker_norotation_btn);
            noRotationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets only the rotation; position and size are left as they are.
                    sticker.setRotation(0f);
                }
            });
        }

        return sticker;
    }

    /**
     * Runs updateScale once after the panel's next layout pass, when its size is known, then
     * unregisters so later layouts don't rescale.
     */
    private void addLayoutListener() {
        stickerPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                stickerPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateScale();
            }
        });
    }

    /**
     * Renders the panel scaled so its longer relative side matches the page bitmap. Example: a
     * 2000×1500 page and a 1000×800 panel give scales 2.0 and 1.875; the minimum, 1.875, yields a
     * 1875×1500 bitmap. ARGB_4444 uses two bytes per pixel.
     */
    private Bitmap captureStickerBitmap(View view) {

        Bitmap sourceBitmap = editorActivity.get().getPageBitmap();

        int sourceW = sourceBitmap.getWidth();
        int sourceH = sourceBitmap.getHeight();

        float scaleX = sourceW / (float) view.getWidth();
        float scaleY = sourceH / (float) view.getHeight();

        float scale = Math.min(scaleX, scaleY);

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        Bitmap result = Bitmap.createBitmap(
                (int) (view.getWidth() * scale),
                (int) (view.getHeight() * scale),
                Bitmap.Config.ARGB_4444
        );

        Canvas canvas = new Canvas(result);
        canvas.setMatrix(matrix);

        // Re-lays the view at the origin at its current size, so drawing starts at the bitmap's
        // corner.
        view.layout(0, 0, view.getWidth(), view.getHeight());
        view.draw(canvas);

        return result;
    }

    /**
     * Hides the border and every control on each sticker except the one passed in, and marks it
     * unselected. Passing null deselects all of them.
     */
    private void deselectAll(@Nullable View view) {
        for (View current : stickerViews) {
            if (current != view) {
                RelativeLayout mainFrame = current.findViewById(R.id.sticker_border);
                mainFrame.setBackgroundResource(0);
                ImageView deleteBtn = current.findViewById(R.id.sticker_delete_btn);
                deleteBtn.setVisibility(View.GONE);
                ImageView editBtn = current.findViewById(R.id.sticker_edit_btn);
                editBtn.setVisibility(View.GONE);

                ImageView boldButton = current.findViewById(R.id.sticker_bold_btn);
                boldButton.setVisibility(View.GONE);

                ImageView italicButton = current.findViewById(R.id.sticker_italic_btn);
                italicButton.setVisibility(View.GONE);

                ImageView underlineButton = current.findViewById(R.id.sticker_underline_btn);
                underlineButton.setVisibility(View.GONE);

                ImageView leftButton = current.findViewById(R.id.sticker_left_btn);
                leftButton.setVisibility(View.GONE);

                ImageView centerButton = current.findViewById(R.id.sticker_center_btn);
                centerButton.setVisibility(View.GONE);

                ImageView rightButton = current.findViewById(R.id.sticker_right_btn);
                rightButton.setVisibility(View.GONE);


                ImageView norotationButton = current.findViewById(R.id.sticker_norotation_btn);
                norotationButton.setVisibility(View.GONE);

                mainFrame.setTag(false);
            }
        }
    }

    /**
     * Builds a sticker from a confirmed dialog result, wires its touch and tap handling, and adds
     * it to the panel.
     */
    private void addSticker(String text, String typeface, int size) {
        View stickerView = createStickerView();
        BorderedTextView textView =  stickerView.findViewById(R.id.border_text);
        ImageView stickerDeleteBtn = stickerView.findViewById(R.id.sticker_delete_btn);

        ImageView stickerEditBtn = stickerView.findViewById(R.id.sticker_edit_btn);

        ImageView stickerBoldBtn = stickerView.findViewById(R.id.sticker_bold_btn);

        ImageView stickerItalicBtn = stickerView.findViewById(R.id.sticker_italic_btn);

        ImageView stickerUnderLineBtn = stickerView.findViewById(R.id.sticker_underline_btn);

        ImageView stickerLeftBtn = stickerView.findViewById(R.id.sticker_left_btn);

        ImageView stickerCenterBtn = stickerView.findViewById(R.id.sticker_center_btn);

        ImageView stickerRightBtn = stickerView.findViewById(R.id.sticker_right_btn);

        ImageView stickerNoRotationBtn = stickerView.findViewById(R.id.sticker_norotation_btn);

        RelativeLayout mainFrame = stickerView.findViewById(R.id.sticker_border);



        // A null or "DEFAULT" name uses the built-in face; the name is stored on the view as
        // given, even when null.
        if (typeface == null || typeface.equals("DEFAULT")){
            textView.setTypeface(Typeface.DEFAULT);
        }
        else{

            Typeface font = Typeface.createFromAsset(requireContext().getAssets(), typeface);
            textView.setTypeface(font);
        }
        textView.setText(text);
        textView.setTextSizePX(size);
        textView.setTypeFaceName(typeface);
        // Posted so it runs after the view has been measured; the text view is then widened by 40
        // px beyond its measured width.
        textView.post(new Runnable() {
            @Override
            public void run() {
                int tempWidth = textView.getWidth() + 40;
                textView.setWidth(tempWidth);
                textView.setDrawingCacheEnabled(true);
            }
        });
        stickerView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Touch handling for moving the sticker is delegated to StickerTouchListener, with this
        // fragment passed as the host.
        StickerTouchListener stickerTouchListener = new StickerTouchListener(stickerDeleteBtn, stickerPanel, editorActivity.get().mainImage, this, getContext());

        StickerGestureCallback gestureCallback = new StickerGestureCallback() {
            boolean wasSingleTap = false;

            @Override
            public void onDoubleTap() {

            }

            // A tap on an unselected sticker shows its border and controls and deselects the rest.
            // A tap on an already selected sticker leaves it selected.
            @Override
            public void onSingleTap() {
                // A missing tag counts as unselected, as it is for a newly added sticker.
                Boolean isSelected = (mainFrame.getTag() != null) && ((Boolean) mainFrame.getTag());
                if (!isSelected) {
                    mainFrame.setBackgroundResource(R.drawable.background_border);
                    stickerDeleteBtn.setVisibility(View.VISIBLE);
                    mainFrame.setTag(true);

                    stickerEditBtn.setVisibility(View.VISIBLE);
                    stickerBoldBtn.setVisibility(View.VISIBLE);
                    stickerItalicBtn.setVisibility(View.VISIBLE);
                    stickerUnderLineBtn.setVisibility(View.VISIBLE);
                    stickerLeftBtn.setVisibility(View.VISIBLE);
                    stickerCenterBtn.setVisibility(View.VISIBLE);
                    stickerRightBtn.setVisibility(View.VISIBLE);
                    stickerNoRotationBtn.setVisibility(View.VISIBLE);

                    deselectAll(stickerView);
                    wasSingleTap = true;
                } else {
                    wasSingleTap = false;
                }
            }

            @Override
            public void onRelease() {

            }
        };

        stickerTouchListener.setGestureCallback(gestureCallback);
        stickerView.setOnTouchListener(stickerTouchListener);

        attachStickerView(stickerView);
    }

    /**
     * Adds the sticker to the panel and to the list together. deselectAll then clears the
     * selection on every other sticker; the new one starts unselected because its tag is unset.
     */
    private void attachStickerView(View stickerView) {
        stickerView.setDrawingCacheEnabled(true);
        stickerPanel.addView(stickerView);
        stickerViews.add(stickerView);
        deselectAll(stickerView);
    }

    /**
     * Does nothing until the base class has stored the activity reference in onActivityCreated or
     * onResume. Sets editMode to 2, which exitStickerMode resets to 0.
     */
    public void enterStickerMode() {
        if (editorActivity != null) {
            // Set the main image invisible and show the page bitmap
            // as the background of the sticker panel instead.
            editorActivity.get().editMode = 2;
            editorActivity.get().mainImage.setVisibility(View.GONE);
            // The panel shows the current page bitmap in place of the hidden main image.
            stickerPanel.setBackgroundBitmap(editorActivity.get().getPageBitmap());

            editorActivity.get().bannerFlipper.showNext();

            // Show the editor panel.
            stickerPanel.setVisibility(View.VISIBLE);

            // Fit the panel into the zoom frame once it is laid out.
            addLayoutListener();
        }
    }

    /**
     * Reloads the panel background from the activity's current page bitmap.
     */
    @Override
    public void refreshBackground() {
        stickerPanel.setBackgroundBitmap(editorActivity.get().getPageBitmap());
    }

    @Override
    public void onEditCancelled() {
    }

    @Override
    public void onStickerSelected(View newSelectedSticker) {

    }

    @Override
    public void onEditApplied() {
    }
}
