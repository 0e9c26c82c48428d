package image.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import load.Options;
import engine.Resource;
import bytes.BytesResource;
import gif.GifDrawable;
import util.ByteBufferUtil;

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
    // Copies the gif's buffer into a new array. Unlike the bitmap path, the input resource is not
    // recycled here.
    byte[] data = ByteBufferUtil.toBytes(byteBuffer);

    return new BytesResource(data);
  }
}
