/*
 * The observer, registered on whichever adapter is set, re-checks emptiness on full refreshes,
 * inserts and removals, the notifications that can change the item count; setEmptyView and
 * setAdapter also check once right away.
 */
package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view while its content is empty, following adapter changes.
 */
public class CommonRecyclerView extends RecyclerView {
    private View emptyView;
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

    public CommonRecyclerView(Context context) {
        super(context);
    }

    public CommonRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        // Unregistering first stops the old adapter's later changes from toggling this view's
        // empty view.
        if (old != null) old.unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /** True when nothing is left to show; subclasses may count shown items differently. */
    protected boolean isContentEmpty() {
        // The default counts every adapter item: GridImageAdapter with no pictures still has its
        // add tile, so it reads as not empty here.
        return getAdapter() == null || getAdapter().getItemCount() == 0;
    }

    protected void updateEmptyView() {
        // Only the empty view is toggled; the list itself stays as it is.
        if (emptyView != null) emptyView.setVisibility(isContentEmpty() ? VISIBLE : GONE);
    }
}
