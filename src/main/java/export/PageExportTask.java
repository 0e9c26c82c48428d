package export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daldario.coloring.club.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes one page image into the chosen document as a one-page PDF, off the main thread. The full
 * page layout fits the image on a portrait A4 sheet; the card layout puts it on the right half of a
 * landscape A4 sheet, the front of the card once the sheet is folded in half.
 */
public class PageExportTask extends AsyncTask<Uri, Void, Uri> {

    // A4 in PostScript points (1/72 inch), with a half-inch margin.
    private static final int A4_SHORT = 595;
    private static final int A4_LONG = 842;
    private static final int MARGIN = 36;

    private final Uri sourceUri;
    private final Uri targetUri;
    private final Context context;
    private final ExportListener listener;
    private final boolean card;

    public PageExportTask(Uri sourceUri, Uri targetUri, Context context, ExportListener listener, boolean card) {
        this.sourceUri = sourceUri;
        this.targetUri = targetUri;
        // The application context keeps the background task from holding an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.card = card;
    }

    @Override
    protected Uri doInBackground(Uri... uris) {
        // A Uri passed to execute wins; otherwise the one given to the constructor is used.
        Uri source = uris.length > 0 ? uris[0] : sourceUri;
        PdfDocument document = new PdfDocument();
        try {
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // Data that cannot be decoded gives null and ends with the error toast.
            if (bitmap == null) {
                return null;
            }
            // Card is landscape, 842 x 595; full page is portrait, 595 x 842.
            int width = card ? A4_LONG : A4_SHORT;
            int height = card ? A4_SHORT : A4_LONG;
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            // Card area runs from x 457 to 806 and y 36 to 559, so 349 x 523 pt. The full page
            // area is 523 x 770 pt.
            RectF area = card
                    ? new RectF(width / 2f + MARGIN, MARGIN, width - MARGIN, height - MARGIN)
                    : new RectF(MARGIN, MARGIN, width - MARGIN, height - MARGIN);
            // A null source rect draws the whole bitmap. Filtering smooths the scaling.
            canvas.drawBitmap(bitmap, null, fit(bitmap, area), new Paint(Paint.FILTER_BITMAP_FLAG));
            document.finishPage(page);
            // The page is finished, so the bitmap's memory is freed before writing.
            bitmap.recycle();

            try (OutputStream out = context.getContentResolver().openOutputStream(targetUri)) {
                document.writeTo(out);
            }
            return targetUri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, the early null return included.
            document.close();
        }
    }

    /**
     * The largest rectangle of the bitmap's aspect that fits in area, centred in it.
     */
    private static RectF fit(Bitmap bitmap, RectF area) {
        // For example, a 1000 x 2000 bitmap in the 523 x 770 full-page area gives scale 0.385, so
        // 385 x 770 drawn from x 105.
        float scale = Math.min(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = area.centerX() - w / 2f;
        float top = area.centerY() - h / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onPostExecute(Uri uri) {
        // Runs on the main thread. The listener hears only of success; failure shows a toast.
        if (uri != null) {
            listener.onPdfReady(this, uri);
        } else {
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Told when the PDF has been written, with the document's Uri.
     */
    public interface ExportListener {
        void onPdfReady(PageExportTask task, Uri uri);
    }
}
