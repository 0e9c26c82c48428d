/*
 * Shows sticker categories as square thumbnails with title-cased names, and on tap asks the owning
 * fragment to load that category's items. The fragment is held weakly and supplies the Glide
 * lifecycle and the context. Each thumbnail path is built from the category's path and its thumb
 * name.
 */
package ui.stickers;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.model.Category;

import app.helpers.PictureLoadListener;

import java.lang.ref.WeakReference;
import java.util.List;

import app.editor.fragment.StickerFragment;

public class StickerTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final WeakReference<StickerFragment> fragment;
    private final RequestManager glideRequests;
    /**
     * Keeps the caller's list as given; the adapter itself never changes it.
     */
    private final List<Category> categories;

    public class StickerTypeViewHolder extends RecyclerView.ViewHolder{
        public ImageView icon;
        public TextView text;
        public ImageView loader;

        StickerTypeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            text = itemView.findViewById(R.id.text);
            loader = itemView.findViewById(R.id.loader_image);
        }
    }

    public StickerTypeAdapter(StickerFragment fragment, List<Category> categories) {
        this.categories = categories;
        this.fragment = new WeakReference<>(fragment);
        this.glideRequests = Glide.with(this.fragment.get());
    }

    private void onCategoryClick(int p, View v) {
        // Uses the fragment directly, so a tap expects it to still be alive.
        this.fragment.get().loadCategoryItems(categories.get(p));
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, which keeps the cast in onBindViewHolder valid.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        StickerTypeViewHolder holder = (StickerTypeViewHolder) viewHolder;
        int displayWidth = MyApplication.getQuarterScreenWidth();
        // Min and max are both set to displayWidth, which pins the icon to a displayWidth square.
        holder.icon.setMaxHeight(displayWidth);
        holder.icon.setMinimumHeight(displayWidth);
        holder.icon.setMinimumWidth(displayWidth);
        holder.icon.setMaxWidth(displayWidth);

        // The position comes from the holder, not from the i argument, and the click lambda
        // captures it.
        final int position = holder.getAdapterPosition();
        holder.icon.setOnClickListener(v -> {
            onCategoryClick(position, v);
        });
        // The name is set before the fragment check, so labels appear even when the thumbnail load
        // is skipped.
        holder.text.setText(MyApplication.toTitleCase(this.categories.get(position).getName()));
        // Returns before any Glide or requireContext call when the fragment is gone or detached.
        if(this.fragment.get() == null || this.fragment.get().isDetached()) {
            return;
        }
        String imagePath = "https://cdn.stickers.example/" + this.categories.get(position).getPath() + "/" + this.categories.get(position).getThumb();
        // Prints each thumbnail path to standard output on every bind.
        System.out.println("loading icon: " + imagePath);
        Context context = this.fragment.get().requireContext();
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        // The spinner cycles through three app colours read from resources with the fragment's
        // context.
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.green),
                ContextCompat.getColor(context, R.color.maincolor), ContextCompat.getColor(context, R.color.lightgray));
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.start();

        // Loads the thumbnail as a PictureDrawable sized to displayWidth on both sides, with the
        // spinner as placeholder and the error drawable on failure; PictureLoadListener receives
        // the outcome.
        Glide.with(this.fragment.get())
                .as(PictureDrawable.class)
                .placeholder(circularProgressDrawable)
                .error(R.drawable.image_error)
                .override(displayWidth, displayWidth)
                .listener(new PictureLoadListener())
                .load(imagePath)
                .into(holder.icon);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_sticker_type_item, parent, false);
        return new StickerTypeViewHolder(view);
    }
}
