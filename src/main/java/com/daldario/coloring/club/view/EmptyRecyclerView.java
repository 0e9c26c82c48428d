/*
 * Keeps an empty view's visibility in step with the adapter's item count: one observer moves with
 * each setAdapter call, and every change that can alter the count, plus setEmptyView itself,
 * recomputes it.
 */
package com.daldario.coloring.club.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view while its adapter has no rows.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * Range changes and moves leave the item count as it was, so only these three callbacks are
     * needed.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        // Unregistering first stops the old adapter's later changes from toggling the empty view
        // for the new one.
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Swapping adapters fires no observer callback, so the state is recomputed here.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            // Having no adapter counts as empty, and so does having zero items.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            // The list itself stays visible so that pull to refresh still reaches it.
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
    }
}
