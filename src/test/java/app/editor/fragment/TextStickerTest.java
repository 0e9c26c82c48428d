/*
 * Robolectric tests that put the page editor into text mode and then drive the text-sticker dialog
 * and the sticker's own buttons. Each test builds a fresh editor, in which setup has already
 * entered text mode. Most tests then call addText, which opens the dialog, fills it in, confirms
 * it and returns the text view of the newest sticker. The tests check the sticker's text, font,
 * size and style toggles. The last test applies the sticker and checks that its pixels reach the
 * page bitmap and that the editor leaves text mode.
 */
package app.editor.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;
import com.daldario.coloring.club.edit.view.BorderedTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text mode of the page editor on its blank page, opened from the editor's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextStickerTest {

    /**
     * A new editor is built before each test, so no sticker or mode carries from one test to the
     * next.
     */
    private ColoringPageEditorActivity editor;

    @Before
    public void openTextMode() {
        // AsyncTask bodies run at once on the thread that starts them, so editor work started on
        // AsyncTask is done before the looper is next idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This static field would otherwise keep a value from an earlier test; with it null the
        // editor opens the blank page these tests expect.
        ColoringPageEditorActivity.selectedImageUri = null;
        editor = Robolectric.buildActivity(ColoringPageEditorActivity.class).setup().get();
        idle();
        // The click goes through the editor's own button handler, the same path a user's tap
        // takes.
        editor.findViewById(R.id.btn_text).performClick();
        idle();
        // In these tests text mode is editMode 2; the apply test waits for the value to drop back
        // to 0.
        assertEquals(2, editor.editMode);
    }

    /**
     * Advances the paused main looper's clock by 100 ms and runs every task due by then, including
     * tasks posted with short delays.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Types the text in the dialog, picks the first font if asked, sets the size and confirms. */
    private BorderedTextView addText(String text, boolean pickFont, int size) {
        // The dialog is a fragment, so its views exist only after the click's transaction has run
        // on the looper.
        editor.findViewById(R.id.add_text_btn).performClick();
        idle();
        // requireView throws if the dialog fragment has no view yet, which would surface a dialog
        // that failed to open.
        View dialog = editor.getSupportFragmentManager().findFragmentByTag(TextStickerDialog.TAG).requireView();
        ((EditText) dialog.findViewById(R.id.add_text_edit_text)).setText(text);
        if (pickFont) {
            RecyclerView fonts = dialog.findViewById(R.id.add_text_font_picker_recycler_view);
            // Only laid-out rows have view holders; position 0 is the font that the first test
            // expects to be applied.
            fonts.findViewHolderForAdapterPosition(0).itemView.performClick();
        }
        ((SeekBar) dialog.findViewById(R.id.font_size)).setProgress(size);
        dialog.findViewById(R.id.add_text_done_tv).performClick();
        idle();
        // New stickers are appended, so the last child of textStickerView is the one just added;
        // border_text is its text view.
        return editor.textStickerView.getChildAt(editor.textStickerView.getChildCount() - 1).findViewById(R.id.border_text);
    }

    @Test
    public void confirmedDialogAddsStickerWithTextFontAndSize() {
        BorderedTextView text = addText("Hello", true, 80);

        // A count of exactly 1 shows that confirming the dialog adds one sticker and nothing else.
        assertEquals(1, editor.textStickerView.getChildCount());
        assertEquals("Hello", text.getText().toString());
        assertEquals("fonts/DejaVuSansCondensed-BoldOblique.ttf", text.getTypeFaceName());
        assertEquals(80f, text.getTextSize(), 0f);
    }

    @Test
    public void italicReplacesBoldAndPressedAgainReturnsToPlain() {
        BorderedTextView text = addText("Hi", false, 100);
        View sticker = editor.textStickerView.getChildAt(0);

        sticker.findViewById(R.id.sticker_bold_btn).performClick();
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        sticker.findViewById(R.id.sticker_italic_btn).performClick();
        // Pressing italic while bold is set gives ITALIC, not BOLD_ITALIC: the styles replace each
        // other instead of combining.
        assertEquals(Typeface.ITALIC, text.getTypeface().getStyle());
        sticker.findViewById(R.id.sticker_italic_btn).performClick();
        assertEquals(Typeface.NORMAL, text.getTypeface().getStyle());
    }

    @Test
    public void applyRendersTextIntoPageAndLeavesTextMode() throws Exception {
        // The page is taken before any text is added so that the test can later show that apply
        // produced a different bitmap object.
        Bitmap blank = editor.getPageBitmap();
        addText("HELLO", false, 200);

        editor.findViewById(R.id.apply).performClick();
        // Polls for at most 200 rounds of 20 ms, about 4 s of real time. The real sleep lets work
        // on other threads progress, and idle runs whatever that work posts back to the main
        // thread.
        for (int i = 0; i < 200 && editor.editMode == 2; i++) {
            Thread.sleep(20);
            idle();
        }

        assertEquals(0, editor.editMode);
        assertEquals(View.GONE, editor.textStickerView.getVisibility());
        assertEquals(View.VISIBLE, editor.mainImage.getVisibility());
        Bitmap page = editor.getPageBitmap();
        // assertNotSame checks object identity, so apply must install a new bitmap rather than
        // only draw into the old one.
        assertNotSame(blank, page);
        assertEquals(blank.getWidth(), page.getWidth());
        int dark = 0;
        // Samples every third pixel of the 900 by 300 corner, 300 times 100 = 30000 samples. More
        // than 200 pixels with low red and blue count as drawn text.
        for (int x = 0; x < 900; x += 3) {
            for (int y = 0; y < 300; y += 3) {
                int pixel = page.getPixel(x, y);
                if (Color.red(pixel) < 100 && Color.blue(pixel) < 100) dark++;
            }
        }
        assertTrue("text pixels in the sticker's corner: " + dark, dark > 200);
        // A far point that must stay white, so the text lands only near its sticker and is not
        // spread over the page.
        assertEquals(Color.WHITE, page.getPixel(1275, 1650));
    }
}
