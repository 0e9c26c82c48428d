/*
 * Shows a list of categories as rows with a title-cased name and a remote thumbnail, for a
 * background selection screen held only through a weak reference. Binding sets the text and a
 * click handler first, then loads the image only while the activity is still alive, using a
 * spinning placeholder until Glide delivers a PictureDrawable. Taps go to an optional
 * CategoryItemClickListener set with setListener; when none is set, taps do nothing. Recycling
 * blanks the image so a reused row does not flash the previous thumbnail.
 */
package app.adapters;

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
import com.daldario.coloring.club.BackgroundSelectionActivity;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.model.Category;
import com.daldario.coloring.club.model.CategoryItem;

import app.helpers.PictureLoadListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class BackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Category> categories;
    private CategoryItemClickListener listener;
    /**
     * Held weakly so the adapter does not keep a closed activity in memory; get() is dereferenced
     * at bind time.
     */
    private final WeakReference<BackgroundSelectionActivity> activity;


    public BackgroundAdapter(WeakReference<BackgroundSelectionActivity> activity, List<Category> categories) {
        this.categories=categories;
        this.activity = activity;
    }

    /**
     * The listener receives a newly constructed CategoryItem together with the index, so the index
     * is the only value that identifies which category was tapped.
     */
    private void onItemClick(int i, View view){
        if (listener!=null){
            listener.onItemClick(new CategoryItem(),i);
        }
    }

    public void setListener(CategoryItemClickListener listener){
        this.listener = listener;
    }



    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // The position comes from the holder rather than the parameter and is captured by the
        // click lambda below, so the tap reports the index the row had when it was bound.
        int position = holder.getAdapterPosition();
        // A null entry returns early, leaving whatever text, click handler and image the reused
        // holder already had.
        if (categories.get(position)==null)
            return;
        BackgroundViewHolder backgroundViewHolder = (BackgroundViewHolder)holder;
        backgroundViewHolder.nameView.setText(MyApplication.toTitleCase(categories.get(position).getName()));
        backgroundViewHolder.rootView.setOnClickListener((v)->onItemClick(position,v));
        // Checked after the text and click handler are set, so rows still get names and taps when
        // the activity is gone; only the image load is skipped, since Glide cannot start a load
        // against a destroyed activity.
        if (activity.get()==null||activity.get().isDestroyed()||activity.get().isFinishing())
            return;

        String finalImageUrl = "https://images.example/"+categories.get(position).getPath()+"/"+categories.get(position).getThumb();

        // The placeholder spinner cycles through three theme colors with a 30 pixel radius and 5
        // pixel stroke; start() is what makes it animate while the download runs.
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
                .into(backgroundViewHolder.image);
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item, parent, false);
        return new BackgroundViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Clears both drawable and bitmap so a holder reused for another category shows nothing
        // until its own thumbnail arrives.
        BackgroundViewHolder backgroundViewHolder = (BackgroundViewHolder)holder;
        ImageView imageView = backgroundViewHolder.image;
        if (imageView!=null){
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(null);
        }
        super.onViewRecycled(holder);
    }

    public static class BackgroundViewHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public TextView nameView;
        View rootView;

        BackgroundViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.image);
            nameView = view.findViewById(R.id.name);
            rootView = view;
        }
    }
}
