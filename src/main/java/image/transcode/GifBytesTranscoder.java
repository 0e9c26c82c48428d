/*
 * Produces the raw bytes behind a GifDrawable by turning its ByteBuffer into a byte array and
 * wrapping that in a bytes resource.
 */
package image.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteBufferUtil;

/**
 * An {@link ResourceTranscoder} that converts {@link
 * GifDrawable}s to bytes by copying the contents of their
 * {@link java.nio.ByteBuffer}.
 */
public class GifBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode,
      @NonNull Options options) {
    GifDrawable gifData = toTranscode.get();

    ByteBuffer byteBuffer = gifData.getBuffer();
    // Options are not read; the output is just the data held by the drawable's buffer.
    byte[] data = ByteBufferUtil.toBytes(byteBuffer);

    return new BytesResource(data);
  }
}
