/*
 * Shows the theme categories in a two-column grid and opens GridViewActivity for a picked one.
 * requestLoad attaches two Firebase child listeners. One collects translations whose language
 * matches the device's language code and redraws the whole grid on each. The other takes
 * categories whose isactive is 1 and appends each one that is neither a sticker nor a background
 * set. The adapter shares the categories list by reference.
 */
package app.userpages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldario.coloring.club.GridViewActivity;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.model.Category;
import com.daldario.coloring.club.model.TranslationItem;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.adapters.CategoryAdapter;

/**
 * The themes list: the active theme categories of the database (not sticker or background sets),
 * named in the device language where the database holds a translation.
 */
public class CategoriesFragment extends Fragment {

    /**
     * Public and filled only by requestLoad; each new entry triggers notifyDataSetChanged, so
     * bound rows are redrawn with it.
     */
    public List<TranslationItem> translations = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private CategoryAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_categories, container, false);
        RecyclerView categoryList = root.findViewById(R.id.recyclerview);
        categoryList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new CategoryAdapter(new WeakReference<>(this), categories);
        categoryList.setAdapter(adapter);
        // Runs after the adapter is set, since requestLoad notifies it; before that the field is
        // still null.
        requestLoad(Category.LoadMode.refresh);
        return root;
    }

    /**
     * Reads the translations and the categories anew; a refresh first empties the list.
     */
    public void requestLoad(Category.LoadMode mode) {
        // A refresh empties both lists and the grid before anything new arrives; any other mode
        // keeps what is there and adds what the listeners deliver.
        if (mode == Category.LoadMode.refresh) {
            translations.clear();
            categories.clear();
            adapter.notifyDataSetChanged();
        }
        // A child listener, not a single read: every matching child already stored arrives once
        // through onChildAdded, and later additions keep arriving while it stays attached.
        FirebaseDatabase.getInstance().getReference().child("translations")
                .orderByChild("language").equalTo(MyApplication.getLanguageCode())
                .addChildEventListener(new ChildAddedListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                        translations.add(snapshot.getValue(TranslationItem.class));
                        adapter.notifyDataSetChanged();
                    }
                });
        // The query compares isactive with the double 1.0, so only categories whose isactive is 1
        // arrive.
        FirebaseDatabase.getInstance().getReference().child("category")
                .orderByChild("isactive").equalTo(1d)
                .addChildEventListener(new ChildAddedListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                        Category category = snapshot.getValue(Category.class);
                        // Sticker and background categories live in the same node; they are
                        // skipped here, and BackgroundSelectionActivity picks the background ones.
                        if (!category.getIssticker() && !category.getIsbackground()) {
                            categories.add(category);
                            // Only the new last row is inserted; with 3 categories shown, the
                            // fourth becomes index 3.
                            adapter.notifyItemInserted(categories.size() - 1);
                        }
                    }
                });
    }

    /**
     * GridViewActivity queries items by the id, titles the screen with the name and builds image
     * URLs from the path.
     */
    public void openCategory(String id, String name, String path) {
        Intent intent = new Intent(getActivity(), GridViewActivity.class);
        intent.putExtra(GridViewActivity.EXTRA_ID, id);
        intent.putExtra(GridViewActivity.EXTRA_NAME, name);
        intent.putExtra(GridViewActivity.EXTRA_PATH, path);
        startActivity(intent);
    }

    /**
     * Only onChildAdded is left to implement, so a category edited or removed in the database
     * keeps its row until a refresh.
     */
    private abstract static class ChildAddedListener implements ChildEventListener {

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    }
}
