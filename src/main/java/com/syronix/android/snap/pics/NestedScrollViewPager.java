package com.syronix.android.snap.pics;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The gallery's pager; its pages are the grids that scroll inside MyNestedScrollParent.
 */
public class NestedScrollViewPager extends ViewPager {
    public NestedScrollViewPager(Context context) {
        super(context);
    }

    public NestedScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
