package app.listeners;

import com.daldario.coloring.club.model.CategoryItem;

/**
 * Told which page of a category grid was picked.
 */
public interface CategoryItemClickListener {
    /**
     * Position is the index into the receiver's own list; some receivers read only that.
     */
    void onItemClick(CategoryItem item, int position);
}
