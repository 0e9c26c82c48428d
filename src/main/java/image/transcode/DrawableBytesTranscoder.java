/*
 * Converts a Drawable resource to bytes by checking its runtime type and passing it to one of two
 * injected transcoders. A BitmapDrawable goes through the bitmap transcoder and a GifDrawable
 * through the gif transcoder. Any other drawable type yields null, so callers must handle a
 * missing result.
 */
package image.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * An {@link ResourceTranscoder} that supports transcoding from {@link
 * android.graphics.drawable.BitmapDrawable} to bytes using the given bitmap transcoder and from
 * {@link GifDrawable} to bytes using the given gif transcoder.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
  private final BitmapPool bitmapPool;
  /**
   * Receives a BitmapResource built from the drawable's bitmap, not the original drawable
   * resource.
   */
  private final ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifDrawableBytesTranscoder;

  public DrawableBytesTranscoder(
      @NonNull BitmapPool bitmapPool,
      @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder,
      @NonNull ResourceTranscoder<GifDrawable, byte[]> gifDrawableBytesTranscoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapBytesTranscoder = bitmapBytesTranscoder;
    this.gifDrawableBytesTranscoder = gifDrawableBytesTranscoder;
  }

  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<Drawable> toTranscode,
      @NonNull Options options) {
    Drawable toConvert = toTranscode.get();
    if (toConvert instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) toConvert;
      Bitmap bitmap = bitmapDrawable.getBitmap();
      // The bitmap is rewrapped with the pool so the bitmap transcoder gets the Resource<Bitmap>
      // its type needs.
      BitmapResource bitmapResource = BitmapResource.obtain(bitmap, bitmapPool);

      return bitmapBytesTranscoder.transcode(bitmapResource, options);
    } else if (toConvert instanceof GifDrawable) {
      return gifDrawableBytesTranscoder.transcode(castResource(toTranscode), options);
    } else {
      // Drawables of any other type, such as a ColorDrawable, have no path to bytes here.
      return null;
    }
  }

  @NonNull
  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> castResource(@NonNull Resource<Drawable> drawable) {
    // The double cast through Resource<?> changes only the generic type of the same object, which
    // holds a GifDrawable because transcode checked that first.
    return (Resource<GifDrawable>) (Resource<?>) drawable;
  }
}
