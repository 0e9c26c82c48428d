/*
 * Lists the active background categories from Firebase and returns the picked one to its caller. A
 * child listener on the category node appends each active category flagged as a background and
 * redraws the list. The adapter shares that list and reports taps through onItemClick. The reply
 * carries an image URL built from the category's path and thumb under SELECTED_URL, with
 * RESULT_OK, and the screen then closes.
 */
package com.daldario.coloring.club;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldario.coloring.club.model.Category;
import com.daldario.coloring.club.model.CategoryItem;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.adapters.BackgroundAdapter;
import app.listeners.CategoryItemClickListener;
import base.BaseActivity;

/**
 * Lists the background categories; the picked one's image URL goes back to the editor as
 * SELECTED_URL.
 */
public class BackgroundSelectionActivity extends BaseActivity implements CategoryItemClickListener {

    /**
     * Key of the result extra; the caller reads the chosen URL under it from the returned Intent.
     */
    public static final String EXTRA_SELECTED_URL = "SELECTED_URL";

    private final List<Category> categories = new ArrayList<>();
    private BackgroundAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_selection);
        setTitle(R.string.choose_background);

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds the activity weakly and reads categories by reference, so rows
        // appended here appear after the next notify.
        adapter = new BackgroundAdapter(new WeakReference<>(this), categories);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        loadCategories();
    }

    private void loadCategories() {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("category")
                .orderByChild("isactive")
                .equalTo(1d)
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final Category added = dataSnapshot.getValue(Category.class);
                        // A snapshot that maps to null is skipped, as is any active category not
                        // flagged as a background; themes and sticker sets share this node.
                        if (added != null && added.getIsbackground()) {
                            categories.add(added);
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
        // The position indexes categories, not the item passed in, so it relies on the adapter
        // drawing this same list in the same order.
        Category category = categories.get(position);
        Intent result = new Intent();
        // The URL joins the base address, the category path and its thumb with slashes; path "sea"
        // and thumb "bg.png" end in "/sea/bg.png".
        result.putExtra(EXTRA_SELECTED_URL, "https://images.example/" + category.getPath() + "/" + category.getThumb());
        setResult(RESULT_OK, result);
        finish();
    }
}
