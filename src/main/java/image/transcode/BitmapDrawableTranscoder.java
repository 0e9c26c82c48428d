/*
 * Turns a decoded Bitmap resource into a BitmapDrawable resource tied to the given Resources,
 * passing the work to Glide's LazyBitmapDrawableResource.
 */
package image.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * An {@link ResourceTranscoder} that converts {@link
 * Bitmap}s into {@link BitmapDrawable}s.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;
  public BitmapDrawableTranscoder(@NonNull Resources resources) {
    // A null Resources is rejected here, at construction, not later during a transcode.
    this.resources = Preconditions.checkNotNull(resources);
  }


  @Nullable
  @Override
  public Resource<BitmapDrawable> transcode(@NonNull Resource<Bitmap> resource,
      @NonNull Options options) {
    // Options are not read; only the Resources and the bitmap resource shape the result.
    return LazyBitmapDrawableResource.obtain(resources, resource);
  }
}
