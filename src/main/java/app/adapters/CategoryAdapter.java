/*
 * Shows categories as tappable tiles with a name and a remote thumbnail, inside a
 * CategoriesFragment held by a weak reference. For any language other than English the displayed
 * name is looked up in the fragment's translations list by category id, falling back to the
 * category's own name. The shown name, id and path go to the fragment's openCategory when a tile
 * is tapped. Thumbnails load through Glide as PictureDrawables behind a spinning placeholder, and
 * recycling blanks the image.
 */
package app.adapters;

import app.userpages.CategoriesFragment;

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

import com.bumptech.glide.Glide;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.model.Category;
import com.daldario.coloring.club.model.TranslationItem;

import app.helpers.PictureLoadListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Category> categories;
    private final WeakReference<CategoriesFragment> fragment;

    public CategoryAdapter(WeakReference<CategoriesFragment> fragment, List<Category> categories) {
        this.categories=categories;
        this.fragment = fragment;
    }

    private static boolean isSameCategory(Category category, TranslationItem item){
        // Objects.equals compares ids without throwing on null, and two null ids count as the same
        // category.
        return Objects.equals(category.getId(), item.getCategoryid());
    }
    private void onCategoryClick(Category category,String name, View view){
        // Passes the name as displayed, so a translated title reaches openCategory rather than the
        // stored one.
        fragment.get().openCategory(category.getId(),name,category.getPath());
    }



    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, so a single constant view type suffices.
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // Uses the holder's layout position instead of the parameter; the category fetched here is
        // captured by the click lambda.
        int position = holder.getLayoutPosition();
        Category category = categories.get(position);
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder)holder;
        String categoryName = category.getName();
        if (!MyApplication.getLanguageCode().equals("en")){
            // Scans the translations list for the first item with this category's id; for example
            // with language code "de" and a matching entry, the translated text replaces the
            // stored name for both the label and the click.
            TranslationItem translatedItem = fragment.get().translations.stream().filter(item->isSameCategory(category,item)).findFirst().orElse(null);
            if (translatedItem!=null) {
                categoryViewHolder.nameView.setText(translatedItem.getTranslated());
                categoryName = translatedItem.getTranslated();
            } else {
                categoryViewHolder.nameView.setText(category.getName());
                categoryName = category.getName();
            }
        }

        // Covers the English path, where no lookup happens and the stored name is shown as is.
        categoryViewHolder.nameView.setText(categoryName);
        String finalCategoryName = categoryName;
        categoryViewHolder.rootView.setOnClickListener((v)-> onCategoryClick(category, finalCategoryName,v));

        String finalImageUrl = "https://images.example/"+category.getPath()+"/"+category.getThumb();

        // requireContext throws if the fragment is no longer attached, so binding assumes a live
        // fragment.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(fragment.get().requireContext());
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(fragment.get().requireContext(), R.color.green),
                ContextCompat.getColor(fragment.get().requireContext(), R.color.maincolor),
                ContextCompat.getColor(fragment.get().requireContext(), R.color.lightgray));
        circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.start();

                // Glide.with on the fragment ties the request to the fragment's lifecycle, so
                // loads are paused and cleared along with it.
                Glide.with(fragment.get())
                .as(PictureDrawable.class)
                .placeholder(circularProgressDrawable)
                .error(R.drawable.image_error)
                .listener(new PictureLoadListener())
                .load(finalImageUrl)
                .into(categoryViewHolder.image);
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder)holder;
        ImageView imageView = categoryViewHolder.image;
        if (imageView!=null){
            // Nulling both drawable and bitmap stops a reused tile from showing the previous
            // category's thumbnail.
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(null);
        }
        super.onViewRecycled(holder);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public TextView nameView;
        View rootView;

        CategoryViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.category_image);
            nameView = view.findViewById(R.id.category_name);
            rootView = view;
        }
    }
}
