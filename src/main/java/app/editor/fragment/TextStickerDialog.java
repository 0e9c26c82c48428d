/*
 * Full-screen dialog for entering or editing a text sticker's text, font and size. Callers open it
 * through showDefault or showWithText, which pack the starting values into the fragment arguments
 * and show it. onViewCreated reads those values back into an EditText and a BorderedTextView
 * preview. Typing is mirrored into the preview, the SeekBar sets the preview's pixel size, and the
 * font list swaps the typeface on both views. On Done the keyboard is hidden and, if text was
 * entered, the listener from setCallback receives the preview's text, typeface name and
 * whole-number size before the dialog closes.
 */
package app.editor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.view.BorderedTextView;

import callbacks.TextConfirmListener;

import ui.stickers.FontPickerAdapter;

/**
 * Dialog to add a text sticker to the drawing
 */

public class TextStickerDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {


    /**
     * Used as the fragment tag when the dialog is shown, so it can be found again in the
     * activity's FragmentManager.
     */
    public static final String TAG = TextStickerDialog.class.getSimpleName();

    /**
     * Argument keys written by showWithText and read in onViewCreated. The size is stored as a
     * float, and the typeface as an asset path or the marker "DEFAULT".
     */
    private static final String ARG_INPUT_TEXT = "extra_input_text";

    private static final String ARG_FONT_SIZE = "extra_font_size";

    private static final String ARG_TYPE_FACE_NAME = "extra_type_face_name";

    private EditText mAddTextEditText;
    /**
     * Asset path of the font last chosen in the picker; only applyFontName writes it, so it stays
     * null until a font is picked.
     */
    private String fontName;

    /**
     * The preview is the source of every value sent on Done, so it must stay in step with the
     * EditText.
     */
    public BorderedTextView previewTextView;


    private Handler handler = new Handler();

    /**
     * Read only when Done is clicked, so a caller may set it right after showWithText returns; if
     * it is still null, the entered text is dropped.
     */
    private TextConfirmListener callback;
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is used directly as the preview size in pixels. This also fires when
        // onViewCreated sets the initial progress, because the listener is attached before that.
        if (seekBar.getId() == R.id.font_size) {
            previewTextView.setTextSizePX(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The name is an asset path: both the editing field and the preview get the face loaded from
     * assets, and the preview also keeps the name so Done can report it.
     */
    private void applyFontName(String fontName) {
        this.fontName = fontName;
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), fontName);
        mAddTextEditText.setTypeface(font);
        previewTextView.setTypeFaceName(fontName);
        previewTextView.setTypeface(font);
    }




    private void onDoneClicked(View view) {


        // Hidden before dismiss, while the EditText still has a window token to pass to the input
        // method.
        hideKeyboard();

        // Emptiness is checked on the EditText, but the values sent come from the preview, which
        // afterTextChanged keeps equal to it.
        if (!TextUtils.isEmpty(mAddTextEditText.getText().toString())) {

            if (callback != null) {
                // The preview's float pixel size is truncated for the listener, e.g. 125.0 becomes
                // 125.
                callback.onTextConfirmed(previewTextView.getText().toString(),previewTextView.getTypeFaceName(),(int)previewTextView.getTextSize());
            }
        }

        // Dismissed whether or not anything was confirmed.
        dismiss();
    }



    /**
     * Starts empty, with the "DEFAULT" marker, which keeps the layout's own face, and a size of
     * 125 px.
     */
    public static TextStickerDialog showDefault(@NonNull final AppCompatActivity activity) {

        return showWithText(activity,"","DEFAULT",125);
    }


    /**
     * Returns the shown fragment so the caller can attach a listener; the values travel in the
     * arguments Bundle and are applied once the view exists.
     */
    public static TextStickerDialog showWithText(@NonNull final AppCompatActivity activity, @NonNull final String inputText, @NonNull  String typeface, float charSize) {

        Bundle args = new Bundle();
        args.putString(ARG_INPUT_TEXT, inputText);
        args.putFloat(ARG_FONT_SIZE, charSize);
        args.putString(ARG_TYPE_FACE_NAME,typeface);

        TextStickerDialog fragment = new TextStickerDialog();
        fragment.setArguments(args);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragment.show(fragmentManager, TAG);

        return fragment;
    }

    public void hideKeyboard() {
        // Relies on mAddTextEditText, so this only works after onViewCreated has run.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddTextEditText.getWindowToken(), 0);
    }

    public void setCallback(TextConfirmListener callback) {
        this.callback = callback;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_text_sticker, container, false);
    }

    /**
     * Stretches the dialog window to fill the screen with a transparent background and forces the
     * soft keyboard to show.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(width, height);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();


    }


    /**
     * Binds the views, applies the starting text, font and size from the arguments, then wires
     * live preview updates, the font list and the Done button.
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SeekBar sb = view.findViewById(R.id.font_size);
        sb.setOnSeekBarChangeListener(this);

        mAddTextEditText = view.findViewById(R.id.add_text_edit_text);

        previewTextView = view.findViewById(R.id.border_text);

        // The same text goes into both views, so the preview matches before any typing.
        if (getArguments().getString(ARG_INPUT_TEXT) != null) {
            previewTextView.setText(getArguments().getString(ARG_INPUT_TEXT));
            mAddTextEditText.setText(getArguments().getString(ARG_INPUT_TEXT));
        }
        // "DEFAULT" keeps the typeface from the layout; any other value is loaded as an asset
        // font.
        if (getArguments().getString(ARG_TYPE_FACE_NAME) != null && !getArguments().getString(ARG_TYPE_FACE_NAME).equals("DEFAULT")) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), getArguments().getString(ARG_TYPE_FACE_NAME));
           mAddTextEditText.setTypeface(font);
           previewTextView.setTypeFaceName(getArguments().getString(ARG_TYPE_FACE_NAME));
           previewTextView.setTypeface(font);
        }

        // A missing size reads as 0 from the Bundle, and any value of 0 or below falls back to 125
        // px. A valid size such as 31.7 is truncated to 31 for both the preview and the SeekBar.
        if (getArguments().getFloat(ARG_FONT_SIZE) > 0) {
            System.out.println("inital font size: " + getArguments().getFloat(ARG_FONT_SIZE));
            previewTextView.setTextSizePX((int) getArguments().getFloat(ARG_FONT_SIZE));
            ((SeekBar) view.findViewById(R.id.font_size)).setProgress((int) getArguments().getFloat(ARG_FONT_SIZE));
        }
        else{
            previewTextView.setTextSizePX(125);
            ((SeekBar) view.findViewById(R.id.font_size)).setProgress(125);
        }

        // Focused so the keyboard forced open in onStart types into this field.
        mAddTextEditText.requestFocus();



        // Only afterTextChanged acts, copying the full text into the preview after every edit.
        mAddTextEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                previewTextView.setText(editable.toString());
            }
        });

        TextView addTextDoneTextView = view.findViewById(R.id.add_text_done_tv);
        RecyclerView fontPickRecyclerView = view.findViewById(R.id.add_text_font_picker_recycler_view);

        // A single horizontal row of font samples.
        fontPickRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        fontPickRecyclerView.setHasFixedSize(true);

        FontPickerAdapter fontPickerAdapter = new FontPickerAdapter(getContext());
        // The adapter reports the chosen font as an asset path, which applyFontName applies to
        // both views.
        fontPickerAdapter.setFontSelectListener((fontName) -> applyFontName(fontName));
        fontPickRecyclerView.setAdapter(fontPickerAdapter);

        addTextDoneTextView.setOnClickListener((v) -> onDoneClicked(v));
    }





}
