/*
 * Serves each view of a list as one pager page, the view being its own page object. The list can
 * be swapped, and getItemPosition tells the pager which old pages moved or vanished.
 */
package com.syronix.android.snap.model;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of views, one page each.
 */
public class MyPagerAdapter extends PagerAdapter {
    private List<View> views;

    public MyPagerAdapter(List<View> views) {
        this.views = views;
    }

    /**
     * Replaces the pages. A page no longer in the list is removed from the pager.
     */
    public void setViewList(List<View> views) {
        this.views = views;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Gives the view's index in the current list, or POSITION_NONE when it is gone or the list
        // is null, so notifyDataSetChanged drops that page.
        int index = views == null ? -1 : views.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        // Skips the add when the view is already a child of this container, since a view that has
        // a parent cannot be added again.
        if (view.getParent() != container) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
