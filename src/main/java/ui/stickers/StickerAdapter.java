/*
 * Shows the stickers of one category as square Glide-loaded thumbnails, and on tap either adds the
 * sticker to the owning fragment or opens the subscription screen. The fragment is held weakly and
 * supplies the context, the Glide lifecycle and the addSticker target. setItems must supply the
 * category before items are bound, because every image path is built from the category path plus
 * the item's filename. Without a subscription or a purchase, only the first twelve items add
 * stickers.
 */
package ui.stickers;

import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.SubscriptionActivity;
import com.daldario.coloring.club.model.Category;
import com.daldario.coloring.club.model.CategoryItem;

import app.helpers.PictureLoadListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.editor.fragment.StickerFragment;

import util.Prefs;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held weakly, but most methods call get() and use the result directly, so they expect the
     * fragment to still be alive.
     */
    private final WeakReference<StickerFragment> fragment;
    private final RequestManager glideRequests;
    private List<CategoryItem> items = new ArrayList<>();
    private Category category;
    /**
     * True when Prefs reports either a subscription or a purchase; every item is then usable.
     */
    private final boolean isLimited;
    /**
     * Request code passed to startActivityForResult when the subscription screen is opened.
     */
    private final int requestCode = 44;

    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView loader;
        TextView label;

        StickerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.img);
            loader = itemView.findViewById(R.id.loader_img);
            label = itemView.findViewById(R.id.itemLabel);
        }
    }

    public StickerAdapter(StickerFragment fragment) {
        this.fragment = new WeakReference<>(fragment);
        this.glideRequests = Glide.with(this.fragment.get());
        // Both checks read the fragment's context right after it is wrapped, while the constructor
        // argument still holds it strongly.
        this.isLimited = Prefs.isSubscribed(this.fragment.get().getContext()) || Prefs.isPurchased(this.fragment.get().getContext());
    }

    private void onItemClick(int p, View v) {
        String imagePath = "https://cdn.stickers.example/" + category.getPath() + "/" + items.get(p).getFilename();
        // Stickers from a category whose name contains "frame" are added as border stickers.
        boolean isBorderSticker = category.getName().contains("frame");
        this.fragment.get().addSticker(isBorderSticker, imagePath, category.getName());
    }

    private void openSubscription(View v) {
        Intent intent = new Intent(this.fragment.get().getContext(), SubscriptionActivity.class);
        this.fragment.get().startActivityForResult(intent, requestCode);
    }

    private void onLockedItemClick(int p, View v) {
        String imagePath = "https://cdn.stickers.example/" + category.getPath() + "/" + items.get(p).getFilename();
        boolean isBorderSticker = category.getName().contains("frame");
        this.fragment.get().addSticker(isBorderSticker, imagePath, category.getName());
    }

    public void setItems(List<CategoryItem> items, Category category) {
        this.category = category;
        this.items = items;
        // Replaces the list and the category together, then redraws every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is one view type, so every holder is a StickerViewHolder and the casts in
        // onBindViewHolder and onViewRecycled hold.
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        StickerViewHolder holder = (StickerViewHolder) viewHolder;
        // Uses the holder's adapter position rather than i; the click lambdas below capture this
        // value.
        final int position = holder.getAdapterPosition();
        int displayWidth = MyApplication.getQuarterScreenWidth();
        holder.image.setMaxHeight(displayWidth);
        holder.image.setMinimumHeight(displayWidth);
        holder.image.setMinimumWidth(displayWidth);
        holder.image.setMaxWidth(displayWidth);
        if (!isLimited) {
            // Without access, index 11 (the twelfth item) still adds the sticker, while index 12
            // and beyond show the label and open the subscription screen instead.
            if (position > 11) {
                holder.label.setVisibility(View.VISIBLE);
                holder.image.setOnClickListener(v -> {
                    openSubscription(v);
                });
            } else {
                holder.label.setVisibility(View.GONE);
                holder.image.setOnClickListener(v -> {
                    onItemClick(position, v);
                });
            }
        } else {
            holder.label.setText("");
            holder.label.setVisibility(View.GONE);
            holder.image.setOnClickListener(v -> {
                onLockedItemClick(position, v);
            });
        }
        // The click listeners are already attached here; only the image load is skipped when the
        // fragment is gone or detached, because the load needs the fragment and its context.
        if(this.fragment.get() == null || this.fragment.get().isDetached()) {
            return;
        }

        String imagePath = "https://cdn.stickers.example/" + category.getPath() + "/" + this.items.get(position).getFilename();
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this.fragment.get().requireContext());
        circularProgressDrawable.setColorSchemeColors(Color.WHITE);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.start();
        // Loads the item as a PictureDrawable sized to a displayWidth square, with a white spinner
        // while it loads and the error drawable on failure.
        Glide.with(this.fragment.get())
                .as(PictureDrawable.class)
                .placeholder(circularProgressDrawable)
                .error(R.drawable.image_error)
                .override(displayWidth, displayWidth)
                .listener(new PictureLoadListener())
                .load(imagePath)
                .into(holder.image);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_sticker_item, parent, false);
        return new StickerViewHolder(view);
    }


    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        StickerViewHolder viewHolder = (StickerViewHolder) holder;
        ImageView imageView = viewHolder.image;
        if (imageView != null) {
            // Cancels any pending Glide request on this view so a late result cannot land in the
            // reused row, then clears both drawable forms.
            glideRequests.clear(imageView);

            imageView.setImageDrawable(null);
            imageView.setImageBitmap(null);
        }
        super.onViewRecycled(holder);
    }
}
