package com.syronix.android.snap.pics;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the gallery's tab strip and pager, and the empty view when there is no media.
 */
public class MyNestedScrollParent extends RelativeLayout {
    public MyNestedScrollParent(Context context) {
        super(context);
    }

    public MyNestedScrollParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
