package com.daldario.coloring.club;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for the image hosts that the app loads from (the themes' and stickers' hosts and the S3
 * bucket), which these machines cannot reach: a Glide loader that answers an http(s) address with
 * the file stubs/web/host/path, the query string left out, read by Glide's own file loader.
 */
public class WebStandIn implements ModelLoader<GlideUrl, InputStream> {

    /**
     * Relative to the working directory the tests run in.
     */
    private static final File ROOT = new File("stubs/web");

    private final ModelLoader<File, InputStream> files;

    private WebStandIn(ModelLoader<File, InputStream> files) {
        this.files = files;
    }

    public static void install(Context context) {
        // Prepended so it is asked before Glide's own http loader; as handles() always answers
        // true, no GlideUrl reaches the network. The registration lasts until Glide.tearDown.
        Glide.get(context).getRegistry().prepend(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
                // Glide's own file loader does the actual reading.
                return new WebStandIn(factory.build(File.class, InputStream.class));
            }

            @Override
            public void teardown() {
            }
        });
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl url, int width, int height, @NonNull Options options) {
        Uri address = Uri.parse(url.toStringUrl());
        return files.buildLoadData(new File(ROOT, address.getHost() + address.getPath()), width, height, options);
    }

    @Override
    public boolean handles(@NonNull GlideUrl url) {
        return true;
    }
}
