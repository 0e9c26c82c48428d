/*
 * Robolectric tests for the transcoders: the registry's choice between the unit transcoder, the
 * first registered match and an exception; bitmap-to-bytes compression; bitmap wrapping; and
 * drawable-to-bytes dispatch. The drawable test swaps in two recording lambdas as delegates, which
 * share the `seen` slot and the `out` result across calls.
 */
package image.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;


import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.UnitTransformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.*;

/**
 * Robolectric supplies the Android framework classes on the JVM, and the pinned SDK fixes which
 * framework behaviour they follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TranscoderTest {

    private final Options options = new Options();
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * A one-slot array lets the lambdas record the object they received, since a lambda cannot
     * assign a captured local.
     */
    private final Object[] seen = new Object[1];
    /**
     * Both delegates return this one object, so `assertSame` proves the delegate's result is
     * passed through unchanged.
     */
    private final Resource<byte[]> out = new BytesResource(new byte[] {7});

    @Test
    public void registryGivesUnitThenFirstMatchAndThrowsWhenNoneMatch() {
        TranscoderRegistry registry = new TranscoderRegistry();
        ResourceTranscoder<Bitmap, BitmapDrawable> first = new BitmapDrawableTranscoder(res);
        registry.register(Bitmap.class, BitmapDrawable.class, first);
        registry.register(Bitmap.class, BitmapDrawable.class, new BitmapDrawableTranscoder(res));

        // A Bitmap already is an Object, so asking for Object yields the unit transcoder rather
        // than any registered one.
        assertSame(UnitTranscoder.get(), registry.get(Bitmap.class, Object.class));
        assertEquals(Collections.singletonList(Object.class),
                registry.getTranscodeClasses(Bitmap.class, Object.class));
        // Drawable is a supertype of BitmapDrawable, so the registered Bitmap→BitmapDrawable pair
        // satisfies the request.
        assertSame(first, registry.get(Bitmap.class, Drawable.class));
        assertEquals(Collections.singletonList(BitmapDrawable.class),
                registry.getTranscodeClasses(Bitmap.class, Drawable.class));
        // Nothing is registered from Drawable, so the class list is empty while `get` throws.
        assertTrue(registry.getTranscodeClasses(Drawable.class, byte[].class).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> registry.get(Drawable.class, byte[].class));
    }

    @Test
    public void bitmapBytesCompressesAndRecyclesTheBitmap() {
        // Width and height differ, so a swap of the two would fail the decode checks.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        byte[] bytes = new BitmapBytesTranscoder(Bitmap.CompressFormat.PNG, 100)
                .transcode(BitmapResource.obtain(bitmap, new BitmapPoolAdapter()), options).get();

        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(3, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        // The transcoder recycles its input bitmap once compressed.
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void bitmapDrawableWrapsTheBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawableTranscoder(res)
                .transcode(BitmapResource.obtain(bitmap, new BitmapPoolAdapter()), options).get();

        assertSame(bitmap, drawable.getBitmap());
    }

    @Test
    public void drawableBytesDispatchesOnDrawableType() {
        DrawableBytesTranscoder transcoder = new DrawableBytesTranscoder(new BitmapPoolAdapter(),
                (r, o) -> { seen[0] = r.get(); return out; },
                (r, o) -> { seen[0] = r.get(); return out; });
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        GifDrawable gif = new GifDrawable(RuntimeEnvironment.getApplication(),
                new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter())),
                UnitTransformation.get(), 3, 2, bitmap);

        assertSame(out, transcoder.transcode(
                new SimpleResource<Drawable>(new BitmapDrawable(res, bitmap)), options));
        // For a BitmapDrawable the delegate receives the bare Bitmap inside it.
        assertSame(bitmap, seen[0]);
        assertSame(out, transcoder.transcode(new SimpleResource<Drawable>(gif), options));
        // For a GifDrawable the delegate receives the drawable itself.
        assertSame(gif, seen[0]);
        // A ColorDrawable matches neither type, so no delegate runs and the result is null.
        assertNull(transcoder.transcode(new SimpleResource<Drawable>(new ColorDrawable()), options));
    }
}
