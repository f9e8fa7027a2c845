/*
 * Wraps a row view and caches findViewById results in a SparseArray keyed by view id, so repeated
 * binds skip the tree search.
 */
package com.syronix.android.snap.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * View holder that finds and caches the item's child views by id.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public View getView() {
        return itemView;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        // An id that isn't found caches null, which reads back as a miss, so it is searched again
        // on every call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }
}
