package image.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * An interface for converting from an intermediate Glide decoded resource type to an another type.
 *
 * @param <Z> decoded resource type, for example {@link android.graphics.Bitmap}, {@link
 *            gif.GifDrawable} etc
 * @param <R> the resource type that will be transcoded from the given decoded resource that is of
 *            type Z, for example {@link android.graphics.drawable.BitmapDrawable}
 */
public interface ResourceTranscoder<Z, R> {
  /**
   * Returns the transcoded resource containing the transcoded data.
   *
   * @param toTranscode resource containing Z type data to be transcoded
   * @param options     the options to apply when transcoding.
   * @return new {@link Resource} containing the transcoded data from the given resource.
   */
  @Nullable
  Resource<R> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options);
}
