/*
 * Reads three extras from the Intent: the page URL, whether it is an already colored page, and a
 * file name for a new save. It then loads that page with Glide into a ZoomableImageView. Palette
 * pages call setColor, and a colour picked from a pixel reaches the same method through
 * onColorPicked. setColor switches the view back to fill mode. save writes the view's bitmap over
 * the opened URI for a colored page, or else as a new image named outputName in ColoredPages.
 */
package com.daldario.coloring.club;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daldario.coloring.club.view.coloring.ColorPagerAdapter;

import java.lang.ref.WeakReference;

import base.BaseActivity;
import uk.co.senab.photoview.ZoomableImageView;

/**
 * The coloring screen: the page in a zoomable view, where a tap fills a region with the colour
 * picked from the palettes below; a saved page goes to Pictures/ColoredPages, or back over the
 * colored page it was opened from.
 */
public class ColoringActivity extends BaseActivity {

    private ZoomableImageView imageView;
    private String imageUrl;
    /**
     * True when opened from the user's pages, where imageurl is the stored page's URI that save
     * writes over; GridViewActivity passes false.
     */
    private boolean isColored;
    private String outputName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coloring);
        imageUrl = getIntent().getStringExtra("imageurl");
        isColored = getIntent().getBooleanExtra("isColored", false);
        outputName = getIntent().getStringExtra("bigpic_user_name");

        imageView = findViewById(R.id.coloring_image);
        // A pick reports whether it worked and the pixel colour; only a successful pick changes
        // the colour.
        imageView.setOnColorPickListener(this::onColorPicked);
        ViewPager pager = findViewById(R.id.palette_pager);
        pager.setAdapter(new ColorPagerAdapter(getSupportFragmentManager(), new WeakReference<>(this)));
        // Picking mode lasts for one pick: a successful one goes through setColor and returns to
        // fill mode.
        findViewById(R.id.pick_color).setOnClickListener(v -> imageView.setMode(ZoomableImageView.ToolMode.PICKCOLOR));
        findViewById(R.id.save_btn).setOnClickListener(v -> save());
        loadPage();
    }

    private void loadPage() {
        Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The fill paints the view's own bitmap, so it gets a mutable copy.
                        imageView.bitmap = resource.copy(Bitmap.Config.ARGB_8888, true);
                        // The view shows the same mutable copy it keeps in its bitmap field.
                        imageView.setImageBitmap(imageView.bitmap);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        Toast.makeText(ColoringActivity.this, R.string.loadfailed, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Sets the fill colour from the palette and goes back to filling.
     */
    public void setColor(int color) {
        imageView.setColor(color);
        imageView.setMode(ZoomableImageView.ToolMode.FILLCOLOR);
    }

    private void onColorPicked(boolean isSuccess, int pixelColor) {
        if (isSuccess) {
            setColor(pixelColor);
        }
    }

    private void save() {
        Bitmap bitmap = imageView.getBitmap();
        // A null bitmap writes nothing and shows no toast.
        if (bitmap == null) {
            return;
        }
        // Both helpers return whether the write worked, and that result picks the toast text.
        boolean saved = isColored
                ? MyApplication.writeBitmapToUri(bitmap, this, Uri.parse(imageUrl))
                : MyApplication.saveImage(bitmap, this, outputName, "ColoredPages");
        Toast.makeText(this, saved ? R.string.saved : R.string.saveFailed, Toast.LENGTH_SHORT).show();
    }
}
