/*
 * Spaces the share list cells: the first cell gets a 15 dp left inset and each later cell gets the
 * share_list_item_gap dimension as its left offset.
 */
package com.syronix.android.snap.share;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syronix.android.common.R;
import com.syronix.android.snap.util.BitmapUtils;

public class ShareItemDecoration extends RecyclerView.ItemDecoration {
    private Context context;

    public ShareItemDecoration(Context context) {
        // Keeps the application context so the decoration does not hold on to the activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // A view with no adapter position reports NO_POSITION (-1) and gets the gap.
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = BitmapUtils.dpToPx(context, 15.0F);
        } else {
            outRect.left = context.getResources().getDimensionPixelOffset(R.dimen.share_list_item_gap);
        }
    }
}
