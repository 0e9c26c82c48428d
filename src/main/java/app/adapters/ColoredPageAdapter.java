/*
 * Shows the user's colored pages in a RecyclerView, one row per ColoredPageItem, each image loaded
 * by Glide from the item's URI. Every tap goes through the fragment held in the weak reference.
 * The image opens ColoringActivity in colored mode. The delete button asks through
 * EditorDialogHelper and then hands the parsed URI to the fragment. The share button passes that
 * URI to ShareHelper. The adapter reads the list it was given rather than a copy, so whoever
 * changes that list must notify the adapter afterwards.
 */
package app.adapters;

import app.userpages.UserPagesFragment;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import model.ColoredPageItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daldario.coloring.club.ColoringActivity;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;

import helpers.ShareHelper;
import util.EditorDialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * List of the user's colored pages; each row opens the page on the coloring screen, deletes it
 * through the hosting fragment after a confirmation, or shares it.
 */
public class ColoredPageAdapter extends RecyclerView.Adapter<ColoredPageAdapter.ColoredPageViewHolder> {

    /**
     * This is the caller's own list; a null list is replaced by an empty one, so getItemCount
     * returns 0 instead of throwing.
     */
    private final List<ColoredPageItem> pages;
    private final WeakReference<UserPagesFragment> host;
    private final RequestManager requestManager;

    public ColoredPageAdapter(WeakReference<UserPagesFragment> host, List<ColoredPageItem> pages) {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        this.pages = pages;
        this.host = host;
        // Glide requests are tied to the fragment, read once here, so the adapter has to be built
        // while the weak reference still holds it.
        requestManager = Glide.with(host.get());
    }

    private void openColoringActivity(int position, View view) {
        Intent intent = new Intent(host.get().getContext(), ColoringActivity.class);
        intent.putExtra("imageurl", pages.get(position).getUri());
        intent.putExtra("isColored", true);
        // The name is the current time in milliseconds plus ".jpg", e.g. 123456789.jpg. With
        // isColored true, ColoringActivity saves back over the opened URI and does not use this
        // name.
        intent.putExtra("bigpic_user_name", System.currentTimeMillis() + ".jpg");
        host.get().startActivity(intent);
    }

    private void confirmDelete(EditorDialogHelper dialogHelper, int position, View view) {
        // Closes the dialog first, then passes the stored URI string, parsed to a Uri, to the
        // fragment, which does the deleting.
        dialogHelper.dismiss();
        host.get().deleteColoredPage(Uri.parse(pages.get(position).getUri()));
    }

    private void showDeleteDialog(int position, View view) {
        EditorDialogHelper dialogHelper = new EditorDialogHelper(host.get().getContext());
        // The first listener confirms and deletes; the second only closes the dialog.
        dialogHelper.showDeleteDialog(v -> confirmDelete(dialogHelper, position, v),
                v -> dialogHelper.dismiss(),
                host.get().getContext());
    }

    private void shareImage(int position, View view) {
        new ShareHelper().share(Uri.parse(pages.get(position).getUri()), host.get().requireContext());
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ColoredPageViewHolder viewHolder, int position) {
        // Rows are decoded at half the screen width and skip both Glide caches. Every bind
        // therefore reads the file again, so a page saved again under the same URI shows its new
        // content.
        requestManager
                .load(Uri.parse(pages.get(position).getUri()))
                .override(MyApplication.getHalfScreenWidth())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(viewHolder.image);

        // Each lambda captures the bound position and reads pages.get(position) only when tapped.
        viewHolder.image.setOnClickListener(v -> openColoringActivity(position, v));
        viewHolder.deleteButton.setOnClickListener(v -> showDeleteDialog(position, v));
        viewHolder.shareButton.setOnClickListener(v -> shareImage(position, v));
    }

    @NonNull
    @Override
    public ColoredPageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_coloredpage_item, viewGroup, false);
        return new ColoredPageViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull ColoredPageViewHolder holder) {
        // Cancels any load still running for this view and drops its drawable, so a reused row
        // never shows or receives the previous page's image.
        requestManager.clear(holder.image);
        holder.image.setImageDrawable(null);
        super.onViewRecycled(holder);
    }

    static class ColoredPageViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView deleteButton;
        ImageView shareButton;

        public ColoredPageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            deleteButton = view.findViewById(R.id.delete_button);
            shareButton = view.findViewById(R.id.share_button);
        }
    }
}
