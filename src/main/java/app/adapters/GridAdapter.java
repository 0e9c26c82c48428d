/*
 * Shows the pages of one category as a grid of square cells, building each image address from the
 * category path and the item's filename. Whether the user has access is read once when the adapter
 * is created, from subscription or purchase flags in Prefs. Without access, free items go to the
 * CategoryItemClickListener and locked items show a lock label and open the subscription screen
 * for a result; with access, every item goes to the listener. Thumbnails load through Glide behind
 * a spinner, only while the hosting GridViewActivity is still alive.
 */
package app.adapters;

import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.listeners.CategoryItemClickListener;

import com.bumptech.glide.Glide;
import com.daldario.coloring.club.GridViewActivity;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.SubscriptionActivity;
import com.daldario.coloring.club.model.CategoryItem;

import app.helpers.PictureLoadListener;

import java.lang.ref.WeakReference;
import java.util.List;

import util.Prefs;

public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Request code sent with the subscription screen, so the activity's result handler can tell
     * that result apart from others.
     */
    private final int requestCode = 44;
    private final boolean isPurchased;
    private final List<CategoryItem> items;
    private final String title;
    private final String path;
    private CategoryItemClickListener listener;
    private final WeakReference<GridViewActivity> activity;


    public GridAdapter(WeakReference<GridViewActivity> activity, List<CategoryItem> items, String title, String path) {
        // Evaluated only here, so a purchase made while the grid is open is reflected only once a
        // new adapter is built.
        isPurchased= Prefs.isSubscribed(activity.get())||Prefs.hasPurchase(activity.get());
        this.items=items;
        this.title = title;
        this.path = path;
        this.activity = activity;
    }

    private void onItemClick(int i, View view){
        if (listener!=null){
            // Does nothing when no listener has been set; otherwise the tapped item and its index
            // are passed on.
            listener.onItemClick(items.get(i),i);
        }
    }

    private void openSubscription(View view){
        Intent intent = new Intent(this.activity.get(),SubscriptionActivity.class);
        // Started through the activity so the result comes back to it with requestCode 44.
        activity.get().startActivityForResult(intent, requestCode);
    }

    private void onItemSelected(int position, View view){
        if (listener!=null){
            // Behaves the same as onItemClick; this is the handler used when the user has access.
            listener.onItemClick(items.get(position),position);
        }
    }

    public void setListener(CategoryItemClickListener listener){
        this.listener = listener;
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            GridViewHolder gridViewHolder = (GridViewHolder)holder;
            // Each cell is at least half the screen width on both sides, and FIT_XY stretches the
            // picture to fill it, giving a square tile.
            int width = MyApplication.getHalfScreenWidth();
            gridViewHolder.image.setMinimumWidth(width);
            gridViewHolder.image.setMinimumHeight(width);
            gridViewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            if (!isPurchased){
                // An isfree value of exactly 1 marks a free item; any other value locks it.
                if (items.get(position).getIsfree()==1L) {
                    gridViewHolder.labelView.setText("");
                    gridViewHolder.labelView.setVisibility(View.GONE);
                    gridViewHolder.image.setOnClickListener((v) -> onItemClick(position,v));

                } else {
                    // Locked items send the user to the subscription screen
                    gridViewHolder.labelView.setVisibility(View.VISIBLE);
                    gridViewHolder.labelView.setBackground(activity.get().getResources().getDrawable(R.drawable.ic_lock,null));
                    gridViewHolder.image.setOnClickListener(this::openSubscription);

                }
            }else {
                gridViewHolder.labelView.setText("");
                gridViewHolder.labelView.setVisibility(View.GONE);
                gridViewHolder.image.setOnClickListener(v -> onItemSelected(position, v));
            }

            // Click handling is set before this check, so taps still work while the image load is
            // skipped for a closing activity.
            if (activity.get()==null||activity.get().isDestroyed()||activity.get().isFinishing())
                return;

            // For example path "animals" and filename "cat01" give the base address followed by
            // "animals/cat01".
            String finalImageUrl = "https://images.example/"+path+"/"+items.get(position).getFilename();


            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(activity.get());
            circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(activity.get(), R.color.green),
                    ContextCompat.getColor(activity.get(), R.color.maincolor),
                    ContextCompat.getColor(activity.get(), R.color.lightgray));
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.setStrokeWidth(5f);
            circularProgressDrawable.start();

            Glide.with(activity.get())
                    .as(PictureDrawable.class)
                    .placeholder(circularProgressDrawable)
                    .error(R.drawable.image_error)
                    .listener(new PictureLoadListener())
                    .load(finalImageUrl)
                    .into(gridViewHolder.image);
        }catch (Exception e){

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_gridview_item, parent, false);
        // The item root gets the same minimum size as the image, so cells keep their square
        // footprint before the image arrives.
        int width =MyApplication.getHalfScreenWidth();
        view.setMinimumHeight(width);
        view.setMinimumWidth(width);
        return new GridViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public TextView labelView;

        public GridViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.gridImage);
            labelView = view.findViewById(R.id.itemLabel);
        }
    }
}
