package image.transcode;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores and retrieves {@link ResourceTranscoder}s that allow us to transform a decoded resource
 * into some sort of related subclass for displaying that resource.
 */
public class TranscoderRegistry {
  /**
   * Kept in registration order. Duplicate entries are allowed, and lookups scan front to back, so
   * earlier entries win.
   */
  private final List<TranscoderEntry<?, ?>> transcoders = new ArrayList<>();

  /**
   * Returns the target classes of the registered transcoders that can convert from {@code
   * dataClass} to {@code transcodeClass}, or only {@code transcodeClass} if {@code dataClass} is
   * already assignable to it.
   *
   * @param dataClass      The current type of the data to transform.
   * @param transcodeClass The type of the resource to convert to.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public synchronized <Z, R> List<Class<R>> getTranscodeClasses(
      @NonNull Class<Z> dataClass,
      @NonNull Class<R> transcodeClass) {
    List<Class<R>> transcodeClasses = new ArrayList<>();
    // When no conversion is needed, only the requested class is returned and registered entries
    // are never consulted.
    if (transcodeClass.isAssignableFrom(dataClass)) {
      transcodeClasses.add(transcodeClass);
      return transcodeClasses;
    }

    for (TranscoderEntry<?, ?> entry : transcoders) {
      // Several entries can match because each one only needs an output that is a subtype of
      // transcodeClass. The contains check keeps each class once.
      if (entry.matches(dataClass, transcodeClass) && !transcodeClasses.contains(
          entry.transcodeClass)) {
        transcodeClasses.add((Class<R>) entry.transcodeClass);
      }
    }

    return transcodeClasses;
  }

  /**
   * Returns the {@link ResourceTranscoder} registered for the given classes, or
   * UnitTranscoder if the decoded class is assignable to the transcoded class, or throws {@link
   * IllegalArgumentException}
   *
   * @param decodedClass    The original class of the decoded data.
   * @param transcodedClass The resource type to be converted to.
   * @param <Z>             The type of the decoded resource.
   * @param <R>             The type of the resource.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public synchronized <Z, R> ResourceTranscoder<Z, R> get(
      @NonNull Class<Z> decodedClass,
      @NonNull Class<R> transcodedClass) {
    // The identity case is checked first, so a registered transcoder never replaces the no-op for
    // assignable types.
    if (transcodedClass.isAssignableFrom(decodedClass)) {
      return (ResourceTranscoder<Z, R>) UnitTranscoder.get();
    }

    for (TranscoderEntry<?, ?> entry : transcoders) {
      // The first match wins. A specific transcoder must be registered before a general one or it
      // is never chosen.
      if (entry.matches(decodedClass, transcodedClass)) {
        return (ResourceTranscoder<Z, R>) entry.transcoder;
      }
    }
    throw new IllegalArgumentException(
        "No transcoder registered to transcode from " + decodedClass + " to " + transcodedClass);
  }

  /**
   * Add the given transcoder to the list of registered transcoders.
   *
   * @param decodedClass   The original class of the decoded data.
   * @param resourceClass The resource type to be converted to.
   * @param transcoder     The transcoder to add.
   * @param <Z>            The type of the decoded resource.
   * @param <R>            The type of the resource.
   */
  public synchronized <Z, R> void register(
      @NonNull Class<Z> decodedClass,
      @NonNull Class<R> resourceClass,
      @NonNull ResourceTranscoder<Z, R> transcoder) {
    transcoders.add(new TranscoderEntry<>(decodedClass, resourceClass, transcoder));
  }

  private static final class TranscoderEntry<Z, R> {
    final Class<Z> fromClass;
    final Class<R> transcodeClass;
    final ResourceTranscoder<Z, R> transcoder;

    TranscoderEntry(
        @NonNull Class<Z> fromClass, @NonNull Class<R> transcodeClass,
        @NonNull ResourceTranscoder<Z, R> transcoder) {
      this.fromClass = fromClass;
      this.transcodeClass = transcodeClass;
      this.transcoder = transcoder;
    }

    /**
     * Matches when dataClass is the entry's input class or a subclass of it, and the entry's
     * output is the requested class or a subclass of it. Example: an entry from Bitmap to
     * BitmapDrawable matches a request from Bitmap to Drawable.
     */
    public boolean matches(@NonNull Class<?> dataClass, @NonNull Class<?> transcodeClass) {
      return fromClass.isAssignableFrom(dataClass) && transcodeClass.isAssignableFrom(
          this.transcodeClass);
    }
  }
}
