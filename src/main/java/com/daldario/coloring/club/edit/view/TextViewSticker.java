/*
 * Draws multi-line text with a white fill and a black outline, centered across a view that fills
 * its parent, and shrinks the font step by step when the text overflows. onMeasure records the
 * view size as the parent size; onDraw splits the text on newlines, and drawLines measures the
 * lines, sets the shared line height, calls rescaleText and then draws each line. Each shrink goes
 * through setFontSize, which invalidates the view, so the font keeps dropping by 4 over later
 * draws until the measured text fits. Measurements sit in public fields that later calls read, so
 * the numbers rescaleText sees depend on which method ran last.
 */
package com.daldario.coloring.club.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextViewSticker extends AppCompatImageView {

    /**
     * Static, so shared by every instance; lineHeight in particular is overwritten by whichever
     * sticker draws or initializes last.
     */
    public static int DEFAULT_TEXT_SIZE = 120;
    public static int lineHeight = 120;
    public static int lineGap = 10;
    private int borderSize;
    private int fontSize = DEFAULT_TEXT_SIZE;
    private Typeface typeface = Typeface.DEFAULT;
    private final TextPaint fillPaint = new TextPaint();
    private final TextPaint strokePaint = new TextPaint();
    private final List<String> lines = new ArrayList<>(2);
    private String text = "";
    private String typeFaceName;
    /**
     * parentWidth and parentHeight are set only in onMeasure, from the same spec sizes as
     * viewWidth and viewHeight.
     */
    public int viewWidth, viewHeight, parentHeight = 0, parentWidth = 0;
    public int currentTextWidth = 0, currentTextHeight = 0, maxTextWidth = 0, maxTextHeight = 0;
    /**
     * Height of the glyphs' tight bounding box, not the font's ascent plus descent, so lines
     * without tall or descending letters measure shorter; null or empty gives 0.
     */
    public static int measureTextHeight(Paint paint, String str) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect.bottom - rect.top;
    }


    public TextViewSticker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public TextViewSticker(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    /**
     * Sums each character's width rounded up to a whole pixel, so the total can exceed the paint's
     * own measure: widths 10.2 and 10.2 give 11 + 11 = 22.
     */
    public int measureTextWidth(Paint paint, String str) {
        int width = 0;
        if (str == null || str.length() <= 0) {
            return 0;
        }
        int length = str.length();
        float[] widths = new float[length];
        paint.getTextWidths(str, widths);
        for (int i = 0; i < length; i++) {
            width += (int) Math.ceil(widths[i]);
        }
        return width;
    }

    private void init(Context context) {
        this.typeface = Typeface.DEFAULT;
        this.typeFaceName = "DEFAULT";
        // The alignment set last is LEFT, which the x math in drawLines depends on.
        this.fillPaint.setColor(Color.WHITE);
        this.fillPaint.setTextAlign(Paint.Align.CENTER);
        this.fillPaint.setTextSize(DEFAULT_TEXT_SIZE);
        this.fillPaint.setTypeface(this.typeface);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setTextAlign(Paint.Align.LEFT);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // Starting outline width; rescaleText later lowers it to 3, 2 or 1 through setBorderSize
        // as the font shrinks.
        this.strokePaint.setStrokeWidth(6.0f);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setTypeface(this.typeface);
        this.strokePaint.setTextSize(DEFAULT_TEXT_SIZE);
        this.strokePaint.setTextAlign(Paint.Align.LEFT);
        this.strokePaint.setColor(Color.BLACK);
        initLayout();
    }

    /**
     * Empty text leaves lines as it was; otherwise lines is cleared first so repeated draws don't
     * pile up, and String.split drops trailing empty strings, so "a\n\n" gives one line.
     */
    protected void splitText() {
        if (TextUtils.isEmpty(this.text)) {
            return;
        }
        this.lines.clear();
        List<String> asList = Arrays.asList(this.text.split("\n"));
        this.lines.addAll(asList);
    }

    public void drawLines(Canvas canvas) {
        // Text of newlines only splits into no lines, so there is nothing to draw.
        if (!TextUtils.isEmpty(this.text) && !this.lines.isEmpty()) {
            // The four totals are reset on each draw, so they describe only the current text.
            this.currentTextHeight = 0;
            this.currentTextWidth = 0;
            this.maxTextHeight = 0;
            this.maxTextWidth = 0;
            for (int i = 0; i < this.lines.size(); i++) {
                int measureTextHeight = measureTextHeight(this.fillPaint, this.lines.get(i));
                // Heights add up, so currentTextHeight ends as the sum over all lines and
                // maxTextHeight ends equal to it.
                int totalHeight = this.currentTextHeight + measureTextHeight;
                this.currentTextHeight = totalHeight;
                if (this.maxTextHeight < totalHeight) {
                    this.maxTextHeight = totalHeight;
                }
            }
            for (int i = 0; i < this.lines.size(); i++) {
                int measureTextWidth = measureTextWidth(this.fillPaint, this.lines.get(i));
                // currentTextWidth becomes the widest line's width, which rescaleText compares
                // against the parent width.
                if (measureTextWidth > this.currentTextWidth) {
                    this.currentTextWidth = measureTextWidth;
                }
                if (this.maxTextWidth < this.currentTextWidth) {
                    this.maxTextWidth = this.currentTextWidth;
                }
            }
            // Integer average of the glyph heights: lines measuring 86 and 90 give 176 / 2 = 88,
            // so baselines fall at 88 and, with the gap, 186.
            lineHeight = currentTextHeight / lines.size();
            // Runs before drawing, and setFontSize updates the paints at once, so this draw
            // already uses any reduced size while the measurements above used the old one.
            rescaleText();
            // Each line is centered horizontally; lines after the first are shifted down by the gap
            for (int i = 0; i < this.lines.size(); i++) {
                String line = this.lines.get(i);
                // Half the view width minus half the line's width gives the start x for
                // left-aligned text.
                int fillX = (this.viewWidth / 2) - (measureTextWidth(this.fillPaint, line) / 2);
                // Baselines are one average line height apart, whatever each line's own glyphs.
                int fillBaseY = (lineHeight * i) + lineHeight;
                int strokeX = (this.viewWidth / 2) - (measureTextWidth(this.strokePaint, line) / 2);
                // The same baseline as the fill pass.
                int strokeBaseY = ((lineHeight * i) + lineHeight);
                int strokeY = i > 0 ? strokeBaseY + lineGap : strokeBaseY;
                int fillY = i > 0 ? fillBaseY + lineGap : fillBaseY;
                // The fill is drawn first and the outline over it, so the stroke stays visible on
                // top of the white fill.
                canvas.drawText(line, fillX, fillY, this.fillPaint);
                canvas.drawText(line, strokeX, strokeY, this.strokePaint);
                System.out.println("current_text_width: " + this.currentTextWidth + " current_text_height: " + this.currentTextHeight);
                System.out.println("max_text_width: " + this.maxTextWidth + " max_text_height: " + this.maxTextHeight);
                System.out.println("max_parent_width: " + this.parentWidth + " max_parent_height: " + this.parentHeight);
                // After the loop these hold the last line's measures rather than the totals, and
                // the next rescaleText from onMeasure reads those values.
                this.currentTextWidth = measureTextWidth(this.fillPaint, line);
                this.currentTextHeight = measureTextHeight(this.fillPaint, line);
            }
            canvas.save();
            canvas.restore();
        }
    }

    /**
     * Width and height are checked separately, so text overflowing both ways loses 8 in one call.
     * The border checks run from the largest threshold down and the last match wins: a drop from
     * 52 to 48 sets 3, then 2.
     */
    public void rescaleText() {
        // Keeps a 20-pixel margin against the parent's measured width.
        if (this.currentTextWidth > this.parentWidth - 20) {
            this.fontSize -= 4;
            if (this.fontSize < 100) {
                setBorderSize(3);
            }
            if (this.fontSize < 50) {
                setBorderSize(2);
            }
            if (this.fontSize < 30) {
                setBorderSize(1);
            }
            System.out.println("rescaling too: " + this.fontSize);
            setFontSize(this.fontSize);
        }
        if (this.currentTextHeight > this.parentHeight - 20) {
            System.out.println("current_text_height: " + this.currentTextHeight);
            this.fontSize -= 4;
            if (this.fontSize < 100) {
                setBorderSize(3);
            }
            if (this.fontSize < 50) {
                setBorderSize(2);
            }
            if (this.fontSize < 30) {
                setBorderSize(1);
            }
            System.out.println("rescaling too: " + this.fontSize);
            setFontSize(this.fontSize);
        }
    }

    /**
     * The view fills a RelativeLayout parent.
     */
    public void initLayout() {
        // Resets the shared static line height to its starting value.
        lineHeight = 120;
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public int getBorderSize() {
        return this.borderSize;
    }

    public int getCurrentTextHeight() {
        return this.currentTextHeight;
    }

    public int getCurrentTextWidth() {
        return this.currentTextWidth;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public int getMaxTextHeight() {
        return this.maxTextHeight;
    }

    public int getMaxTextWidth() {
        return this.maxTextWidth;
    }

    public String getText() {
        return this.text;
    }

    public String getTypeFaceName() {
        return this.typeFaceName;
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    /**
     * Nothing beyond the image content is drawn for empty text or a null typeface.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (TextUtils.isEmpty(this.text)) {
            return;
        }
        if (this.typeface == null) {
            return;
        }
        splitText();
        drawLines(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the mode, and the measured size is then set to them,
        // replacing what super measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.parentWidth = this.viewWidth;
        this.parentHeight = this.viewHeight;
        System.out.println("measure called width: " + this.viewWidth + " height: " + this.viewHeight);
        // Uses the measurements left by the last draw; before the first draw they are 0, so
        // nothing shrinks unless the view is under 20 pixels on a side.
        rescaleText();
        setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    /**
     * Changes only the outline paint; the fill is unaffected.
     */
    public void setBorderSize(int size) {
        this.strokePaint.setStrokeWidth(size);
        this.borderSize = size;
        invalidate();
    }

    /**
     * Both paints get the same size so fill and outline line up.
     */
    public void setFontSize(int size) {
        this.fillPaint.setTextSize(size);
        this.strokePaint.setTextSize(size);
        this.fontSize = size;
        invalidate();
    }

    /**
     * Only stores and invalidates; splitting and measuring wait for onDraw.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * Only records the name; the paints change through setTypeface.
     */
    public void setTypeFaceName(String typeFaceName) {
        this.typeFaceName = typeFaceName;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        this.fillPaint.setTypeface(typeface);
        this.strokePaint.setTypeface(this.typeface);
        invalidate();
    }
}
