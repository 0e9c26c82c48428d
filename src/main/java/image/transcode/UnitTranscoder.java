package image.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * A no-op {@link ResourceTranscoder} implementation that returns the given {@link Resource}.
 *
 * @param <Z> The type of the resource object contained in the returned resource.
 */
public class UnitTranscoder<Z> implements ResourceTranscoder<Z, Z> {
  /**
   * One shared instance serves every type, because it holds no state and never touches the
   * resource's contents.
   */
  private static final UnitTranscoder<?> UNIT_TRANSCODER = new UnitTranscoder<>();

  /**
   * Unsafely casts the UnitTranscoder to a UnitTranscoder with matching from/to types.
   *
   * @param <Z> The type of the resource object contained in the returned resource.
   */
  @SuppressWarnings("unchecked")
  public static <Z> ResourceTranscoder<Z, Z> get() {
    // The erased cast holds because transcode returns its argument unchanged.
    return (ResourceTranscoder<Z, Z>) UnitTranscoder.UNIT_TRANSCODER;
  }

  @Nullable
  @Override
  public Resource<Z> transcode(@NonNull Resource<Z> toTranscode, @NonNull Options options) {
    // Returns the same resource, so ownership stays with the caller and nothing is recycled.
    return toTranscode;
  }
}
