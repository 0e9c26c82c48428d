/*
 * Shows the pages of one category, named by the id, name and path extras. The name becomes the
 * title in title case, and the id selects the category's items in Firebase. The path goes both to
 * GridAdapter and into each page's image URL. Each active item arrives through a child listener,
 * receives its database key and is appended to the list the adapter shares. A tap opens
 * ColoringActivity with a new file name. When the subscription screen returns, the adapter is
 * rebuilt over the same list.
 */
package com.daldario.coloring.club;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldario.coloring.club.model.CategoryItem;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.adapters.GridAdapter;
import app.listeners.CategoryItemClickListener;
import base.BaseActivity;

/**
 * The pages of one category in a two-column grid; a picked page opens on the coloring screen.
 */
public class GridViewActivity extends BaseActivity implements CategoryItemClickListener {

    /**
     * Extra keys that CategoriesFragment.openCategory fills; all three are read in onCreate.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_PATH = "path";

    private final List<CategoryItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private GridAdapter adapter;
    private String name;
    private String path;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gridview);
        name = getIntent().getStringExtra(EXTRA_NAME);
        path = getIntent().getStringExtra(EXTRA_PATH);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without a name extra the screen keeps its default title.
        if (name != null) {
            setTitle(MyApplication.toTitleCase(name));
        }

        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        setAdapter();
        loadItems(getIntent().getStringExtra(EXTRA_ID));
    }

    /**
     * Builds a fresh adapter over the same items list, so rows already loaded stay; setting it
     * replaces any earlier adapter in the RecyclerView.
     */
    private void setAdapter() {
        adapter = new GridAdapter(new WeakReference<>(this), items, name, path);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Every item whose categoryid equals the id arrives through onChildAdded, both those stored
     * now and any added while the listener stays attached.
     */
    private void loadItems(String id) {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("items")
                .orderByChild("categoryid")
                .equalTo(id)
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final CategoryItem added = dataSnapshot.getValue(CategoryItem.class);
                        // Only items whose isactive is 1 are kept; the item also stores its
                        // database key, taken from the snapshot.
                        if (added.isIsactive() == 1) {
                            added.setKey(dataSnapshot.getKey());
                            items.add(added);
                            // Redraws the whole grid for each item, so n items mean n full rebinds
                            // during the first load.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onItemClick(CategoryItem item, int position) {
        Intent intent = new Intent(this, ColoringActivity.class);
        // The URL joins the base address, the category path and the item's file name. With
        // isColored false, ColoringActivity saves a new file under the timestamp name, e.g.
        // 123456789.jpg, in ColoredPages.
        intent.putExtra("imageurl", "https://images.example/" + path + "/" + item.getFilename());
        intent.putExtra("isColored", false);
        intent.putExtra("bigpic_user_name", System.currentTimeMillis() + ".jpg");
        startActivity(intent);
    }

    /**
     * The grid reads the purchase state when its adapter is made, so a new one is set after the
     * subscription screen (request code 44) returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 44) {
            setAdapter();
        }
    }
}
