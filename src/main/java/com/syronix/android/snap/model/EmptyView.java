/*
 * A vertical LinearLayout holding one light-grey TextView with the empty-favourites string;
 * setMargins places that text inside it.
 */
package com.syronix.android.snap.model;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syronix.android.faceu.R;

/** The page shown in place of the favourites while there are none. */
public class EmptyView extends LinearLayout {
    private final TextView textView;

    public EmptyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setText(R.string.faceu_empty_favorites);
        textView.setTextColor(Color.LTGRAY);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Edits the text view's existing LinearLayout params in place, then sets them back so the new
     * margins trigger a relayout.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        LayoutParams params = (LayoutParams) textView.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        textView.setLayoutParams(params);
    }
}
