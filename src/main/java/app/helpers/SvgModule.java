/*
 * Registers three SVG paths with Glide. An InputStream is parsed by AndroidSVG into an SVG, an SVG
 * is transcoded to a PictureDrawable, and an InputStream can also be drawn straight into a Bitmap.
 * Both decoders are appended, so Glide tries them after the decoders it already has for those
 * types, and both accept any stream. The bitmap decoder reuses the parser and draws at the
 * picture's own size, not the size Glide requests.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.module.GlideModule;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide load SVG files as a PictureDrawable: as(PictureDrawable.class).load(url), and as a
 * Bitmap where the image decoders cannot read the file: asBitmap().load(url). Glide finds it through
 * the GlideModule meta-data of the manifest.
 */
public class SvgModule implements GlideModule {

    /**
     * No builder options are changed; Glide keeps its defaults.
     */
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder())
                .append(InputStream.class, Bitmap.class, new SvgBitmapDecoder(glide.getBitmapPool()));
    }

    /** Parses an SVG document from its stream. */
    static class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) {
            // Accepts every stream; a stream that is not SVG fails later in decode with an
            // IOException.
            return true;
        }

        @Override
        public Resource<SVG> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) throws IOException {
            try {
                return new SimpleResource<>(SVG.getFromInputStream(source));
            } catch (SVGParseException ex) {
                // Parse errors become IOException, the type decode declares, so Glide reports them
                // as a failed load.
                throw new IOException("Cannot load SVG from stream", ex);
            }
        }
    }

    /** Draws the parsed SVG into a Picture. */
    static class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

        @Override
        public Resource<PictureDrawable> transcode(@NonNull Resource<SVG> toTranscode, @NonNull Options options) {
            // The picture keeps the document's own dimensions; no target size reaches this step.
            return new SimpleResource<>(new PictureDrawable(toTranscode.get().renderToPicture()));
        }
    }

    /** Draws an SVG document into a Bitmap of the document's size. */
    static class SvgBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {

        private final BitmapPool pool;

        SvgBitmapDecoder(BitmapPool pool) {
            this.pool = pool;
        }

        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) {
            return true;
        }

        @Override
        public Resource<Bitmap> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) throws IOException {
            // The requested width and height are passed on, but SvgDecoder does not use them. A
            // document of 800 by 600 gives an 800 by 600 ARGB_8888 bitmap of 1,920,000 bytes.
            Picture picture = new SvgDecoder().decode(source, width, height, options).get().renderToPicture();
            Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawPicture(picture);
            // Wrapping the bitmap with the pool lets Glide put it back into the pool when the
            // resource is released.
            return BitmapResource.obtain(bitmap, pool);
        }
    }
}
