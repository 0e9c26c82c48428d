package com.daldario.coloring.club.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text of a text sticker (inside its border frame) and of the text dialog's preview. Keeps the
 * name of its typeface asset, "DEFAULT" for the system face, so the face can be loaded again.
 */
public class BorderedTextView extends AppCompatTextView {

    /**
     * Stays "DEFAULT" until a typeface asset name is set.
     */
    private String typeFaceName = "DEFAULT";

    public BorderedTextView(Context context) {
        super(context);
    }

    public BorderedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getTypeFaceName() {
        return typeFaceName;
    }

    public void setTypeFaceName(String typeFaceName) {
        this.typeFaceName = typeFaceName;
    }

    /**
     * The size is in pixels, as getTextSize returns it.
     */
    public void setTextSizePX(int size) {
        // Uses pixel units so that a value read from getTextSize goes back unchanged. The float
        // overload of setTextSize would read it as sp and scale it by density.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
