/*
 * Holds one recycler row's thumbnail and label; the constructor leaves both fields null, so
 * whoever builds the holder must assign them.
 */
package com.syronix.android.snap.share;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class ItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbnail;
    public TextView label;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
